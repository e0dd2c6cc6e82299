/*
 * Concrete session class extending SeparacaoAgrupadaSPBean. Activation, passivation, removal and
 * setSessionContext each forward to the superclass, while the public no-argument constructor,
 * ejbCreate and unsetSessionContext are empty. Lifecycle behaviour therefore lives in the parent
 * class, and these overrides carry no @Override annotation.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SeparacaoAgrupadaSPSession extends SeparacaoAgrupadaSPBean implements SessionBean {

    public SeparacaoAgrupadaSPSession() { }

    public void ejbActivate() throws EJBException, RemoteException {
           super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
           super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException { 
           super.setSessionContext(ctx);
    }

    public void unsetSessionContext() { }

    public void ejbRemove() throws EJBException, RemoteException {
          super.ejbRemove();
    }

    public void ejbCreate() throws CreateException{} 

}
