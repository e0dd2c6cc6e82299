/*
 * Remote EJB interface with one operation, gerarSeparacaoAgrupada, which handles a ServiceContext
 * request and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SeparacaoAgrupadaSP extends EJBObject {

	public void gerarSeparacaoAgrupada(ServiceContext ctx) throws MGEModelException, RemoteException;

}
