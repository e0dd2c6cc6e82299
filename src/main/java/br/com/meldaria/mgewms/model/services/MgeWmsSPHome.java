/*
 * Home interface through which clients obtain MgeWmsSP remote references; the two constants hold
 * its component-local and global lookup names.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MgeWmsSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/MgeWmsSP";
	public static final String JNDI_NAME = "mge/wms/ejb/session/MgeWmsSP";

	MgeWmsSP create() throws CreateException, RemoteException;
}
