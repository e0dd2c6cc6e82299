// Stand-in for the host ERP platform: the H2 connection of each thread, its transactions and SQL scripts.
package br.com.meldaria.jape.dao;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

public final class Database {
    private static final String URL = System.getProperty("mgewms.db.url", "jdbc:h2:./data/mgewms;AUTO_SERVER=TRUE");
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> HOST_TX = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> JOB = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<List<Runnable>> ON_COMMIT = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

    private Database() {
    }

    public static Connection connection() {
        try {
            Connection c = CONNECTION.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL);
                c.setAutoCommit(false);
                CONNECTION.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open database " + URL + ": " + e.getMessage(), e);
        }
    }

    public static void begin() {
        HOST_TX.set(true);
        connection();
    }

    /** A scheduled job's begin(): its execWithTX blocks commit on their own. */
    public static void beginJob() {
        begin();
        JOB.set(true);
    }

    public static void end(boolean commit) {
        try {
            if (commit) {
                commit();
            } else {
                rollback();
            }
        } finally {
            HOST_TX.set(false);
            JOB.set(false);
            release();
            br.com.meldaria.jape.core.JapeSession.forgetOpenSessions();
        }
    }

    /** Whether a begin() transaction is active on this thread. */
    public static boolean inTransaction() {
        return HOST_TX.get();
    }

    /** Whether a beginJob() transaction is active on this thread. */
    public static boolean inJob() {
        return JOB.get();
    }

    public static void commit() {
        Connection c = CONNECTION.get();
        try {
            if (c != null && !c.isClosed()) {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
        } finally {
            TXLock.getSingleton().releaseAll();
        }
        List<Runnable> listeners = new ArrayList<>(ON_COMMIT.get());
        ON_COMMIT.get().clear();
        listeners.forEach(Runnable::run);
    }

    public static void rollback() {
        Connection c = CONNECTION.get();
        ON_COMMIT.get().clear();
        try {
            if (c != null && !c.isClosed()) {
                c.rollback();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Rollback failed: " + e.getMessage(), e);
        } finally {
            TXLock.getSingleton().releaseAll();
        }
    }

    public static void onCommit(Runnable listener) {
        ON_COMMIT.get().add(listener);
    }

    /** Closes this thread's connection (uncommitted work is lost) and drops the session properties. */
    public static void release() {
        Connection c = CONNECTION.get();
        CONNECTION.remove();
        PROPERTIES.get().clear();
        ON_COMMIT.get().clear();
        try {
            if (c != null) {
                c.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session properties of this thread (JapeSession / JapeSessionContext). */
    public static Map<String, Object> properties() {
        return PROPERTIES.get();
    }

    public static void applySchemaIfAbsent() {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, "TGWEND", null)) {
            if (rs.next()) {
                return;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        InputStream in = Database.class.getResourceAsStream("/schema.sql");
        if (in == null) {
            throw new IllegalStateException("Classpath resource /schema.sql not found");
        }
        runScript(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Runs the statements of a script (H2's RunScript) and commits. */
    public static void runScript(Reader script) {
        try (Reader in = script) {
            RunScript.execute(connection(), in);
            connection().commit();
        } catch (Exception e) {
            throw new IllegalStateException("Script failed: " + e.getMessage(), e);
        }
    }

    /** Binds a VO or parameter value: char[] as text, Boolean as 'S'/'N', java.util.Date as timestamp, null as NULL. */
    public static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof char[]) {
            value = new String((char[]) value);
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? "S" : "N";
        } else if (value != null && value.getClass() == java.util.Date.class) {
            value = new Timestamp(((java.util.Date) value).getTime());
        }
        ps.setObject(index, value);
    }

    /** Reads a column the way VOs hold it: numbers as BigDecimal, CLOB as char[], BLOB as byte[], timestamps as Timestamp. */
    public static Object read(ResultSet rs, int column) throws SQLException {
        Object v = rs.getObject(column);
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length()).toCharArray();
        } else if (v instanceof Blob) {
            Blob blob = (Blob) v;
            return blob.getBytes(1, (int) blob.length());
        } else if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        } else if (v instanceof OffsetDateTime) {
            return Timestamp.valueOf(((OffsetDateTime) v).toLocalDateTime());
        }
        return v;
    }
}
