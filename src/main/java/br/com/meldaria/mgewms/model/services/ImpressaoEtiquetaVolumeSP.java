/*
 * Declares the three remote operations of the volume label service. Each takes only the
 * ServiceContext and returns nothing, so request and answer both travel in that context.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the volume label service, returned by ImpressaoEtiquetaVolumeSPHome.
 */
public interface ImpressaoEtiquetaVolumeSP extends EJBObject {

	public void baixarModeloPadrao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void previsualizarEtiquetas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimirEtiquetas(ServiceContext ctx) throws MGEModelException, RemoteException;

}
