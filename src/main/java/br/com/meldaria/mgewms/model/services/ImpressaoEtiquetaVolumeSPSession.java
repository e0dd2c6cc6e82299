/*
 * Concrete bean class for the volume-label service: it forwards the container's lifecycle
 * callbacks to ImpressaoEtiquetaVolumeSPBean and supplies the no-argument ejbCreate that matches
 * the home's create().
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;

public class ImpressaoEtiquetaVolumeSPSession extends ImpressaoEtiquetaVolumeSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	/**
	 * Forwarding matters: the base bean keeps this context for the rollback it marks when printing
	 * fails.
	 */
	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	/**
	 * No setup is needed here, since the base bean opens its sessions per call.
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
