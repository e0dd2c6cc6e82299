package br.com.meldaria.mgewms.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the replenishment job: create returns its local view, and the constants give its
 * component and JNDI lookup names.
 */
public interface AgendadorReabastecimentoJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorReabastecimentoJobLocal";
	public static final String JNDI_NAME = "AgendadorReabastecimentoJobLocal";

	public AgendadorReabastecimentoJobLocal create() throws CreateException;

}
