// Stand-in for the host ERP platform: JDBC access on this thread's connection, inside a JapeSession.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayDeque;
import java.util.Deque;

public class JdbcWrapper {
    /** The SQL dialect (and database type) reported for H2: neither 0 (Oracle) nor 1 (SQL Server). */
    public static final int DIALECT_H2 = 2;
    private final Deque<JapeSession.SessionHandle> sessions = new ArrayDeque<>();

    public void openSession() {
        sessions.push(JapeSession.open());
    }

    public void closeSession() {
        if (!sessions.isEmpty()) {
            JapeSession.close(sessions.pop());
        }
    }

    public static void closeSession(JdbcWrapper jdbc) {
        if (jdbc != null) {
            jdbc.closeSession();
        }
    }

    public Connection getConnection() {
        return Database.connection();
    }

    public PreparedStatement getPreparedStatement(String sql) throws Exception {
        return getConnection().prepareStatement(sql);
    }

    public PreparedStatement getPreparedStatement(String sql, int resultSetType, int concurrency) throws Exception {
        return getConnection().prepareStatement(sql, resultSetType, concurrency);
    }

    public int getDialect() {
        return DIALECT_H2;
    }
}
