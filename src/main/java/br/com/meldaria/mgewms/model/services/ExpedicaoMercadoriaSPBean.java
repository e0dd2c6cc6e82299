package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.builders.ExtratoProdutoBuilder;
import br.com.meldaria.mgewms.model.builders.ExtratoTarefaBuilder;
import br.com.meldaria.mgewms.model.builders.OndaSeparacaoBuilder;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Pair;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean behind the shipping screens: divergences of the shipping conference, cancelling and
 * reversing separations, the separation wave, order cuts, docks and separation labels. Each
 * method opens its own JapeSession and JDBC session, closed in finally, reads its request from
 * the body, calls ExpedicaoMercadoriaHelper (or the wave builders), and writes the helper's answer,
 * or a plain attribute, to the response body. Methods that write roll the call back on error.
 */
public class ExpedicaoMercadoriaSPBean implements SessionBean {

    /**
     * Set by the container. SPBeanUtils.throwExceptionRollingBack marks it rollback-only.
     */
    private SessionContext context;

    /**
     * Products of a shipping conference that differ from their notes, for the recount pop-up.
     * Request: {@code <parametros nuSeparacao nuConferencia/>}. Response: the helper's
     * {@code <produtosDivergencia><produto><CODACAO/>..<DESCRERRO/></produto>..}.
     */
    public void buscaProdutoDivergencia(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuSeparacao = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "nuSeparacao");
            BigDecimal nuConferencia = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuConferencia");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            ctx.getBodyElement().addContent(helper.buscaProdutosDivergencia(nuSeparacao, nuConferencia));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Applies the treatment chosen for each divergent product: recount or cut. Request:
     * {@code <parametros nuSeparacao nuConferencia><recontagem><itemRecontar CODPROD CONTROLE/>..
     * </recontagem><corte><itemCorte CODPROD CONTROLE QTDNEG QTDCONFERIDA/>..</corte></parametros>};
     * either list may be absent. Response: {@code concluido="true"}.
     */
    public void confirmarTratativa(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuSeparacao = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "nuSeparacao");
            BigDecimal nuConferencia = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuConferencia");
            List<Element> listRecontar = children(parametrosElem, "recontagem", "itemRecontar");
            List<Element> listCorte = children(parametrosElem, "corte", "itemCorte");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            boolean possuiRecontagem = !listRecontar.isEmpty();
            if (possuiRecontagem) {
                helper.enviaParaRecontagem(nuSeparacao, nuConferencia, listRecontar);
            }
            // With a recount pending, the cut leaves STATUSCONF at "awaiting recount".
            if (!listCorte.isEmpty()) {
                helper.cortaDivergencia(nuSeparacao, listCorte, possuiRecontagem);
            }

            ctx.getBodyElement().setAttribute("concluido", "true");
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Cancels one separation. Request: {@code <params NUSEPARACAO/>}; without it the helper
     * answers "Separação não informada para cancelamento". Response: {@code cancelada="true"}.
     */
    public void cancelaSeparacao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuSeparacao = XMLUtils.getAttributeAsBigDecimal(paramsElem, "NUSEPARACAO");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            helper.cancelarSeparacoes(nuSeparacao, null, null);

            ctx.getBodyElement().setAttribute("cancelada", "true");
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Cancels every open separation of an order of loading. Request:
     * {@code <params ORDEMCARGA CODEMP/>} (both required; CODEMP is the OC's company). Response:
     * {@code cancelada="true"}.
     */
    public void cancelaSeparacoesOC(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "ORDEMCARGA");
            BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "CODEMP");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            helper.cancelarSeparacoes(null, ordemCarga, codEmp);

            ctx.getBodyElement().setAttribute("cancelada", "true");
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Cancels the separations a note belongs to (its TGWSXN rows). Request: {@code <params NUNOTA/>}.
     * Response: {@code cancelada="true"}.
     */
    public void cancelaSeparacaoPorNuNota(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "NUNOTA");

