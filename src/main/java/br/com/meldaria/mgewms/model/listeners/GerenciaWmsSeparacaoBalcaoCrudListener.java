/*
 * Filters and enriches the rows of a dataset of WMS separations (TGWSEP). Before a search,
 * beforeFind asks CentralCertificacaoUtils for the logged user's rules on TGFCAB. If any come
 * back, it limits the search to separations that have at least one linked note (through TGWSXN)
 * matching those rules, and appends the rules' parameters after the existing ones. After the
 * search, afterResult opens one JDBC session and builds three reusable native queries once. For
 * each returned row it then adds transient properties: conference data, task status, area names,
 * destination address, a multi-note flag and a cancellation label. The session is closed in
 * finally.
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

public class GerenciaWmsSeparacaoBalcaoCrudListener extends DatasetCRUDListenerAdapter {

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();

        // A null or zero user ID skips all filtering, so the finder is left exactly as it came.
        if (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) {
            //Verificar se existe regras de CC para o usuário
            FinderWrapper f = new FinderWrapper("CabecalhoNota", "");
            // Fills f with the user's rule clause and values, using CAB as the table alias. That
            // alias must match the TGFCAB alias in the subquery built below.
            CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", f, codUsuarioLogado, "CAB");

            // An empty or null rule clause means no rules apply, so the finder keeps its original
            // clause and arguments.
            if (StringUtils.getEmptyAsNull(f.getWhere()) != null) {
                StringBuffer buf = new StringBuffer();
                buf.append(finder.getWhere());
                // The AND is added only when there is an existing clause, so a finder with no
                // filter gets just the EXISTS condition.
                if (buf.length() > 0) {
                    buf.append(" AND ");
                }

                buf.append(" EXISTS(");
                buf.append("    SELECT 1 FROM TGFCAB CAB");
                buf.append("    INNER JOIN TGWSXN SXN ON(SXN.NUNOTA = CAB.NUNOTA)");
                buf.append("    WHERE ");
                // Ties the subquery to the outer TGWSEP row, so a separation passes when any one
                // of its linked notes satisfies the rules.
                buf.append("    SXN.NUSEPARACAO = TGWSEP.NUSEPARACAO");
                buf.append("    AND (").append(f.getWhere()).append(")");
                buf.append(" )");

                finder.setWhere(buf.toString());

                Object[] newParams = f.getValues();

                // If the rules bring no parameters, the finder's current arguments stay untouched.
                if (newParams != null && newParams.length > 0) {
                    Collection<Object> c = new ArrayList<Object>();
                    // Arguments are positional, so the old values must come first and the rule
                    // values after them, matching where their placeholders sit in the combined
                    // clause. For example, old [A] and new [B, C] give [A, B, C].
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
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // All three native queries run on this one session, which stays open for the whole
            // loop and is closed only in the finally block.
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Cria os Natives
            NativeSql queItemTarefa = buildQueItemTarefa(jdbc);
            // The queries are built once, outside the loop, and re-bound for each row, so the same
            // statements serve every row.
            NativeSql queMultiplasNotas = buildQueMultiplasNotas(jdbc);
            NativeSql queCancelada = buildQueCancelada(jdbc);

            for (DynamicVO vo : (Collection<DynamicVO>) result) {
                // Needed before setting properties that are not entity fields, such as NOMEUSUCONF
                // or CANCELADA.
                vo.setAceptTransientProperties(true);
                // Setar o NUCONFERENCIA, CODUSUCONF, NOMEUSUCONF, SITCONF e DESTFINAL na variável vo
                if (vo.asBigDecimal("NUCONFERENCIA") != null) {
                    try {
                        // A conference that cannot be found raises FinderException, which is
                        // swallowed, so the row simply lacks these fields. Other exceptions
                        // propagate and abort the whole enrichment.
                        DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
                                new Object[]{vo.asBigDecimal("NUCONFERENCIA")});

                        BigDecimal codUsu = conferenciaVO.asBigDecimal("CODUSU");
                        String nomeUsu = null;

                        // The user name is fetched only when the conference has a user. CODUSUCONF
                        // is then stored as a string rather than a number.
                        if (codUsu != null) {
                            nomeUsu = conferenciaVO.asDymamicVO("Usuario").asString("NOMEUSU");
                        }

                        vo.setProperty("NUCONFERENCIA", conferenciaVO.asBigDecimal("NUCONFERENCIA"));
                        vo.setProperty("CODUSUCONF", codUsu != null ? codUsu.toString() : null);
                        vo.setProperty("NOMEUSUCONF", nomeUsu);
                        vo.setProperty("SITCONF", conferenciaVO.asString("SITUACAO"));
                        vo.setProperty("DESTFINAL", conferenciaVO.asString("DESTFINAL"));

                    } catch (FinderException ignored) {
                    }
                }

                // Setar SITTAREFA na variável vo
                queItemTarefa.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
                ResultSet rsetItemTarefa = null;
                // The task status is read only when the row has a task number.
                if (vo.asBigDecimal("NUTAREFA") != null) {
                    try {
                        DynamicVO tarefaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Tarefa",
                                new Object[]{vo.asBigDecimal("NUTAREFA")});
                        vo.setProperty("SITTAREFA", tarefaVO.asString("SITUACAO"));
                    } catch (FinderException ignored) {
                    }
                }

                // Setar NOMEAREACONF variável vo
                if (vo.asBigDecimal("CODAREACONF") != null) {
                    try {
                        DynamicVO areaConferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaConferencia",
                                new Object[]{vo.asBigDecimal("CODAREACONF")});
                        vo.setProperty("NOMEAREACONF", areaConferenciaVO.asString("NOMEAREACONF"));
                    } catch (FinderException ignored) {
                    }
                }

                // Setar NOMEAREASEP variável vo
                if (vo.asBigDecimal("CODAREASEP") != null) {
                    try {
                        DynamicVO areaSeparacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao",
                                new Object[]{vo.asBigDecimal("CODAREASEP")});
                        vo.setProperty("NOMEAREASEP", areaSeparacaoVO.asString("NOMEAREASEP"));
                    } catch (FinderException ignored) {
                    }
                }

                // Executa o Native ItemTarefa
                try {
                    // Runs with the NUTAREFA bound above. Only the first result row is used, so if
                    // a task has several items, the destination comes from whichever row the
                    // database returns first.
                    rsetItemTarefa = queItemTarefa.executeQuery();

                    if(rsetItemTarefa.next()) {
                        vo.setProperty("CODENDDESTINO", rsetItemTarefa.getBigDecimal("CODENDDESTINO").toString());
                        vo.setProperty("ENDDESTINO", rsetItemTarefa.getString("ENDDESTINO"));
                        vo.setProperty("DESCRDESTINO", rsetItemTarefa.getString("DESCRDESTINO"));
                    }

                } finally {
                    JdbcUtils.closeResultSet(rsetItemTarefa);
                }

                // Executa o Native Multiplas notas
                queMultiplasNotas.setNamedParameter("NUSEPARACAO", vo.asBigDecimal("NUSEPARACAO"));
                ResultSet rsetMultiplasNotas = null;
                try {
                    // A COUNT query always returns one row. TEM_MULTI_NOTA is S when more than one
                    // note is linked: two notes give S, while one or zero give N.
                    rsetMultiplasNotas = queMultiplasNotas.executeQuery();
                    if(rsetMultiplasNotas.next()) {
                        vo.setProperty("TEM_MULTI_NOTA", rsetMultiplasNotas.getString("TEM_MULTI_NOTA"));
                    }

                } finally {
                    JdbcUtils.closeResultSet(rsetMultiplasNotas);
                }

                // Executa o Native Cancelada
                queCancelada.setNamedParameter("NUSEPARACAO", vo.asBigDecimal("NUSEPARACAO"));
                ResultSet rsetCancelada = null;
                try {
                    rsetCancelada = queCancelada.executeQuery();
                    if(rsetCancelada.next()) {
                        // Maps the query's code to a label: N becomes Não, P becomes Parcial, and
                        // anything else, including S, becomes Sim.
                        if ("N".equals(rsetCancelada.getString("Cancelada"))){
                            vo.setProperty("CANCELADA", "Não");
                        } else {
                            if("P".equals(rsetCancelada.getString("Cancelada"))) {
                                vo.setProperty("CANCELADA", "Parcial");
                            } else {
                                vo.setProperty("CANCELADA", "Sim");
                            }
                        }
                    }

                } finally {
                    JdbcUtils.closeResultSet(rsetCancelada);
                }
            }

        } finally {
            // Runs whether or not enrichment failed, so the JDBC session is released in either
            // case.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the destination address of each item of a task, keeping only addresses whose
     * ENDMOVVERTICAL is N.
     */
    private NativeSql buildQueItemTarefa(JdbcWrapper jdbc) {
        NativeSql queItemTarefa = new NativeSql(jdbc);
        queItemTarefa.appendSql(" SELECT ITT.CODENDDESTINO, ED.DESCREND AS DESCRDESTINO, ED.ENDERECO AS ENDDESTINO ");
        queItemTarefa.appendSql(" FROM TGWITT ITT ");
        queItemTarefa.appendSql(" INNER JOIN TGWEND ED ON  ITT.CODENDDESTINO = ED.CODEND ");
        queItemTarefa.appendSql(" AND ED.ENDMOVVERTICAL = 'N' ");
        queItemTarefa.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA ");
        // Keeps the prepared statement so that each row's execution reuses it instead of preparing
        // it again.
        queItemTarefa.setReuseStatements(true);
        return queItemTarefa;
    }

    private NativeSql buildQueMultiplasNotas(JdbcWrapper jdbc) {
        NativeSql queMultiplasNotas = new NativeSql(jdbc);
        queMultiplasNotas.appendSql(" SELECT (CASE WHEN COUNT(1) > 1 THEN 'S' ELSE 'N' END) ");
        queMultiplasNotas.appendSql(" AS TEM_MULTI_NOTA FROM TGWSXN SXN ");
        queMultiplasNotas.appendSql(" WHERE SXN.NUSEPARACAO = :NUSEPARACAO ");
        queMultiplasNotas.setReuseStatements(true);
        return queMultiplasNotas;
    }

    private NativeSql buildQueCancelada(JdbcWrapper jdbc) {
        NativeSql queCancelada = new NativeSql(jdbc);
        // Gives N when no linked note has STATUSNOTA C. Otherwise it gives P when at least one
        // linked note has STATUSNOTA N, and S when none does. For example, notes with C and N give
        // P, and notes with only C give S.
        queCancelada.appendSql(" SELECT CASE WHEN NOT EXISTS (SELECT NUNOTA ");
        queCancelada.appendSql(" FROM TGWSXN WHERE NUSEPARACAO = SEP.NUSEPARACAO ");

        queCancelada.appendSql(" AND STATUSNOTA = 'C') THEN 'N' ");
        queCancelada.appendSql(" ELSE CASE WHEN EXISTS (SELECT NUNOTA FROM TGWSXN ");
        queCancelada.appendSql(" WHERE NUSEPARACAO = SEP.NUSEPARACAO AND STATUSNOTA = 'N') ");
        queCancelada.appendSql(" THEN 'P' ELSE 'S' END END AS Cancelada ");

        queCancelada.appendSql(" FROM TGWSEP SEP ");
        // Returns one row for an existing separation and none for a missing one, in which case
        // CANCELADA is left unset.
        queCancelada.appendSql(" WHERE NUSEPARACAO = :NUSEPARACAO ");
        queCancelada.setReuseStatements(true);
        return queCancelada;
    }
}
