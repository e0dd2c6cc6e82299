/*
 * Remote EJB interface with four operations: gerarTarefasRecebimento, reimprimirEtiquetasPalete,
 * salvarTarefasRecebimento and getProdutosDocaRecebimento. Each takes a ServiceContext carrying
 * the request and the response body, and each declares MGEModelException and RemoteException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TarefasRecebimentoSP extends EJBObject {
    void gerarTarefasRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
    void reimprimirEtiquetasPalete(ServiceContext ctx) throws MGEModelException, RemoteException;
    void salvarTarefasRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
    void getProdutosDocaRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
}
