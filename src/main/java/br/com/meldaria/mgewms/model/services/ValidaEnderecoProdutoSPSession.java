/*
 * Gives the container a concrete session class. Each lifecycle callback delegates to
 * ValidaEnderecoProdutoSPBean, which supplies the service methods, and ejbCreate and
 * unsetSessionContext are empty.
 */
package br.com.meldaria.mgewms.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ValidaEnderecoProdutoSPSession extends ValidaEnderecoProdutoSPBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * No setup is needed at creation, since each load method opens and closes its own sessions on
     * every call.
     */
    public void ejbCreate() throws CreateException {
    }
}
