// Stand-in for the host ERP platform: a typed SQL NULL for a '?' parameter.
package br.com.meldaria.jape.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class NullParameter {
    private final String type;

    /** type: the Java simple name of the parameter (String, BigDecimal, Timestamp). */
    public NullParameter(String type) {
        this.type = type;
    }

    public void setOnPreprare(PreparedStatement ps, int index) throws SQLException {
        switch (type) {
            case "BigDecimal":
                ps.setNull(index, Types.DECIMAL);
                break;
            case "Timestamp":
                ps.setNull(index, Types.TIMESTAMP);
                break;
            default:
                ps.setNull(index, Types.VARCHAR);
        }
    }
}
