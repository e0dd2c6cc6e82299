/*
 * Remote EJB interface with five operations: loadFieldsEndereco, loadFieldsProduto,
 * loadFieldsUser, loadFieldsEquip and loadFieldsEmpresa. Each takes a ServiceContext carrying the
 * request and response, and each declares MGEModelException and RemoteException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ValidaEnderecoProdutoSP extends EJBObject {

	public void loadFieldsEndereco(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadFieldsProduto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadFieldsUser(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadFieldsEquip(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadFieldsEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;

}
