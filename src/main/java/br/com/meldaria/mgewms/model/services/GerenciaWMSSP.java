/*
 * Declares the remote operations of the WMS management service. Each method takes the
 * ServiceContext alone and returns void, so every result has to be written into that context.
 * Failures reach the client as MGEModelException or, as every EJB remote method must declare,
 * RemoteException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the WMS management service (GerenciaWMSSPBean). Every operation reads its
 * JSON request from the ServiceContext and answers in it.
 */
public interface GerenciaWMSSP extends EJBObject {

	/**
	 * The container dispatches each method here to the method of the same name and parameters in
	 * GerenciaWMSSPBean, so renaming one without the other breaks the call.
	 */
	public void buscaExecutantesTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvaExecutantesTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void savePrioridadeItemTarefa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void savePrioridadeDependencias(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelaTransferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelaReabastecimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelaItemReabastecimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaTodasTarefas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaUMAs(ServiceContext ctx) throws MGEModelException, RemoteException;

}
