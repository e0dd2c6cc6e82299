/*
 * Concrete session class extending TarefasRecebimentoSPBean. Activation, passivation, removal and
 * setSessionContext forward to the superclass, and unsetSessionContext is empty. The
 * RedundantThrows suppression on ejbCreate keeps the declared CreateException, although its empty
 * body never throws it.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TarefasRecebimentoSPSession extends TarefasRecebimentoSPBean implements SessionBean {

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() { }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    @SuppressWarnings("RedundantThrows")
    public void ejbCreate() throws CreateException {
        // empty
    }

}
