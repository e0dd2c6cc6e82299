/*
 * Declares the EJB home for the address and product validation service, with its component and
 * JNDI lookup names and a create method for obtaining the component.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ValidaEnderecoProdutoSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ValidaEnderecoProdutoSP";
    public static final String JNDI_NAME = "mge/wms/ejb/session/ValidaEnderecoProdutoSP";

    public ValidaEnderecoProdutoSP create() throws CreateException, RemoteException;
}
