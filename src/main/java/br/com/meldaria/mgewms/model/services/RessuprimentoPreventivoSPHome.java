/*
 * EJB home for the replenishment session service. JNDI_NAME and COMP_NAME give its global and
 * component-environment lookup names, and create returns the remote RessuprimentoPreventivoSP.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RessuprimentoPreventivoSPHome extends EJBHome {
	
	
	public static final String JNDI_NAME="mge/wms/ejb/session/RessuprimentoPreventivoSP";
	public static final String COMP_NAME="java:comp/env/ejb/RessuprimentoPreventivoSP";
		
	public RessuprimentoPreventivoSP create() throws CreateException, RemoteException;
	
}
