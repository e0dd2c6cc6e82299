// Stand-in for the host ERP platform: JDBC access on this thread's connection, inside a JapeSession.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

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

    /** This thread's connection; prepareCall("{call NAME}") gets the "()" that H2 needs to call a procedure without arguments. */
    public Connection getConnection() {
        Connection c = Database.connection();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            if (method.getName().equals("prepareCall")) {
                args[0] = ((String) args[0]).replaceFirst("^\\{\\s*call\\s+(\\w+)\\s*\\}$", "{call $1()}");
            }
            try {
                return method.invoke(c, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    public PreparedStatement getPreparedStatement(String sql) throws Exception {
        return getConnection().prepareStatement(sql);
    }

    /**
     * An updatable statement's rows read back a value set by updateXxx before updateRow, as the callers expect of the
     * host's database (an H2 row still reads its old value until updateRow).
     */
    public PreparedStatement getPreparedStatement(String sql, int resultSetType, int concurrency) throws Exception {
        PreparedStatement ps = getConnection().prepareStatement(sql, resultSetType, concurrency);
        if (concurrency != ResultSet.CONCUR_UPDATABLE) {
            return ps;
        }
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                (proxy, method, args) -> {
                    Object result = invoke(ps, method, args);
                    return result instanceof ResultSet ? readingUpdates((ResultSet) result) : result;
                });
    }

    private static ResultSet readingUpdates(ResultSet rs) {
        Map<String, Object> updated = new HashMap<>();
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("update") && args != null && args.length == 2) {
                updated.put(column(rs, args[0]), args[1]);
            } else if (name.startsWith("get") && args != null && args.length == 1 && !updated.isEmpty()
                    && method.getReturnType().isInstance(updated.get(column(rs, args[0])))) {
                return updated.get(column(rs, args[0]));
            } else if (name.equals("next") || name.equals("updateRow") || name.equals("cancelRowUpdates")) {
                updated.clear();
            }
            return invoke(rs, method, args);
        });
    }

    private static String column(ResultSet rs, Object column) throws SQLException {
        return (column instanceof Integer ? rs.getMetaData().getColumnLabel((Integer) column) : column.toString()).toUpperCase();
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public int getDialect() {
        return DIALECT_H2;
    }
}
