/*
 * Container-facing session bean class that extends MgeWmsSPBean and passes the activation,
 * passivation, context and removal callbacks straight to the superclass, adding no state of its
 * own.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MgeWmsSPSession extends MgeWmsSPBean implements SessionBean {
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Empty and argument-free, matching the no-argument create() declared on MgeWmsSPHome.
	 */
	public void ejbCreate() throws CreateException {
	}
}
