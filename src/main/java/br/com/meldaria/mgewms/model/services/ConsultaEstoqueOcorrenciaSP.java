/*
 * Remote EJB interface for stock operations tied to occurrences. Each method reads from and writes
 * to the given ServiceContext and may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface ConsultaEstoqueOcorrenciaSP extends javax.ejb.EJBObject {
	public void retornarEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void transfereParaPerda(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarNotasAjusteOcorrencia(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
