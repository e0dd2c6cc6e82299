// Stand-in for the host ERP platform: JDBC resource helpers.
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class JdbcUtils {

    private JdbcUtils() {
    }

    /** Closes the result set if there is one; a failure to close is ignored. */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
