/*
 * Local EJB view exposing the label job's schedule string and scheduled run.
 */
package br.com.meldaria.mgewms.model.services;

import javax.ejb.EJBLocalObject;

public interface AgendadorImpressaoEtiquetasJobLocal extends EJBLocalObject {

	String getScheduleConfig() throws Exception;

	void onSchedule() throws Exception;

}
