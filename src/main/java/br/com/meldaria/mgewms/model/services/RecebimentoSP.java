/*
 * Remote business interface for RecebimentoSP beans, which clients obtain from
 * RecebimentoSPHome.create() and call over RMI. Every operation takes only a ServiceContext and
 * returns void. Request input and any reply therefore have to travel through that context, or
 * happen as side effects.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RecebimentoSP extends EJBObject {

	/**
	 * Each method here declares MGEModelException for business failures, plus RemoteException,
	 * which EJB remote interfaces require on every method.
	 */
	public void buscaDetalheItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInformacoesDivergencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void liberarDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void tratarDivergencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void devolverTudo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaRecebimentoDoca(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * There are no overloads, so a client stub picks the operation by name alone. Callers must use
	 * the exact method name they need rather than rely on parameter types.
	 */
	public void removeConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void insereRegistroConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void apagarRegistroConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaInfoProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void verificaUMA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void fecharRegistroVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * processaConferencia and the recontagem methods share the same single-context signature.
	 * Callers therefore get no compile-time check of which request fields each one expects.
	 */
	public void processaConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaUMARecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void finalizarRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void envioRegistroConferenciaRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

}
