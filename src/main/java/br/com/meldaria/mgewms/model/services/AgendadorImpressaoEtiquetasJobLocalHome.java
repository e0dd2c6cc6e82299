/*
 * Local home of the label-printing job: create returns its local view, and the constants give its
 * component and JNDI lookup names.
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgendadorImpressaoEtiquetasJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorImpressaoEtiquetasJobLocal";
	public static final String JNDI_NAME = "AgendadorImpressaoEtiquetasJobLocal";

	public AgendadorImpressaoEtiquetasJobLocal create() throws CreateException;

}
