/*
 * Remote EJB interface for goods shipping: divergence handling, cancelling separations, freeing
 * docks, generating separation waves, closing, product cuts, reversal and label printing. Each
 * method reads its input from the ServiceContext and writes its output there, and may fail with
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface ExpedicaoMercadoriaSP extends javax.ejb.EJBObject {
	public void buscaProdutoDivergencia(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void confirmarTratativa(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * There are three ways to cancel separations, and each one reads its own parameters from the
	 * request.
	 */
	public void cancelaSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void cancelaSeparacoesOC(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void cancelaSeparacaoPorNuNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void liberarDoca(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void gerarOndaSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void encerrarOC(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void corteProdutoSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void estornarExpedicaoWMS(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void impressaoEtiquetaSeparacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
