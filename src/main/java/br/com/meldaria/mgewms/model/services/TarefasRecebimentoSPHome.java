/*
 * EJB home for the TarefasRecebimentoSP service. Its two constants give the global JNDI and
 * component-environment lookup names, and create returns the remote interface.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TarefasRecebimentoSPHome extends EJBHome {

    public static final String JNDI_NAME = "mge/wms/ejb/session/TarefasRecebimentoSP";
    public static final String COMP_NAME = "java:comp/env/ejb/TarefasRecebimentoSP";

    public TarefasRecebimentoSP create() throws CreateException, RemoteException;
}
