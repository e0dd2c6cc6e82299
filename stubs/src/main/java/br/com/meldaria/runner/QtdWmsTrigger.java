// Stand-in for the host database's trigger on TGWITE: keeps TGFITE.QTDWMS the sum of the note item's TGWITE.QTDWMS.
package br.com.meldaria.runner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class QtdWmsTrigger implements Trigger {
    /** Recomputes the note items of the row before and after the change (TGWITE columns 3 and 4: NUNOTA, SEQNOTA). */
    @Override
    public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
        for (Object[] row : new Object[][] {oldRow, newRow}) {
            if (row == null) {
                continue;
            }
            try (PreparedStatement ps = connection.prepareStatement("UPDATE TGFITE SET QTDWMS = (SELECT COALESCE(SUM(W.QTDWMS), 0)"
                    + " FROM TGWITE W WHERE W.NUNOTA = ? AND W.SEQNOTA = ?) WHERE NUNOTA = ? AND SEQUENCIA = ?")) {
                ps.setObject(1, row[2]);
                ps.setObject(2, row[3]);
                ps.setObject(3, row[2]);
                ps.setObject(4, row[3]);
                ps.execute();
            }
        }
    }
}
