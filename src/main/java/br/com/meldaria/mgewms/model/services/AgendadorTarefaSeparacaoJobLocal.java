package br.com.meldaria.mgewms.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Local EJB view exposing the separation-task job's schedule string and its scheduled run.
 */
public interface AgendadorTarefaSeparacaoJobLocal extends EJBLocalObject {

    public String getScheduleConfig() throws Exception;

    public void onSchedule() throws Exception;

}
