package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

/**
 * Local EJB view of the replenishment job: its schedule string and a scheduled run that reports
 * failures as MGEModelException.
 */
public interface AgendadorReabastecimentoJobLocal extends EJBLocalObject {

	public String getScheduleConfig() throws Exception;

	public void onSchedule() throws MGEModelException;

}
