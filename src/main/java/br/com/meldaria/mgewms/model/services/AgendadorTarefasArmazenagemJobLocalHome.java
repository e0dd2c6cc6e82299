/*
 * Local home that creates the storage scheduler bean; COMP_NAME is its name under java:comp/env
 * and JNDI_NAME the plain lookup name.
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgendadorTarefasArmazenagemJobLocalHome extends
		EJBLocalHome {
	
    public static final String COMP_NAME="java:comp/env/ejb/AgendadorTarefasArmazenagemJobLocal";
	public static final String JNDI_NAME="AgendadorTarefasArmazenagemJobLocal";

	public AgendadorTarefasArmazenagemJobLocal create()
			throws CreateException;

}