            // Read up front: cancelling a separation removes its TGWSXN rows.
            Collection<DynamicVO> notasSeparacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("NotaSeparacao", "this.NUNOTA = ?", new Object[] { nuNota }));

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            for (DynamicVO notaSeparacaoVO : notasSeparacaoVO) {
                helper.cancelarSeparacoes(notaSeparacaoVO.asBigDecimal("NUSEPARACAO"), null, null);
            }

            ctx.getBodyElement().setAttribute("cancelada", "true");
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Frees an exit dock by the rule the helper applies after a cancelled separation: no stock on
     * the dock's address, no other live receipt or separation on it, and no other order of loading
     * holding it. Request: {@code <params CODDOCA [CODEMPOC ORDEMCARGA]/>} (the OC the dock served,
     * if any). Response: {@code docaLiberada="true|false"}.
     */
    public void liberarDoca(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codDoca = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "CODDOCA");
            BigDecimal codEmpOC = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "CODEMPOC");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "ORDEMCARGA");

            DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
            WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

            boolean docaLiberada = false;
            if (!WmsHelper.existeEstoqueEndereco(docaVO.asBigDecimal("CODEND"))
                    && !wmsHelper.docaReUtilizada(codDoca, BigDecimal.ZERO, BigDecimal.ZERO)
                    && !wmsHelper.docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
                wmsHelper.setaDocaLiberada(codDoca);
                docaLiberada = true;
            }

            ctx.getBodyElement().setAttribute("docaLiberada", String.valueOf(docaLiberada));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Sends notes to the WMS: validates them, takes the exit docks, builds the product and task
     * statements and creates the wave with its separations. Request: {@code <parametros
     * [separacaoPorOC="S" ORDEMCARGA CODEMP] [dataExpedicao]><notas><nota>NUNOTA</nota>..</notas>
     * [<docas><doca CODDOCA NUNOTA|ORDEMCARGA CODEMPOC/>..</docas>] [<produtosCorte>..]}. When the
     * helper needs the user (docks to choose, cuts, notes set aside, OC to close) it posts the
     * client event and cancels the call. Response: {@code CODONDA="n"}.
     */
    public void gerarOndaSeparacao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            // setProperties first: validarOndaSeparacao reads separacaoPorOC, and
            // validarDocasSaida reads the wave type and the docks it leaves in the helper.
            helper.setProperties(parametrosElem);
            Map<Pair, Collection<BigDecimal>> notasPorOC = helper.validarOndaSeparacao(parametrosElem);
            // No note found leaves the wave type unset; stop before validarDocasSaida reads it.
            if (notasPorOC.isEmpty()) {
                throw new Exception("Nenhuma nota encontrada para a onda de separação.");
            }
            helper.validarDocasSaida(notasPorOC);

            Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
            for (Collection<BigDecimal> notasOC : notasPorOC.values()) {
                notas.addAll(notasOC);
            }

            ExtratoProdutos extratoProdutos = new ExtratoProdutoBuilder(helper, dwfEntityFacade, jdbc).build(notas);
            ExtratoTarefas extratoTarefas = new ExtratoTarefaBuilder(helper, dwfEntityFacade, jdbc).build(extratoProdutos);
            new OndaSeparacaoBuilder(helper, dwfEntityFacade, jdbc).build(extratoTarefas);

            ctx.getBodyElement().setAttribute("CODONDA", helper.getCODONDA().toString());
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Marks an order of loading as sent to the WMS (ENVIOWMS 'S'), the answer to the
     * "expedicao.encerrarOC" client event. Request: {@code <params CODEMPOC ORDEMCARGA/>}.
     * Response: {@code encerrada="true"}.
     */
    public void encerrarOC(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmpOC = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "CODEMPOC");
            BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "ORDEMCARGA");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            helper.setOrdemCargaEnviada(codEmpOC, ordemCarga);

            ctx.getBodyElement().setAttribute("encerrada", "true");
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Confirms the order cuts chosen in the "expedicao.cortePedidos" pop-up. Request:
     * {@code <pedidos><pedido NUNOTA SEQUENCIA QTDNECESSARIA QTDCORTE [CODMOTCORTE BACKORDER
     * RETIRAROC]/>..</pedidos>}. Response: {@code realizouCorte="true|false"}.
     */
    public void corteProdutoSeparacao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element pedidosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");
            List<Element> pedidos = pedidosElem.getChildren("pedido");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            boolean realizouCorte = helper.confirmarCorteProduto(pedidos);

            ctx.getBodyElement().setAttribute("realizouCorte", String.valueOf(realizouCorte));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Reverses the WMS shipment of a note: its separations are undone and a transfer task brings
     * the goods back. Request: {@code <params NUNOTA/>}. Response: {@code estornado="true"}.
     */
    public void estornarExpedicaoWMS(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "NUNOTA");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            helper.validarEstornoExpedicaoWMS(nuNota);
            helper.estornoExpedicaoWMS(nuNota);

            ctx.getBodyElement().setAttribute("estornado", "true");
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Prints the separation labels of a separation (of its daughters when it is a grouped one).
     * Request: {@code <params NUSEPARACAO [POSESTEIRASEP]><area CODAREASEP/>..</params>}.
     * Response: {@code <quantidade quantidadeEtiquetas="n"/>}, the copies printed.
     */
    public void impressaoEtiquetaSeparacao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuSeparacao = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "NUSEPARACAO");
            String posEsteira = XMLUtils.getAttributeAsString(paramsElem, "POSESTEIRASEP");
            Collection<BigDecimal> areasSeparacao = XMLUtils.getChildrenContentAsBigDecimalCollection(paramsElem, "area", "CODAREASEP");

            ExpedicaoMercadoriaHelper helper = new ExpedicaoMercadoriaHelper(dwfEntityFacade, jdbc);
            int qtdEtiquetas = helper.imprimirEtiquetaSeparacao(nuSeparacao, areasSeparacao, posEsteira);

            Element quantidadeElement = new Element("quantidade");
            quantidadeElement.setAttribute("quantidadeEtiquetas", String.valueOf(qtdEtiquetas));
            ctx.getBodyElement().addContent(quantidadeElement);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The children named childName of the element listName under parent; empty when the list
     * element is absent.
     */
    @SuppressWarnings("unchecked")
    private static List<Element> children(Element parent, String listName, String childName) {
        Element listElem = XMLUtils.getChild(parent, listName);
        return listElem == null ? Collections.<Element>emptyList() : listElem.getChildren(childName);
    }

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
