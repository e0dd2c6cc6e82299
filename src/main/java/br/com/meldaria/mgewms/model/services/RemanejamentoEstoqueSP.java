/*
 * Remote interface for the two operations implemented by RemanejamentoEstoqueSPBean. One computes
 * and returns tasks without persisting them, and the other applies a submitted task array.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RemanejamentoEstoqueSP extends EJBObject {
	public void gerarTarefasRemanejamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmarTarefasRemanejamento(ServiceContext ctx) throws MGEModelException, RemoteException;
}
