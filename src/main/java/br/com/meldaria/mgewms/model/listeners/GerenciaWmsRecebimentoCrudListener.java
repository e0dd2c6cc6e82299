/*
 * Applies the same user visibility filter to receipts, this time through the receipt-to-note link
 * table TGWRXN. After the query it adds the company name, conference data, task situation and a
 * situation description to each row. afterResult uses primary-key lookups through the DWF facade
 * instead of native SQL. Each lookup runs only when its key is present, and a FinderException is
 * caught so that a missing related record leaves its properties unset.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

public class GerenciaWmsRecebimentoCrudListener extends DatasetCRUDListenerAdapter {

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();

        // With no logged user, or user id 0, no filter is added.
        if (codUsuarioLogado == null || codUsuarioLogado.intValue() == 0) {
            return;
        }

        // A scratch finder collects the rule clause and its values; "CAB" matches the TGFCAB alias
        // used in the subquery.
        FinderWrapper f = new FinderWrapper("CabecalhoNota", "");
        CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", f, codUsuarioLogado, "CAB");

        if (StringUtils.getEmptyAsNull(f.getWhere()) != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(finder.getWhere());

            if (buf.length() > 0)
                buf.append(" AND ");

            buf.append(" EXISTS(");
            buf.append("    SELECT 1 FROM TGFCAB CAB");
            // A receipt can be linked to several notes through TGWRXN. The EXISTS keeps the
            // receipt when at least one linked note passes the rules.
            buf.append("    INNER JOIN TGWRXN RXN ON(RXN.NUNOTA = CAB.NUNOTA)");
            buf.append("    WHERE ");
            buf.append("    RXN.NURECEBIMENTO = TGWREC.NURECEBIMENTO");
            buf.append("    AND (").append(f.getWhere()).append(")");
            buf.append(" )");

            finder.setWhere(buf.toString());
            // Rule values are appended after the finder's existing values, in the same order their
            // placeholders appear in the combined clause.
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

    @SuppressWarnings("rawtypes")
    @Override
    public void afterResult(Collection result) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session stays open for the whole loop and is closed in the finally block
            // together with the JAPE session.
            jdbc.openSession();

            for (DynamicVO vo : (Collection<DynamicVO>) result) {
                vo.setAceptTransientProperties(true);

                // The company name is fetched only when the row carries a note header that has a
                // CODEMP.
                if (vo.asDymamicVO("CabecalhoNota") != null
                        && vo.asDymamicVO("CabecalhoNota").asBigDecimal("CODEMP") != null) {
                    try {
                        // If no company matches, the caught FinderException leaves RAZAOSOCIAL
                        // unset.
                        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
                                new Object[]{vo.asDymamicVO("CabecalhoNota").asBigDecimal("CODEMP")});
                        vo.setProperty("RAZAOSOCIAL", empresaVO.asString("RAZAOSOCIAL"));
                    } catch (FinderException e) {
                    }
                }

                if (vo.asBigDecimal("NUCONFERENCIA") != null) {
                    try {
                        DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
                                new Object[]{vo.asBigDecimal("NUCONFERENCIA")});
                        // The user's name comes through the conference's Usuario relation. The
                        // number and user code are stored as strings.
                        vo.setProperty("NOMEUSUCONF", conferenciaVO.asDymamicVO("Usuario").asString("NOMEUSU"));
                        vo.setProperty("NUCONFERENCIA", conferenciaVO.asBigDecimal("NUCONFERENCIA").toString());
                        vo.setProperty("CODUSUCONF", conferenciaVO.asBigDecimal("CODUSU").toString());
                        vo.setProperty("SITCONF", conferenciaVO.asString("SITUACAO"));
                    } catch (FinderException e) {
                    }
                }

                // SITTAREFA is set only when the row has a NUTAREFA and the task exists.
                if (vo.asBigDecimal("NUTAREFA") != null) {
                    try {
                        DynamicVO tarefaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Tarefa",
                                new Object[]{vo.asBigDecimal("NUTAREFA")});
                        vo.setProperty("SITTAREFA", tarefaVO.asString("SITUACAO"));
                    } catch (FinderException e) {
                    }
                }


                vo.setProperty("DESCRSITUACAO", WmsHelper.getSituacaoRecebimentoWMS(vo.asBigDecimal("NURECEBIMENTO")));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }


}
