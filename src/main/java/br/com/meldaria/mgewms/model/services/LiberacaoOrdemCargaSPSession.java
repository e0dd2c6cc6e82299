/*
 * Concrete bean class for the load-order release service: it forwards lifecycle callbacks and the
 * session context to LiberacaoOrdemCargaSPBean and adds the no-argument ejbCreate matching the
 * home's create().
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;

public class LiberacaoOrdemCargaSPSession extends LiberacaoOrdemCargaSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, java.rmi.RemoteException {
		// The base bean receives the container's context only through this forwarding call.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	/**
	 * Empty, so creating an instance adds no setup beyond what the base bean does.
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
