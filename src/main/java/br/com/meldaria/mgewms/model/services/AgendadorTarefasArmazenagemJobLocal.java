/*
 * Local EJB view that exposes the storage scheduler's two entry points, onSchedule and
 * getScheduleConfig.
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.EJBLocalObject;

public interface AgendadorTarefasArmazenagemJobLocal extends EJBLocalObject {

	
	public abstract void onSchedule()
			throws Exception;


	public abstract String getScheduleConfig()
			throws Exception;

}
