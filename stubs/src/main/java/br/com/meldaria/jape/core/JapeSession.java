// Stand-in for the host ERP platform: nested persistence sessions of a thread, their transactions and properties.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.Database;

import java.sql.Connection;
import java.sql.Savepoint;

public final class JapeSession {
    public static final Object LOW_PRIORITY = "LOW_PRIORITY";
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private JapeSession() {
    }

    public static SessionHandle open() {
        DEPTH.get()[0]++;
        return new SessionHandle();
    }

    /** The outermost close commits and releases the connection, unless a Database.begin() transaction is active. */
    public static void close(SessionHandle handle) {
        if (handle == null || handle.closed) {
            return;
        }
        handle.closed = true;
        if (--DEPTH.get()[0] == 0 && !Database.inTransaction()) {
            try {
                Database.commit();
            } finally {
                Database.release();
            }
        }
    }

    /** Ends the request's sessions: those a caller left open no longer hold back later commits on this thread. */
    public static void forgetOpenSessions() {
        DEPTH.remove();
    }

    public static Object getProperty(String name) {
        return Database.properties().get(name);
    }

    public static void putProperty(String name, Object value) {
        Database.properties().put(name, value);
    }

    public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
        Object value = getProperty(name);
        return value == null ? defaultValue : Boolean.TRUE.equals(value) || "S".equals(value);
    }

    public static class SessionHandle {
        private boolean closed;

        /**
         * Runs the block as a transaction: success commits (inside a Database.begin() transaction, the host
         * commits later; a job's blocks commit on their own); CanceledTransactionException undoes the block's
         * work and is swallowed; any other failure undoes it and is rethrown.
         */
        public void execWithTX(TXBlock block) throws Exception {
            Connection c = Database.connection();
            Savepoint savepoint = c.setSavepoint();
            try {
                block.doWithTx();
                if (!Database.inTransaction() || Database.inJob()) {
                    Database.commit();
                }
            } catch (CanceledTransactionException e) {
                c.rollback(savepoint);
            } catch (Throwable t) {
                c.rollback(savepoint);
                throw t;
            }
        }

        // The stand-in has no statement timeouts, finder row caps, priorities or connection pool, so these
        // session tunings have nothing to change.
        public void setCanTimeout(boolean canTimeout) {
        }

        public void setFindersMaxRows(int maxRows) {
        }

        public void setPriorityLevel(Object level) {
        }

        public void setReuseJDBCConnection(boolean reuse) {
        }
    }

    public interface TXBlock {
        void doWithTx() throws Exception;
    }

    public static class CanceledTransactionException extends Exception {
        public CanceledTransactionException() {
        }
    }
}
