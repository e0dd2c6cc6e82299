/*
 * Remote interface for the stock-correction service, whose bean writes to the response how many
 * corrections it made for a product and inventory.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface CorrecaoEstoqueWmsSP extends javax.ejb.EJBObject {
	public void corrigeEstoqueMgeWms(ServiceContext ctx) throws MGEModelException, RemoteException;
}
