// Stand-in for the host ERP platform: error exit of a session bean that rolls its transaction back.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.SessionContext;

public class SPBeanUtils {
    /** Marks the bean's transaction for rollback, rolls back this thread's work and rethrows the error. */
    public static void throwExceptionRollingBack(Exception e, SessionContext ctx) throws MGEModelException {
        if (ctx != null) {
            ctx.setRollbackOnly();
        }
        Database.rollback();
        MGEModelException.throwMe(e);
    }
}
