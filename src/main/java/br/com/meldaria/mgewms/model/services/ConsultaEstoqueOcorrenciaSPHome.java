/*
 * Remote home that creates ConsultaEstoqueOcorrenciaSP instances, with the JNDI name and the
 * java:comp/env name used to look it up.
 */
package br.com.meldaria.mgewms.model.services;

public interface ConsultaEstoqueOcorrenciaSPHome extends javax.ejb.EJBHome {
	public static final String JNDI_NAME = "mge/wms/ejb/session/ConsultaEstoqueOcorrenciaSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ConsultaEstoqueOcorrenciaSP";

	ConsultaEstoqueOcorrenciaSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
