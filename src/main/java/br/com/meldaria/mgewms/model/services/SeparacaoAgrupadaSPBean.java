/*
 * Builds the grouped separations for one request: it collects each NUSEPARACAO under separacoes
 * and asks SeparacaoAgrupadaHelper for their area metadata. Only when that metadata is not empty
 * does it load the separations, set SITUACAO C on every item of their tasks, let agrupar merge
 * them and write one separacao element per result. All of this runs inside one JapeSession and one
 * JDBC session, opened at the start and closed in finally. Any exception goes to SPBeanUtils
 * together with the session context, so setSessionContext must have run before the service is
 * called.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.AreaSep;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.Separacao;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean behind the grouped separation. It reads the separations from the request, groups
 * them through SeparacaoAgrupadaHelper the way the per-order rule does, and answers each grouped
 * separation with its children.
 */
public class SeparacaoAgrupadaSPBean implements SessionBean {
    /**
     * Set by the container through setSessionContext and used here only when handing a failure
     * over for rollback.
     */
    private SessionContext context;

    /**
     * Request: separacoes with one separacao child per NUSEPARACAO. Response: separacoesAgrupadas
     * with one separacao per result, each listing the separations merged into it.
     */
    public void gerarSeparacaoAgrupada(ServiceContext ctx) throws MGEModelException {
        // Both handles are declared before the try so that finally can close whatever was opened
        // before a failure.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The helper is built with this wrapper, so its session is opened before the helper
            // exists.
            jdbc.openSession();

            Element separacoesElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "separacoes");
            Collection<BigDecimal> nuSeparacoes = new ArrayList<BigDecimal>();
            // The list keeps the children in document order; a separacoes element with no
            // separacao children gives an empty list.
            for (Object sepElem : separacoesElem.getChildren("separacao")) {
                nuSeparacoes.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) sepElem, "NUSEPARACAO"));
            }

            Element agrupadasElem = new Element("separacoesAgrupadas");
            SeparacaoAgrupadaHelper sepAgrupadaHelper = new SeparacaoAgrupadaHelper(dwfEntityFacade, jdbc);
            Map<BigDecimal, AreaSep> metaAreasSep = sepAgrupadaHelper.buildMetaArea(nuSeparacoes);

            // With no area metadata nothing is closed or grouped, and the response still carries
            // an empty separacoesAgrupadas element.
            if (metaAreasSep.size() > 0) {
                Map<String, Collection<Separacao>> separacoes = sepAgrupadaHelper.buildSeparacoes(nuSeparacoes);
                // As SeparacaoPorPedido does, the task items of the separations to group are closed;
                // agrupar reopens those of the separations it leaves ungrouped.
                for (Collection<Separacao> separacoesOC : separacoes.values()) {
                    for (Separacao separacao : separacoesOC) {
                        // The subquery maps this separation to its task, so the finder loads every
                        // item of that task.
                        Collection<PersistentLocalEntity> itensTarefaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = (SELECT SEP.NUTAREFA FROM TGWSEP SEP WHERE SEP.NUSEPARACAO = ? )", new Object[] { separacao.getNuSeparacao() }));
                        for (PersistentLocalEntity itemTarefaEntity : itensTarefaEntity) {
                            DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();
                            itemTarefaVO.setProperty("SITUACAO", "C");
                            itemTarefaEntity.setValueObject((EntityVO) itemTarefaVO);
                        }
                    }
                }
                // Each separation agrupar returns, merged or left as it was, becomes exactly one
                // separacao element.
                for (Separacao separacao : sepAgrupadaHelper.agrupar(separacoes, metaAreasSep)) {
                    Element sepElem = new Element("separacao");
                    BigDecimal nuSeparacao = separacao.getNuSeparacao();
                    // Separations left as they were have no children. A grouped one keeps number 0 in
                    // the helper; its row's number is read back from a child's NUSEPMAE.
                    if (separacao.getSeparacoesFilhas() != null) {
                        for (Separacao filha : separacao.getSeparacoesFilhas()) {
                            // Each pass overwrites nuSeparacao, so the number written at the end
                            // comes from the last child's row.
                            nuSeparacao = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", filha.getNuSeparacao())).asBigDecimal("NUSEPMAE");
                            Element filhaElem = new Element("filha");
                            XMLUtils.setAttibuteValue(filhaElem, "NUSEPARACAO", String.valueOf(filha.getNuSeparacao()));
                            sepElem.addContent(filhaElem);
                        }
                    }
                    // For a separation without children this is its own number: separation 15 with
                    // no children is answered as NUSEPARACAO 15.
                    XMLUtils.setAttibuteValue(sepElem, "NUSEPARACAO", String.valueOf(nuSeparacao));
                    agrupadasElem.addContent(sepElem);
                }
            }

            ctx.getBodyElement().addContent(agrupadasElem);
        } catch (Exception e) {
            // The exception is thrown before agrupadasElem is added, so a failed request returns
            // no partial list.
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            // The JDBC session is closed before the JapeSession, in the reverse of the order in
            // which they were opened.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The bean keeps no state to restore or release, so these lifecycle callbacks do nothing.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
