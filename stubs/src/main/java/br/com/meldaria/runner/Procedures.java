// Runner: database procedures the module calls, as H2 aliases.
package br.com.meldaria.runner;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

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

    /**
     * STP_ADD_TAREFA_TGWFSEP: adds to the separation-task queue (TGWFSEP) every open item (SITUACAO A)
     * of a separation task that is not cancelled and not yet queued.
     */
    public static void addTarefaTgwfsep(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO TGWFSEP (NUTAREFA, SEQUENCIA, CODVOLPESO, CODVOLDEST)"
                + " SELECT ITT.NUTAREFA, ITT.SEQUENCIA, ITT.CODVOLPESO, ITT.CODVOLDEST FROM TGWITT ITT"
                + " WHERE ITT.SITUACAO = 'A'"
                + " AND EXISTS (SELECT 1 FROM TGWSEP SEP WHERE SEP.NUTAREFA = ITT.NUTAREFA AND COALESCE(SEP.CANCELADA, 'N') = 'N')"
                + " AND NOT EXISTS (SELECT 1 FROM TGWFSEP FSEP WHERE FSEP.NUTAREFA = ITT.NUTAREFA AND FSEP.SEQUENCIA = ITT.SEQUENCIA)")) {
            ps.execute();
        }
    }

    /**
     * STP_VALIDA_ESTOQUE(codEmp, codLocal, controle, codProd, OUT estoque, OUT validacao): the product's stock at the
     * company, local and control (TGFEST) and how it is validated: TGFPRO.VALIDAEST ('N' not checked, 'A' checked
     * with a release by authorization, else checked), or 'I' when the stock table has no such row. H2 hands OUT
     * parameters back as the columns of the call's result, by position, so the result repeats the four inputs.
     */
    public static ResultSet validaEstoque(Connection connection, BigDecimal codEmp, BigDecimal codLocal, String controle,
            BigDecimal codProd, BigDecimal estoque, String validacao) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        result.addColumn("CODEMP", Types.DECIMAL, 20, 0);
        result.addColumn("CODLOCAL", Types.DECIMAL, 20, 0);
        result.addColumn("CONTROLE", Types.VARCHAR, 20, 0);
        result.addColumn("CODPROD", Types.DECIMAL, 20, 0);
        result.addColumn("ESTOQUE", Types.DECIMAL, 20, 6);
        result.addColumn("VALIDACAO", Types.VARCHAR, 1, 0);
        if ("jdbc:columnlist:connection".equals(connection.getMetaData().getURL())) {
            return result;
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT EST.ESTOQUE, PRO.VALIDAEST FROM TGFEST EST"
                + " INNER JOIN TGFPRO PRO ON (PRO.CODPROD = EST.CODPROD)"
                + " WHERE EST.CODEMP = ? AND EST.CODLOCAL = ? AND EST.CONTROLE = ? AND EST.CODPROD = ?")) {
            ps.setBigDecimal(1, codEmp);
            ps.setBigDecimal(2, codLocal);
            ps.setString(3, controle);
            ps.setBigDecimal(4, codProd);
            try (ResultSet rs = ps.executeQuery()) {
                boolean found = rs.next();
                String modo = found ? rs.getString(2) : "I";
                result.addRow(codEmp, codLocal, controle, codProd, found ? rs.getBigDecimal(1) : null,
                        modo == null ? "S" : modo);
            }
        }
        return result;
    }
}
