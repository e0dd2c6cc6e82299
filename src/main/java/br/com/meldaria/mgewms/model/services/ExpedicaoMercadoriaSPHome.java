/*
 * Home interface whose create() returns an ExpedicaoMercadoriaSP session bean.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExpedicaoMercadoriaSPHome extends EJBHome {
	/**
	 * COMP_NAME is the component-environment lookup name; JNDI_NAME is the global one.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/ExpedicaoMercadoriaSP";
	public static final String JNDI_NAME = "mge/wms/ejb/session/ExpedicaoMercadoriaSP";

	ExpedicaoMercadoriaSP create() throws CreateException, RemoteException;
}
