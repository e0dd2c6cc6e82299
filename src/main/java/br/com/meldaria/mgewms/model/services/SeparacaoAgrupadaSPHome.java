/*
 * EJB home for the SeparacaoAgrupadaSP service, giving its global JNDI and component-environment
 * lookup names; create returns the remote SeparacaoAgrupadaSP interface.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SeparacaoAgrupadaSPHome extends EJBHome {
	
	
	public static final String JNDI_NAME="mge/wms/ejb/session/SeparacaoAgrupadaSP";
	public static final String COMP_NAME="java:comp/env/ejb/SeparacaoAgrupadaSP";
		
	public SeparacaoAgrupadaSP create() throws CreateException, RemoteException;
	
}
