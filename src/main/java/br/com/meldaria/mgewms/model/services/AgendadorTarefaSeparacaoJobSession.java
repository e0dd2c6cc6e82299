package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete EJB class of the scheduled job. It supplies the SessionBean callbacks that
 * AgendadorTarefaSeparacaoJobBean leaves to a subclass; the scheduler calls getScheduleConfig and onSchedule.
 */
public class AgendadorTarefaSeparacaoJobSession extends AgendadorTarefaSeparacaoJobBean implements SessionBean {
	public AgendadorTarefaSeparacaoJobSession() {
		super();
	}

	public void ejbCreate() throws CreateException {}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}

	public void unsetSessionContext() {}

	public void ejbRemove() throws EJBException, RemoteException {}
}
