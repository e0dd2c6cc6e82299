// Stand-in for the host ERP platform: SQL with ':NAME' parameters, SQL resources, optional blocks and the platform's macros, run on H2.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NativeSql {
    private static final Map<String, String> MACROS = Map.of("NULLVALUE", "COALESCE", "IGNORECASE", "UPPER",
            "CONCATSTR", "CONCAT", "ONLYDATE", "CAST", "DBDATE", "LOCALTIMESTAMP");
    private StringBuffer sqlBuf = new StringBuffer();
    private final Map<String, Object> named = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Object> positional = new ArrayList<>();
    private int maxRows;
    private int fetchSize;
    private PreparedStatement statement;

    /** All statements run on this thread's connection, the one the JdbcWrapper hands out. */
    public NativeSql(JdbcWrapper jdbc) {
    }

    public NativeSql(JdbcWrapper jdbc, Class<?> base, String resource) throws Exception {
        loadSql(base, resource);
    }

    public NativeSql appendSql(String sql) {
        sqlBuf.append(sql);
        return this;
    }

    public StringBuffer getSqlBuf() {
        return sqlBuf;
    }

    public void resetSqlBuf() {
        sqlBuf = new StringBuffer();
    }

    /** Replaces the SQL with the resource 'name' beside class 'base'. */
    public void loadSql(Class<?> base, String name) throws Exception {
        sqlBuf = getStringBufferSQLFromResource(base, name);
    }

    public static StringBuffer getStringBufferSQLFromResource(Object base, String name) throws Exception {
        Class<?> type = base instanceof Class ? (Class<?>) base : base.getClass();
        try (InputStream in = type.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("SQL resource '" + name + "' not found beside " + type.getName());
            }
            return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Switches on the optional blocks written as a comment opened by the marker: slash-star MARKER ... star-slash. */
    public void removeSQLComment(String marker) {
        editBlocks(marker, true);
    }

    /** Drops the optional blocks opened by the marker, text and all. */
    public void removeSQLBlock(String marker) {
        editBlocks(marker, false);
    }

    private void editBlocks(String marker, boolean keepText) {
        String open = "/*" + marker;
        int from = 0;
        for (int start = sqlBuf.indexOf(open, from); start >= 0; start = sqlBuf.indexOf(open, from)) {
            int textStart = start + open.length();
            if (textStart < sqlBuf.length() && isWord(sqlBuf.charAt(textStart))) {
                from = textStart;
                continue;
            }
            int end = sqlBuf.indexOf("*/", textStart);
            if (end < 0) {
                throw new IllegalStateException("SQL block " + marker + " is not closed");
            }
            String text = keepText ? sqlBuf.substring(textStart, end) : "";
            sqlBuf.replace(start, end + 2, text);
            from = start + text.length();
        }
    }

    public void setNamedParameter(String name, Object value) {
        named.put(name, value);
    }

    /** A value for the next parameter ('?' or ':NAME') that has no named value. */
    public void addParameter(Object value) {
        positional.add(value);
    }

    // The stand-in prepares each run afresh (a run closes the previous one's result set either way), so there
    // is no statement to reuse and no shared statement cache to name.
    public void setReuseStatements(boolean reuse) {
    }

    public void setIdStatementFromCache(String id) {
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void logNamedParameters() {
        System.out.println("NativeSql parameters: " + named);
    }

    public ResultSet executeQuery() throws Exception {
        return prepare().executeQuery();
    }

    /** Runs an INSERT/UPDATE/DELETE; true when it changed some row. */
    public boolean executeUpdate() throws Exception {
        return prepare().executeUpdate() > 0;
    }

    private PreparedStatement prepare() throws SQLException {
        List<Object> args = new ArrayList<>();
        String sql = translate(sqlBuf.toString(), named, positional, args);
        close();
        statement = Database.connection().prepareStatement(sql);
        if (maxRows > 0) {
            statement.setMaxRows(maxRows);
        }
        if (fetchSize > 0) {
            statement.setFetchSize(fetchSize);
        }
        for (int i = 0; i < args.size(); i++) {
            Database.bind(statement, i + 1, args.get(i));
        }
        return statement;
    }

    private void close() {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        statement = null;
    }

    public static void releaseResources(NativeSql sql) {
        if (sql != null) {
            sql.close();
        }
    }

    /**
     * Turns platform SQL into H2 SQL: nullValue/ignorecase/CONCATSTR/onlyDate/dbDate() macros, and each ':NAME'
     * or '?' into a '?' whose value goes to 'bound' (named value, else the next positional one). String
     * literals, quoted names and comments are copied as they are.
     */
    public static String translate(String sql, Map<String, Object> named, List<Object> positional, List<Object> bound) {
        StringBuilder out = new StringBuilder();
        Deque<Boolean> parens = new ArrayDeque<>();
        int next = 0;
        int castParameterAt = -1;
        int n = sql.length();
        for (int i = 0, end; i < n; i = end) {
            char c = sql.charAt(i);
            end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
            } else if (sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(sql, i, end);
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(sql, i, end);
            } else if (c == '?' || c == ':' && end < n && Character.isLetter(sql.charAt(end)) && (i == 0 || sql.charAt(i - 1) != ':')) {
                String name = null;
                if (c == ':') {
                    while (end < n && isWord(sql.charAt(end))) {
                        end++;
                    }
                    name = sql.substring(i + 1, end);
                }
                if (name != null && named.containsKey(name)) {
                    bound.add(named.get(name));
                } else if (next < positional.size()) {
                    bound.add(positional.get(next++));
                } else {
                    throw new IllegalStateException("SQL parameter " + (name == null ? "?" + (next + 1) : ":" + name) + " was not set");
                }
                out.append(i == castParameterAt ? "CAST(? AS DECFLOAT)" : "?");
            } else if (Character.isLetter(c) && (i == 0 || !isWord(sql.charAt(i - 1)))) {
                while (end < n && isWord(sql.charAt(end))) {
                    end++;
                }
                String word = sql.substring(i, end);
                int paren = end;
                while (paren < n && Character.isWhitespace(sql.charAt(paren))) {
                    paren++;
                }
                String macro = paren < n && sql.charAt(paren) == '(' ? MACROS.get(word.toUpperCase()) : null;
                if (macro == null) {
                    out.append(word);
                } else if (word.equalsIgnoreCase("dbDate")) {
                    // dbDate() - ? : H2 needs the parameter's type to subtract it from a timestamp.
                    int close = sql.indexOf(')', paren);
                    end = close < 0 ? n : close + 1;
                    out.append(macro);
                    int j = skipSpaces(sql, end);
                    if (j < n && (sql.charAt(j) == '-' || sql.charAt(j) == '+')) {
                        castParameterAt = skipSpaces(sql, j + 1);
                    }
                } else {
                    out.append(macro).append('(');
                    parens.push(word.equalsIgnoreCase("onlyDate"));
                    end = paren + 1;
                }
            } else if (c == '(') {
                parens.push(false);
                out.append(c);
            } else if (c == ')') {
                out.append(!parens.isEmpty() && parens.pop() ? " AS DATE)" : ")");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int skipSpaces(String sql, int i) {
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
