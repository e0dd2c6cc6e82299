/*
 * Remote interface with two void operations, each taking only a ServiceContext and declaring
 * MGEModelException and RemoteException; their input and any output pass through that context.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RessuprimentoPreventivoSP extends EJBObject {

	public void montarTarefaRessuprimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmarTarefaRessuprimento(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
