/*
 * Adapts ExpedicaoMercadoriaSPBean for the container. All the shipping operations are inherited
 * from the bean, and this class only completes the lifecycle the container drives.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete EJB class. It supplies ejbCreate and unsetSessionContext and forwards every other
 * lifecycle call to ExpedicaoMercadoriaSPBean.
 */
public class ExpedicaoMercadoriaSPSession extends ExpedicaoMercadoriaSPBean implements SessionBean {
	public ExpedicaoMercadoriaSPSession() {
		super();
	}

	/**
	 * The no-argument ejbCreate matches the create() of ExpedicaoMercadoriaSPHome.
	 */
	public void ejbCreate() throws CreateException {}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		// Forwarding is required because the bean stores this context for
		// SPBeanUtils.throwExceptionRollingBack, which marks a failing call rollback-only.
		super.setSessionContext(sessionContext);
	}

	public void unsetSessionContext() {}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
