// Runner: database procedures the module calls, as H2 aliases.
package br.com.meldaria.runner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class Procedures {
    private Procedures() {
    }

    /**
     * Stp_Set_Valest_Bloqwms_Fat(flag): records on the calling session whether invoicing validates
     * stock blocked by the WMS ('N' off, 'S' on), in the session variable @VALEST_BLOQWMS_FAT.
     */
    public static void setValestBloqwmsFat(Connection connection, String flag) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SET @VALEST_BLOQWMS_FAT = ?")) {
            ps.setString(1, flag);
            ps.execute();
        }
    }
}
