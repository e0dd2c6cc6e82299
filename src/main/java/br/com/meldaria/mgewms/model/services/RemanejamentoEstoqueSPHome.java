/*
 * Home interface for RemanejamentoEstoqueSP. create() returns the remote stub, and the two
 * constants hold its component-local and global lookup names.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RemanejamentoEstoqueSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RemanejamentoEstoqueSP";
	public static final String JNDI_NAME = "mge/wms/ejb/session/RemanejamentoEstoqueSP";

	RemanejamentoEstoqueSP create() throws CreateException, RemoteException;
}
