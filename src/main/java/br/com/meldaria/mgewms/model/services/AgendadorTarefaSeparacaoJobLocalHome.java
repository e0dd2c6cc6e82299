package br.com.meldaria.mgewms.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the separation-task job: create returns its local view, and the constants give its
 * component and JNDI lookup names.
 */
public interface AgendadorTarefaSeparacaoJobLocalHome extends EJBLocalHome {

    public static final String COMP_NAME = "java:comp/env/ejb/AgendadorTarefaSeparacaoJobLocal";
    public static final String JNDI_NAME = "AgendadorTarefaSeparacaoJobLocal";

    public AgendadorTarefaSeparacaoJobLocal create() throws CreateException;

}
