/*
 * Filters and enriches the rows of a dataset of WMS separations. beforeFind adds the same
 * user-rule restriction: when the logged user has rules on TGFCAB, only separations with a linked
 * note meeting those rules are found, and the rules' parameters follow the existing ones.
 * afterResult opens a Jape session and a JDBC session and builds one reusable query. For each row
 * it adds the conference user's code and name and an AGUARDRETORN flag. Both sessions are closed
 * in finally.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

public class GerenciaWmsSeparacaoCanceladaCrudListener extends DatasetCRUDListenerAdapter {

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();

        // A null or zero user ID leaves the finder unchanged.
        if (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) {
            //Verificar se existe regras de CC para o usuário
            FinderWrapper f = new FinderWrapper("CabecalhoNota", "");
            CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", f, codUsuarioLogado, "CAB");

            // With no rule clause, neither the where clause nor the arguments are changed.
            if (StringUtils.getEmptyAsNull(f.getWhere()) != null) {
                StringBuffer buf = new StringBuffer();
                buf.append(finder.getWhere());
                // The AND is added only when an existing clause is present, so the EXISTS
                // condition can also stand alone.
                if (buf.length() > 0) buf.append(" AND ");

                buf.append(" EXISTS(");
                buf.append("    SELECT 1 FROM TGFCAB CAB");
                buf.append("    INNER JOIN TGWSXN SXN ON(SXN.NUNOTA = CAB.NUNOTA)");
                buf.append("    WHERE ");
                // Correlates with the outer TGWSEP row, so one matching linked note is enough for
                // the separation to pass.
                buf.append("    SXN.NUSEPARACAO = TGWSEP.NUSEPARACAO");
                buf.append("    AND (").append(f.getWhere()).append(")");
                buf.append(" )");

                finder.setWhere(buf.toString());

                Object[] newParams = f.getValues();

                if (newParams != null && newParams.length > 0) {
                    Collection<Object> c = new ArrayList<Object>();
                    // Existing arguments go first and the rule's after them, because placeholders
                    // are filled in order. For example, [A] plus [B] gives [A, B].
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
    }

    @Override
    public void afterResult(Collection result) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {

            // The Jape session handle is kept so that it can be closed in finally together with
            // the JDBC session.
            hnd = JapeSession.open();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Cria os Natives
            NativeSql queAguardandoRetorno = buildQueAguardandoRetorno(jdbc);

            for (DynamicVO vo : (Collection<DynamicVO>) result) {
                // Needed before setting CODUSUCONF, NOMEUSUCONF and AGUARDRETORN, which are not
                // entity fields.
                vo.setAceptTransientProperties(true);
                // Setar CODUSUCONF e NOMEUSUCONF na variável vo
                if(vo.asBigDecimal("NUCONFERENCIA") != null) {
                    try {
                        // A missing conference raises FinderException, which is swallowed so the
                        // row just lacks the user fields. Here CODUSUCONF is kept as a number.
                        DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
                                new Object[]{vo.asBigDecimal("NUCONFERENCIA")});
                        vo.setProperty("CODUSUCONF", conferenciaVO.asBigDecimal("CODUSU"));
                        vo.setProperty("NOMEUSUCONF", conferenciaVO.asDymamicVO("Usuario").asString("NOMEUSU"));
                    } catch (FinderException ignored) {
                    }
                }

                // Executa o Native AguardandoRetorno
                queAguardandoRetorno.setNamedParameter("NUSEPARACAO", vo.asBigDecimal("NUSEPARACAO"));
                ResultSet rsetAguardandoRetorno = null;
                try {
                    // The query returns one row for an existing separation. If the separation is
                    // missing, no row comes back and AGUARDRETORN stays unset.
                    rsetAguardandoRetorno = queAguardandoRetorno.executeQuery();

                    if(rsetAguardandoRetorno.next()) {
                        vo.setProperty("AGUARDRETORN", rsetAguardandoRetorno.getString("AGUARDRETORN"));
                    }

                } finally {
                    JdbcUtils.closeResultSet(rsetAguardandoRetorno);
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds a reusable query that lists each note number linked to a separation, together with
     * that note's company code from TGFCAB.
     */
    private NativeSql buildQueCodEmpNunota(JdbcWrapper jdbc) {
        NativeSql queCodEmpNunota = new NativeSql(jdbc);
        queCodEmpNunota.appendSql(" SELECT CAB.CODEMP , SXN.NUNOTA ");
        queCodEmpNunota.appendSql(" FROM TGWSXN SXN ");
        queCodEmpNunota.appendSql(" \tINNER JOIN TGFCAB CAB ON (SXN.NUNOTA = CAB.NUNOTA) ");
        queCodEmpNunota.appendSql(" WHERE SXN.NUSEPARACAO = :NUSEPARACAO ");
        queCodEmpNunota.setReuseStatements(true);
        return queCodEmpNunota;
    }

    private NativeSql buildQueAguardandoRetorno(JdbcWrapper jdbc) {
        NativeSql queAguardandoRetorno = new NativeSql(jdbc);
        queAguardandoRetorno.appendSql(" SELECT ");
        queAguardandoRetorno.appendSql("    ( ");
        queAguardandoRetorno.appendSql("        CASE WHEN EXISTS( ");
        queAguardandoRetorno.appendSql("                        SELECT 1 ");
        queAguardandoRetorno.appendSql("                           FROM TGWITT ITT ");
        queAguardandoRetorno.appendSql("                           INNER JOIN TGWSXN SXN ON (ITT.NUTAREFA = SXN.NUTAREFACAN) ");
        // Gives S when any item of the separation's cancellation task (NUTAREFACAN) has a SITUACAO
        // other than F or C, and N otherwise. For example, items in F and C give N, and one more
        // item in another state gives S.
        queAguardandoRetorno.appendSql("                           WHERE SITUACAO NOT IN ('F','C')  ");
        queAguardandoRetorno.appendSql("                             AND SXN.NUSEPARACAO = SEPCAN.NUSEPARACAO) THEN 'S' ELSE 'N' END ");
        queAguardandoRetorno.appendSql("   ) as AGUARDRETORN ");
        queAguardandoRetorno.appendSql("  FROM TGWSEP SEPCAN ");
        queAguardandoRetorno.appendSql("  WHERE SEPCAN.NUSEPARACAO = :NUSEPARACAO ");
        queAguardandoRetorno.setReuseStatements(true);
        return queAguardandoRetorno;
    }
}
