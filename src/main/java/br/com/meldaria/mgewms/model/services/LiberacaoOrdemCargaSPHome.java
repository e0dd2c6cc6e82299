/*
 * Home for the load-order release bean: create() returns the remote LiberacaoOrdemCargaSP object,
 * and the two constants give its environment and global JNDI names.
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LiberacaoOrdemCargaSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/LiberacaoOrdemCargaSP";

	LiberacaoOrdemCargaSP create() throws CreateException, java.rmi.RemoteException;

	String JNDI_NAME = "mge/wms/ejb/session/LiberacaoOrdemCargaSP";

}
