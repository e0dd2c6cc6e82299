/*
 * Home for the volume-label bean: create() returns its remote object, and the two constants are
 * JNDI names under which the home can be found.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImpressaoEtiquetaVolumeSPHome extends EJBHome {
    /**
     * A java:comp/env name resolves only within a component's own environment naming context.
     */
    String COMP_NAME = "java:comp/env/ejb/ImpressaoEtiquetaVolumeSP";

    ImpressaoEtiquetaVolumeSP create() throws CreateException, RemoteException;

    String JNDI_NAME = "mge/wms/ejb/session/ImpressaoEtiquetaVolumeSP";
}
