/*
 * Narrows the query for cancelled receipt rows to notes the logged user may see under the central
 * certification rules. It then adds transient display properties to each returned row, taken from
 * the blind conference, deleted note header, partner, operation type and task tables. beforeFind
 * rewrites the finder's clause and arguments before the query runs. afterResult runs after it,
 * opening a JAPE session and a JDBC session that its finally block closes. The six NativeSql
 * queries are built once per call, marked for statement reuse, and rebound with each row's keys
 * inside the loop.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class GerenciaWmsRecebimentoCanceladoCrudListener extends DatasetCRUDListenerAdapter {

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        // With no logged user, or user id 0, the finder is left as it is and no visibility filter
        // is added.
        BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();

        if (codUsuarioLogado == null || codUsuarioLogado.intValue() == 0) {
            return;
        }

        // A scratch finder receives the rule clause and its parameters, so the real finder changes
        // only below. "CAB" is the alias the rule clause refers to, and it matches the alias of
        // TGFCAB_EXC in the EXISTS subquery.
        FinderWrapper f = new FinderWrapper("CabecalhoNota", "");
        CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", f, codUsuarioLogado, "CAB");

        // The filter is added only when the rules produced a non-empty clause.
        if (StringUtils.getEmptyAsNull(f.getWhere()) != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(finder.getWhere());

            // AND is inserted only after an existing clause. For example, "X = ?" becomes "X = ?
            // AND EXISTS(...)", while an empty clause becomes just " EXISTS(...)".
            if (buf.length() > 0)
                buf.append(" AND ");

            buf.append(" EXISTS(");
            buf.append("    SELECT 1 FROM TGFCAB_EXC CAB");
            buf.append("    WHERE ");
            // Correlates the subquery with the outer NotasRecebimento row, so a row is kept only
            // if its deleted header passes the rules.
            buf.append("    NotasRecebimento.NUNOTA = CAB.NUNOTA");
            buf.append("    AND (").append(f.getWhere()).append(")");
            buf.append(" )");

            finder.setWhere(buf.toString());
            // The rule clause's placeholders come after the existing clause's text, so its values
            // are appended after the old ones. For example, old [a] plus new [b, c] gives [a, b,
            // c]. When the rule clause has no values, the finder's arguments are left untouched.
            Object[] newParams = f.getValues();
            if (newParams != null && newParams.length > 0) {
                Collection<Object> c = new ArrayList<Object>();
                Object[] oldParams = finder.getValues();
                if (oldParams != null && oldParams.length > 0) {
                    for (Object p : oldParams) {
                        c.add(p);
                    }
                }

                for (Object p : newParams) {
                    c.add(p);
                }
                finder.setFinderArguments(c.toArray());
            }
        }

    }

    @Override
    public void afterResult(Collection result) throws Exception {
        // These start as null so the finally block can hand them to the close calls even if
        // opening fails.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // All queries share one JDBC session and are built before the loop, so each row only
            // rebinds parameters and executes.
            NativeSql queConferenciaCega = buildQueConferenciaCega(jdbc);
            NativeSql queCabecalhoNotaExcluida = buildQueCabecalhoNotaExcluida(jdbc);
            NativeSql queParceiro = buildQueParceiro(jdbc);
            NativeSql queRazaoSocial = buildQueRazaoSocial(jdbc);
            NativeSql queTipoOperacao = buildQueTipoOperacao(jdbc);
            NativeSql queTarefa = buildQueTarefa(jdbc);

            for (DynamicVO vo : (Collection<DynamicVO>) result) {
                // Lets the row accept properties such as RAZAOSOCIAL or DESCRSITUACAO that the
                // query did not return.
                vo.setAceptTransientProperties(true);

                queConferenciaCega.setNamedParameter("NUCONFERENCIA", vo.asBigDecimal("NUCONFERENCIA"));

                ResultSet rsetConferenciaCega = null;
                try {
                    rsetConferenciaCega = queConferenciaCega.executeQuery();
                    // With no conference row, the three conference properties keep whatever the
                    // row already had.
                    if (rsetConferenciaCega.next()) {
                        vo.setProperty("NUCONFERENCIA", rsetConferenciaCega.getString("NUCONFERENCIA"));
                        vo.setProperty("CODUSUCONF", rsetConferenciaCega.getString("CODUSUCONF"));
                        vo.setProperty("SITCONF", rsetConferenciaCega.getString("SITCONF"));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetConferenciaCega);
                }

                queCabecalhoNotaExcluida.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));

                ResultSet rsetCabecalhoNotaExcluida = null;
                try {
                    rsetCabecalhoNotaExcluida = queCabecalhoNotaExcluida.executeQuery();
                    if (rsetCabecalhoNotaExcluida.next()) {
                        vo.setProperty("CODEMP", rsetCabecalhoNotaExcluida.getString("CODEMP"));
                        vo.setProperty("TIPMOV", rsetCabecalhoNotaExcluida.getString("TIPMOV"));
                        vo.setProperty("NUNOTA", rsetCabecalhoNotaExcluida.getString("NUNOTA"));
                        vo.setProperty("NUMNOTA", rsetCabecalhoNotaExcluida.getString("NUMNOTA"));
                        vo.setProperty("STATUSNOTA", rsetCabecalhoNotaExcluida.getString("STATUSNOTA"));
                    } else {
                        vo.setProperty("CODEMP", "");
                        vo.setProperty("TIPMOV", "");
                        vo.setProperty("NUNOTA", "");
                        vo.setProperty("NUMNOTA", "");
                        vo.setProperty("STATUSNOTA", "");
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetCabecalhoNotaExcluida);
                }

                // This lookup runs the same select on TGFCAB_EXC by NUNOTA, which by now holds the
                // value written above. On a match it overwrites the same five properties; on no
                // match it leaves them as set.
                queParceiro.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));

                ResultSet rsetParceiro = null;
                try {
                    rsetParceiro = queParceiro.executeQuery();
                    if (rsetParceiro.next()) {
                        vo.setProperty("CODEMP", rsetParceiro.getString("CODEMP"));
                        vo.setProperty("TIPMOV", rsetParceiro.getString("TIPMOV"));
                        vo.setProperty("NUNOTA", rsetParceiro.getString("NUNOTA"));
                        vo.setProperty("NUMNOTA", rsetParceiro.getString("NUMNOTA"));
                        vo.setProperty("STATUSNOTA", rsetParceiro.getString("STATUSNOTA"));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetParceiro);
                }

                // The inner joins need a TGWREC row, a partner and a carrier for the note. If any
                // of them is missing, no row comes back and both names stay unset.
                queRazaoSocial.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));

                ResultSet rsetRazaoSocial = null;
                try {
                    rsetRazaoSocial = queRazaoSocial.executeQuery();
                    if (rsetRazaoSocial.next()) {
                        vo.setProperty("RAZAOSOCIAL", rsetRazaoSocial.getString("RAZAOSOCIAL"));
                        vo.setProperty("RAZAOSOCIALTRANSP", rsetRazaoSocial.getString("RAZAOSOCIALTRANSP"));

                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetRazaoSocial);
                }

                // UTILIZAWMS is set only when the note's operation type version is found.
                // Otherwise the property is left unset.
                queTipoOperacao.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));

                ResultSet rsetTipoOperacao = null;
                try {
                    rsetTipoOperacao = queTipoOperacao.executeQuery();
                    if (rsetTipoOperacao.next()) {
                        vo.setProperty("UTILIZAWMS", rsetTipoOperacao.getString("UTILIZAWMS"));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetTipoOperacao);
                }

                // The task is looked up by the row's NUTAREFACAN. NUTAREFA and SITTAREFA are
                // blanked when no task matches.
                queTarefa.setNamedParameter("NUTAREFACAN", vo.asBigDecimal("NUTAREFACAN"));

                ResultSet rsetTarefa = null;
                try {
                    rsetTarefa = queTarefa.executeQuery();
                    if (rsetTarefa.next()) {
                        vo.setProperty("NUTAREFA", rsetTarefa.getString("NUTAREFA"));
                        vo.setProperty("SITTAREFA", rsetTarefa.getString("SITTAREFA"));
                    } else {
                        vo.setProperty("NUTAREFA", "");
                        vo.setProperty("SITTAREFA", "");
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetTarefa);
                }

                // Computed per row from NURECEBIMENTO by WmsHelper, after all the lookups.
                vo.setProperty("DESCRSITUACAO", WmsHelper.getSituacaoRecebimentoWMS(vo.asBigDecimal("NURECEBIMENTO")));

            }
        } finally {
            // Closes in reverse order of opening: the JDBC session first, then the JAPE session.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Prepares the query only; the value for :NUCONFERENCIA is bound per row in afterResult.
     */
    private NativeSql buildQueConferenciaCega(JdbcWrapper jdbc) {
        NativeSql queConferenciaCega = new NativeSql(jdbc);

        queConferenciaCega.appendSql(" SELECT ");
        // The aliases CODUSUCONF and SITCONF are the column names afterResult reads back.
        queConferenciaCega.appendSql("\t\tCON.NUCONFERENCIA, CON.CODUSU AS CODUSUCONF , CON.SITUACAO AS SITCONF ");
        queConferenciaCega.appendSql(" FROM TGWCON CON ");
        queConferenciaCega.appendSql(" WHERE CON.NUCONFERENCIA = :NUCONFERENCIA ");

        queConferenciaCega.setReuseStatements(true);
        return queConferenciaCega;
    }

    private NativeSql buildQueCabecalhoNotaExcluida(JdbcWrapper jdbc) {
        NativeSql queCabecalhoNotaExcluida = new NativeSql(jdbc);

        queCabecalhoNotaExcluida.appendSql(" SELECT CAB.CODEMP, ");
        queCabecalhoNotaExcluida.appendSql("\tCAB.TIPMOV , CAB.NUNOTA, CAB.NUMNOTA, CAB.STATUSNOTA ");
        queCabecalhoNotaExcluida.appendSql(" FROM TGFCAB_EXC CAB ");
        // Matches on NUNOTA, the key afterResult binds from each row.
        queCabecalhoNotaExcluida.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");

        queCabecalhoNotaExcluida.setReuseStatements(true);
        return queCabecalhoNotaExcluida;
    }

    private NativeSql buildQueParceiro(JdbcWrapper jdbc) {
        NativeSql queParceiro = new NativeSql(jdbc);

        queParceiro.appendSql(" SELECT CAB.CODEMP, CAB.TIPMOV, ");
        queParceiro.appendSql(" \tCAB.NUNOTA, CAB.NUMNOTA, CAB.STATUSNOTA ");
        queParceiro.appendSql(" FROM TGFCAB_EXC CAB ");
        // Selects the same columns from the same table as buildQueCabecalhoNotaExcluida, with the
        // comparison written in reverse order.
        queParceiro.appendSql(" WHERE :NUNOTA = CAB.NUNOTA");

        queParceiro.setReuseStatements(true);
        return queParceiro;
    }

    private NativeSql buildQueRazaoSocial(JdbcWrapper jdbc) {
        NativeSql queRazaoSocial = new NativeSql(jdbc);

        queRazaoSocial.appendSql(" SELECT PAR.RAZAOSOCIAL,  ");
        // CODPARC is selected, but afterResult does not read it.
        queRazaoSocial.appendSql(" \t\tTRA.RAZAOSOCIAL AS RAZAOSOCIALTRANSP, CAB.CODPARC ");
        queRazaoSocial.appendSql(" FROM TGFCAB_EXC  CAB  ");
        queRazaoSocial.appendSql(" \t\tINNER JOIN TGWREC REC ON (REC.NUNOTA = CAB.NUNOTA) ");
        queRazaoSocial.appendSql(" \t\tINNER JOIN TGFPAR PAR ON (CAB.CODPARC = PAR.CODPARC) ");
        // TGFPAR is joined a second time under the alias TRA, so the carrier's name can be
        // returned next to the partner's.
        queRazaoSocial.appendSql(" \t\tINNER JOIN TGFPAR TRA ON (CAB.CODPARCTRANSP = TRA.CODPARC) ");
        queRazaoSocial.appendSql(" WHERE :NUNOTA = CAB.NUNOTA ");

        queRazaoSocial.setReuseStatements(true);
        return queRazaoSocial;
    }

    private NativeSql buildQueTipoOperacao(JdbcWrapper jdbc) {
        NativeSql queTipoOperacao = new NativeSql(jdbc);

        queTipoOperacao.appendSql(" SELECT TPO.UTILIZAWMS ");
        queTipoOperacao.appendSql(" FROM TGFCAB_EXC CAB  ");
        queTipoOperacao.appendSql(" \tINNER JOIN  TGFTOP TPO  ON (CAB.CODTIPOPER = TPO.CODTIPOPER ");
        // Matching DHALTER to the header's DHTIPOPER picks the operation type version recorded on
        // the note, not just any row with that code.
        queTipoOperacao.appendSql("\t\tAND TPO.DHALTER = CAB.DHTIPOPER) ");
        queTipoOperacao.appendSql(" WHERE :NUNOTA = CAB.NUNOTA ");

        queTipoOperacao.setReuseStatements(true);
        return queTipoOperacao;
    }

    private NativeSql buildQueTarefa(JdbcWrapper jdbc) {
        NativeSql queTarefa = new NativeSql(jdbc);

        queTarefa.appendSql(" SELECT TAR.NUTAREFA, TAR.SITUACAO AS SITTAREFA ");
        queTarefa.appendSql(" FROM TGWTAR TAR  ");
        // Bound from the row's NUTAREFACAN, yet it returns the task's own NUTAREFA, which
        // afterResult stores.
        queTarefa.appendSql(" WHERE TAR.NUTAREFA = :NUTAREFACAN");

        queTarefa.setReuseStatements(true);
        return queTarefa;
    }

}
