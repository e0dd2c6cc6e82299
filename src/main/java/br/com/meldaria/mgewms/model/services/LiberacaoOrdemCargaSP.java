/*
 * Remote interface of the load-order release service: it has four operations, each taking one
 * ServiceContext and returning void. Being remote, each declares RemoteException next to
 * MGEModelException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface LiberacaoOrdemCargaSP extends EJBObject {

	void gerarResumoSeparacao(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
			java.rmi.RemoteException;

	void liberarReabastecimentos(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
			java.rmi.RemoteException;

	void alterarDocaOrdensCarga(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
			java.rmi.RemoteException;

	void liberarSeparacoes(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
			java.rmi.RemoteException;
}
