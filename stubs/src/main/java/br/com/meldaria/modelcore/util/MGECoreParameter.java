// Stand-in for the host ERP platform: system parameters read from table TSIPAR.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class MGECoreParameter {
    private MGECoreParameter() {
    }

    /** LOGICO set: Boolean ('S' = true); else INTEIRO set: BigDecimal; else TEXTO; a missing key: null. */
    public static Object getParameter(String key) {
        String sql = "SELECT TEXTO, INTEIRO, LOGICO FROM TSIPAR WHERE CHAVE = ?";
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                String logico = rs.getString("LOGICO");
                BigDecimal inteiro = rs.getBigDecimal("INTEIRO");
                return logico != null ? (Object) "S".equals(logico) : inteiro != null ? inteiro : rs.getString("TEXTO");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading parameter " + key + ": " + e.getMessage(), e);
        }
    }

    public static boolean getParameterAsBoolean(String key) {
        Object value = getParameter(key);
        return value instanceof Boolean ? (Boolean) value : "S".equals(value);
    }

    public static int getParameterAsInt(String key) {
        Object value = getParameter(key);
        return value == null ? 0 : value instanceof BigDecimal ? ((BigDecimal) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
