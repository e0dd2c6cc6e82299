/*
 * Remote home that creates EnderecoArmazenagemSP instances, with the JNDI name and the
 * java:comp/env name used to look it up.
 */
package br.com.meldaria.mgewms.model.services;

public interface EnderecoArmazenagemSPHome extends javax.ejb.EJBHome {
	public static final String JNDI_NAME = "mge/wms/ejb/session/EnderecoArmazenagemSP";
	public static final String COMP_NAME = "java:comp/env/ejb/EnderecoArmazenagemSP";

	EnderecoArmazenagemSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
