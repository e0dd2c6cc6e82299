/*
 * Remote EJB interface for storage-address operations: a 3D structure as XML, task and product
 * lookups by address, apartment or street, a product's default unit, and updates. Each method
 * works only through the given ServiceContext.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface EnderecoArmazenagemSP extends javax.ejb.EJBObject {
	public void montaXmlEstrutura3D(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaTarefasEndereco(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaInformacoesProdutoEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaProdutosApt(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaProdutosRua(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaUnidadePadraoProduto(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void atualizaExclConfFilhos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void copiaPersonalizacoes(ServiceContext ctx) throws MGEModelException, RemoteException;
}
