/*
 * Fills two display properties for each recount task row. TIPO says whether the task's conference
 * belongs to a separation or to a receipt. NUMERO holds that separation's or receipt's number. The
 * three native queries are built once per afterResult call and rebound per row. The second query's
 * input comes from the first query's result, so the number lookup runs while the type result set
 * is still open. Both the JDBC and JAPE sessions are closed in the finally block.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;

public class GerenciaWmsRecontagemCrudListener extends DatasetCRUDListenerAdapter {

    @Override
    public void afterResult(Collection result) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql queTipoConferencia = buildQueTipoConferencia(jdbc);
            NativeSql queNumeroRec = buildQueNumeroRec(jdbc);
            NativeSql queNumeroSep = buildQueNumeroSep(jdbc);

            for (DynamicVO vo : (Collection<DynamicVO>) result) {
                vo.setAceptTransientProperties(true);

                queTipoConferencia.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));

                ResultSet rsetTipoConferencia = null;
                try {
                    rsetTipoConferencia = queTipoConferencia.executeQuery();
                    // If no task row matches (including tasks whose CODTAREFA is not 1), neither
                    // TIPO nor NUMERO is set.
                    if (rsetTipoConferencia.next()) {
                        vo.setProperty("TIPO", rsetTipoConferencia.getString("TIPO"));

                        // Any TIPO other than "Recebimento", including the CASE's ELSE value, goes
                        // to the separation lookup.
                        if ("Recebimento".equals(rsetTipoConferencia.getString("TIPO"))) {

                            ResultSet rsetNumeroRec = null;
                            // The conference number is read from the open type result set as a
                            // string and bound to the receipt query.
                            queNumeroRec.setNamedParameter("NUCONFERENCIA", rsetTipoConferencia.getString("NUCONFERENCIA"));

                            try {
                                rsetNumeroRec = queNumeroRec.executeQuery();
                                if (rsetNumeroRec.next()) {
                                    vo.setProperty("NUMERO", rsetNumeroRec.getString("NURECEBIMENTO"));
                                }
                            } finally {
                                JdbcUtils.closeResultSet(rsetNumeroRec);
                            }


                        } else {
                            ResultSet rsetNumeroSep = null;
                            queNumeroSep.setNamedParameter("NUCONFERENCIA", rsetTipoConferencia.getString("NUCONFERENCIA"));

                            try {
                                rsetNumeroSep = queNumeroSep.executeQuery();
                                if (rsetNumeroSep.next()) {
                                    // NUMERO is stored as the text of the separation number.
                                    vo.setProperty("NUMERO", rsetNumeroSep.getBigDecimal("NUSEPARACAO").toString());
                                }
                            } finally {
                                JdbcUtils.closeResultSet(rsetNumeroSep);
                            }
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetTipoConferencia);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    private NativeSql buildQueTipoConferencia(JdbcWrapper jdbc) {
        NativeSql queTipo = new NativeSql(jdbc);

        queTipo.appendSql(" SELECT NUCONFERENCIA, ( CASE ");
        // The WHEN branches are checked in order, so a conference found in both TGWSEP and TGWREC
        // is classed as 'Separacao'.
        queTipo.appendSql(" \tWHEN EXISTS (SELECT 1 FROM TGWSEP SEP WHERE TAR.NUCONFERENCIA = SEP.NUCONFERENCIA) THEN 'Separacao'  ");
        queTipo.appendSql(" \tWHEN EXISTS (SELECT 1 FROM TGWREC REC WHERE TAR.NUCONFERENCIA = REC.NUCONFERENCIA) THEN 'Recebimento'  ");
        queTipo.appendSql(" \tELSE '' END ) AS TIPO ");
        // Only tasks with CODTAREFA 1 are matched; the task is identified by the row's NUTAREFA.
        queTipo.appendSql(" FROM TGWTAR TAR WHERE NUTAREFA = :NUTAREFA AND CODTAREFA = 1");

        queTipo.setReuseStatements(true);
        return queTipo;
    }

    private NativeSql buildQueNumeroRec(JdbcWrapper jdbc) {
        NativeSql queNumeroRec = new NativeSql(jdbc);

        queNumeroRec.appendSql(" SELECT REC.NURECEBIMENTO AS NURECEBIMENTO ");
        queNumeroRec.appendSql(" FROM TGWREC REC  ");
        // Finds the receipt that owns the conference; when several match, afterResult reads only
        // the first row.
        queNumeroRec.appendSql(" WHERE REC.NUCONFERENCIA = :NUCONFERENCIA ");

        queNumeroRec.setReuseStatements(true);
        return queNumeroRec;
    }

    private NativeSql buildQueNumeroSep(JdbcWrapper jdbc) {
        NativeSql queNumeroSep = new NativeSql(jdbc);

        queNumeroSep.appendSql(" SELECT SEP.NUSEPARACAO AS NUSEPARACAO ");
        queNumeroSep.appendSql(" FROM TGWSEP SEP  ");
        // Finds the separation that owns the conference; as with receipts, only the first row is
        // used.
        queNumeroSep.appendSql(" WHERE SEP.NUCONFERENCIA = :NUCONFERENCIA ");

        queNumeroSep.setReuseStatements(true);
        return queNumeroSep;
    }
}
