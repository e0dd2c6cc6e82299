/*
 * Serves the goods-receiving workflow as a session bean: each public operation reads an XML
 * request body from the ServiceContext, opens a JapeSession and usually a JDBC session, hands the
 * work to RecebimentoHelper or MgeWmsSPBean, then writes attributes or "entity" elements onto the
 * response body. Everything opened is closed in finally blocks. Most operations send failures
 * through throwsMGEExceptionRollingBack, which marks the container transaction rollback-only
 * through the SessionContext kept by setSessionContext before rethrowing. buscaDetalheItemNota,
 * buscaInformacoesDivergencia, confirmarNota and verificaUMA call MGEModelException.throwMe
 * directly instead. Several operations also register a WmsHelper.CacheCenter holding the JDBC
 * wrapper and set JapeSessionContext flags that are removed before returning.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgewms.model.helpper.ProcessadorRecebimentoParcial;
import br.com.meldaria.mgewms.model.helpper.RecebimentoHelper;
import br.com.meldaria.mgewms.model.helpper.SituacaoRecebimentoEnum;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Each public method with a ServiceContext parameter is one service operation; the four
 * SessionBean callbacks at the end only store the context or do nothing.
 */
public class RecebimentoSPBean implements SessionBean {

    /**
     * Filled by the container through setSessionContext; throwsMGEExceptionRollingBack calls
     * setRollbackOnly on it, so it must be set before any operation fails.
     */
    private SessionContext context;

    /**
     * Appends the invoice-item element that RecebimentoHelper builds for one receiving; the number
     * is parsed with the BigDecimal constructor, so a missing attribute raises
     * NullPointerException and a non-numeric one NumberFormatException, both rethrown as
     * MGEModelException without marking rollback.
     */
    public void buscaDetalheItemNota(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            // The Jape session is opened before the JDBC session, and the finally block closes
            // them in the reverse order.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuRecebimento = new BigDecimal(parametrosElem.getAttributeValue("nuRecebimento"));
            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            Element itemNotaRecebimento = recebimentoHelper.buscaItemNotaRecebimento(nuRecebimento);
            ctx.getBodyElement().addContent(itemNotaRecebimento);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Read-only lookup of products whose counted quantity diverges for a receiving and its blind
     * conference; both numbers are read with getAttributeAsBigDecimal and handed unchanged to the
     * helper.
     */
    public void buscaInformacoesDivergencia(final ServiceContext ctx) throws MGEModelException {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuRecebimento = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuRecebimento");
            BigDecimal nuConferencia = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuConferencia");
            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            Element produtosComDivergenciaElement = recebimentoHelper.buscaProdutosComDivergencia(nuRecebimento, nuConferencia);
            ctx.getBodyElement().addContent(produtosComDivergenciaElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Releases every dock listed under "parametros" in one request; a refusal on any dock throws,
     * stops the loop and marks the transaction rollback-only, so the response attribute is only
     * set when all docks pass.
     */
    public void liberarDoca(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            // Every child of "parametros" is treated as a dock, whatever its tag name; only its
            // codDoca attribute is read.
            Collection<Element> docasElement = parametrosElem.getChildren();

            // The configured "undefined dock" code can never be released; the comparison uses
            // intValue, so a codDoca of 12.7 truncates to 12 and is refused when the parameter is
            // 12.
            int docaIndefinida = MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida");
            for (Element doca : docasElement) {
                BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "codDoca");

                if (codDoca.intValue() == docaIndefinida) {
                    throw new Exception(I18nServerSideBundle.getString("alertDocaNaoPodeSerLiberadaMultiplasOC",
                                                                       RecebimentoSPBean.class));
                }

                // CODEND is the storage address tied to the dock and drives every stock and task
                // check below; TIPDOCA selects which checks run.
                DynamicVO docaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
                BigDecimal codEndDoca = docaVO.asBigDecimal("CODEND");
                String tipoDoca = docaVO.asString("TIPDOCA");

                // For types A and P the dock is validated and then all pallet stock and address
                // stock rows on its address are deleted, pallet rows first, so any stock left
                // there is discarded rather than blocking the release.
                if ("A".equals(tipoDoca) || "P".equals(tipoDoca)) {
                    recebimentoHelper.validaSituacaoDoca(codDoca, codEndDoca);
                    JapeWrapper estoqueEnderecoWrapper = JapeFactory.dao("EstoqueEndereco");
                    JapeWrapper estoquePaleteWrapper = JapeFactory.dao("EstoquePalete");
                    estoquePaleteWrapper.deleteByCriteria("this.CODEND = ? ", new Object[] { codEndDoca });
                    estoqueEnderecoWrapper.deleteByCriteria("this.CODEND = ? ", new Object[] { codEndDoca });
                } else if ("E".equals(tipoDoca)) {
                    recebimentoHelper.validaSituacaoDoca(codDoca, codEndDoca);
                    if (recebimentoHelper.existeEstoqueNoEndereco(codEndDoca)) {
                        throw new Exception(I18nServerSideBundle.getString("alertDocaNaoLiberadaProdutosArmazenados",
                                                                           RecebimentoSPBean.class));
                    }
                }

                // Applies to every dock type: an open task on the dock address refuses the release
                // even after A or P stock was just deleted.
                if (recebimentoHelper.existeTarefaEmAberto(codEndDoca)) {
                    throw new Exception(I18nServerSideBundle.getString("alertDocaNaoLiberadaExistemTarefasPendentes",
                                                                       RecebimentoSPBean.class));
                }

                // Reached only after all checks for this dock have passed.
                recebimentoHelper.liberarDoca(codDoca);
            }

            ctx.getBodyElement().setAttribute("docaLiberada", "true");
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    // cancelar recebimento
    public void cancelarRecebimento(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            // Each child element is one receiving to cancel; a child without nuRecebimento passes
            // zero to the helper, because getAttributeAsBigDecimalOrZero replaces the absent
            // value.
            Collection<Element> recebimentosElement = parametrosElem.getChildren();
            RecebimentoHelper helper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            for (Element recebimento : recebimentosElement) {
                helper.cancelarRecebimento(XMLUtils.getAttributeAsBigDecimalOrZero(recebimento, "nuRecebimento"));
            }

            ctx.getBodyElement().setAttribute("cancelado", "true");

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Resolves a blind-conference divergence in one of two ways: when items are listed for recount
     * they are sent back to counting and nothing else happens; otherwise returns are registered,
     * accepted divergences are applied, the receiving is finalized and its conference processed.
     */
    public void tratarDivergencia(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        AuthenticationInfo auth = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // The cache center is bound to this facade and JDBC wrapper for the duration of the
            // call; the finally block resets and unregisters it so the next request starts empty.
            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuRecebimento = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuRecebimento");
            BigDecimal nuConferencia = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuConferencia");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "codEmp");
            BigDecimal codEndDoca = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "codEndOrig");
            // Flag visible to code running inside this Jape session while returns and receiving
            // are processed; removed in the finally block whether the call succeeds or fails.
            JapeSessionContext.putProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.TRUE);
            
            RecebimentoHelper helper = new RecebimentoHelper(dwfEntityFacade, jdbc);

            Element recontagemElement = XMLUtils.getChild(parametrosElem, "recontagem");
            List<Element> listaRecontagem = recontagemElement.getChildren("itemRecontar");

            boolean existeProdutoPesoVariavel = false;
            int qtdDevolucaoRegistrada = 0;
            String msgRetorno = "";
            boolean utilizaExplosaoLote = WmsHelper.utilizaExplosaoLote(codEmp, dwfEntityFacade);
            
            // A non-empty recount list takes precedence: the "devolucao" and "aceita" sections are
            // then ignored, msgRetorno stays empty and the conference processing further down is
            // skipped.
            if(!listaRecontagem.isEmpty()) {
                helper.enviarParaRecontagem(nuRecebimento, nuConferencia, codEmp, codEndDoca, listaRecontagem);                
            } else {
                // When the blind conference has a counting user, that user becomes the current
                // authentication, so later helper work and getCurrent().getUserID() run as the
                // counter; auth is kept so the finally block unregisters only an identity this
                // method installed.
                DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", nuConferencia);
                BigDecimal codUsu = conferenciaVO.asBigDecimal("CODUSU");
                if(codUsu != null) {
                    DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
                    auth = new AuthenticationInfo(usuarioVO.asString("NOMEUSU"), codUsu, usuarioVO.asBigDecimal("CODGRUPO"), 0);
                    auth.makeCurrent();
                }
                
                Element devolucaoElem = XMLUtils.getChild(parametrosElem, "devolucao");
                List<Element> listaDevolucao = devolucaoElem.getChildren("itemDevolucao");
                if(!listaDevolucao.isEmpty()) {
                    // The number of returns registered is passed to efetivaRecebimento; it stays 0
                    // when the "devolucao" list is empty.
                    qtdDevolucaoRegistrada = helper.registraDevolucao(nuConferencia, nuRecebimento, utilizaExplosaoLote, listaDevolucao);
                    
                    // Variable-weight products are only checked when returns were registered, so
                    // the response flag is false whenever no return was sent.
                    if(helper.existeProdutoPesoVariavel(nuRecebimento) == true) {
                        existeProdutoPesoVariavel = true;
                    }
                }
                
                Element aceitaElem = XMLUtils.getChild(parametrosElem, "aceita");
                List<Element> listaAceitaDivergencia = aceitaElem.getChildren("itemAceita");
                Map<BigDecimal, BigDecimal> mapProdutoNota = new HashMap<BigDecimal, BigDecimal>();
                if(!listaAceitaDivergencia.isEmpty()) {
                    // Each accepted item contributes its CODPROD and the NUNOTA of the first
                    // "notaPedido" inside its required "notasPedidos" child.
                    for (Element itemAceita : listaAceitaDivergencia) {
                        Element notasPedidos = XMLUtils.getRequiredChild(itemAceita, "notasPedidos");
                        BigDecimal codprod = XMLUtils.getAttributeAsBigDecimal(itemAceita, "CODPROD");
                        BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(XMLUtils.getChild(notasPedidos, "notaPedido"), "NUNOTA");
                        boolean explodiuLote = false;
                        // With lot explosion enabled the helper may explode the lot for this
                        // product; the conference item difference is updated only when no
                        // explosion happened, so the two paths never both adjust the same item.
                        if (utilizaExplosaoLote) {
                            explodiuLote = RecebimentoHelper.processaExplosaoLoteRecebimento(nuConferencia, nuRecebimento, AuthenticationInfo.getCurrent().getUserID(), codprod, jdbc, dwfEntityFacade);
                        }
                        if (!explodiuLote) {
                            helper.atualizaDiferencaItemConferencia(nuConferencia, true, itemAceita);
                        }
                        // Keyed by product, so duplicate CODPRODs keep the last note: items for
                        // product 10 with notes 500 and then 501 leave the map as 10 -> 501.
                        mapProdutoNota.put(codprod, nuNota);
                    }
                }
                
                // Finalizes the receiving with the accepted product-to-note map, the registered
                // return count and the lot-explosion setting; the returned text becomes the
                // optional response message.
                msgRetorno = helper.efetivaRecebimento(nuRecebimento, mapProdutoNota, qtdDevolucaoRegistrada, utilizaExplosaoLote); 
            }
            
            // Same condition as the non-recount branch, so the single receiving is run through
            // processaConferencia only after efetivaRecebimento has completed.
            if(listaRecontagem.isEmpty()) {
                List<BigDecimal> recebimentos = new ArrayList<BigDecimal>();
                recebimentos.add(nuRecebimento);
                helper.processaConferencia(recebimentos, false);                
            }

            ctx.getBodyElement().setAttribute("concluido", "true");
            ctx.getBodyElement().setAttribute("existeProdutoPesoVariavel", existeProdutoPesoVariavel ? "true" : "false");
            // getEmptyAsNull turns an empty message into null, so mensagem_retorno is only added
            // when the helper returned text.
            if(StringUtils.getEmptyAsNull(msgRetorno) != null) {            
                ctx.getBodyElement().setAttribute("mensagem_retorno", msgRetorno);                
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            // Restores the caller's identity only when this method made the counting user current;
            // when CODUSU was null the existing authentication is left alone.
            if(auth != null) {
                AuthenticationInfo.unregistry();
            }
            JapeSessionContext.removeProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento");
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            WmsHelper.CacheCenter.reset();
            WmsHelper.CacheCenter.unregistry();
        }
    }

    /**
     * Returns the whole receiving in one helper call, with the same cache and return-flag setup as
     * tratarDivergencia but without switching the current user.
     */
    public void devolverTudo(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
            JapeSessionContext.putProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.TRUE);
            
            Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuRecebimento = XMLUtils.getAttributeAsBigDecimal(parametrosElem, "nuRecebimento");

            RecebimentoHelper helper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            String msgRetorno = helper.devolverTudo(nuRecebimento);
            
            ctx.getBodyElement().setAttribute("concluido", "true");
            if(StringUtils.getEmptyAsNull(msgRetorno) != null) {            
                ctx.getBodyElement().setAttribute("mensagem_retorno", msgRetorno);                
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSessionContext.removeProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento");
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            WmsHelper.CacheCenter.reset();
            WmsHelper.CacheCenter.unregistry();
        }
    }

    // confirmar notas
    public void confirmarNota(final ServiceContext ctx) throws MGEModelException {
        // Runs two transactions on one session handle: the first confirms the receiving's notes
        // through MgeWmsSPBean.processaRecebimento and cancels itself on error, the second records
        // STATUSCONF and SITUACAO from the flags the first one left.
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Flag kept in the Jape session for the whole method, covering both transaction
            // blocks; removed in the outer finally.
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
            Element parametroElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
            final BigDecimal nuRecebimento = XMLUtils.getAttributeAsBigDecimal(parametroElement, "nuRecebimento");
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // FinalWrapper holders let the anonymous transaction blocks write results that the
            // second block and this method read afterwards, since captured locals must be final.
            final FinalWrapper<Boolean> conferenciaOK = new FinalWrapper<Boolean>();
            conferenciaOK.setWrapperReference(true);
            final FinalWrapper<Boolean> erroConfirmacaoNota = new FinalWrapper<Boolean>();
            // Starts as an error and is cleared only once the first block has opened its
            // connection and cache, so a failure before that point still reads as a confirmation
            // error.
            erroConfirmacaoNota.setWrapperReference(true);
            final FinalWrapper<String> msgErro = new FinalWrapper<String>();
            msgErro.setWrapperReference("");

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
                        WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

                        erroConfirmacaoNota.setWrapperReference(false);
                        // Loads the receiving by primary key and wraps it as RecebimentoVO, which
                        // provides the note header and is passed to MgeWmsSPBean.
                        RecebimentoVO recVO = (RecebimentoVO) ((DynamicVO) dwfEntityFacade
                                .findEntityByPrimaryKeyAsVO("Recebimento", new Object[] { nuRecebimento }))
                                .wrapInterface(RecebimentoVO.class);
                        // The counting user of the receiving's blind conference is looked up and
                        // passed, possibly null, to processaRecebimento below.
                        DynamicVO conferenciaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", recVO.asBigDecimal("NUCONFERENCIA"));
                        BigDecimal codUsu = conferenciaVO.asBigDecimal("CODUSU");
                        if(codUsu != null) {
                            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
                            new AuthenticationInfo(usuarioVO.asString("NOMEUSU"), codUsu, usuarioVO.asBigDecimal("CODGRUPO"), 0);
                        } else {
                            AuthenticationInfo.getCurrent();
                        }

                        DynamicVO cabVO = (DynamicVO) recVO.getCabecalhoNota();
                        // Lot explosion is decided by the company on the note header and exposed
                        // as a session property while processaRecebimento runs.
                        JapeSessionContext.putProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", WmsHelper.utilizaExplosaoLote(cabVO.asBigDecimal("CODEMP"), dwfEntityFacade));

                        MgeWmsSPBean bean = new MgeWmsSPBean();
                        // Gathers the notes, conference number, conference items and stock per
                        // product, then processes the receiving, letting it update conferenciaOK,
                        // erroConfirmacaoNota and msgErro.
                        MgeWmsSPBean.DadosProcessarRecebimento dados = bean.getDadosProcessarRecebimento(recVO, codUsu, dwfEntityFacade, true);
                        bean.processaRecebimento(recVO, dados.notasRecebimento, dados.nuConferencia, dados.itensConfVOPorCodProd,
                                                 dados.dadosEstoquePorCodProd, codUsu,
                                                 conferenciaOK, erroConfirmacaoNota, false, jdbc, dwfEntityFacade, msgErro);

                        // Cancels the transaction with no cause when the count diverged and
                        // confirming also failed; a diverged count with no confirmation error lets
                        // the block complete normally.
                        if (!conferenciaOK.getWrapperReference() && erroConfirmacaoNota.getWrapperReference()) {
                            throw new JapeSession.CanceledTransactionException();
                        }

                        // A confirmation error on a correct count cancels the transaction with a
                        // cause that carries the collected error text.
                        if (erroConfirmacaoNota.getWrapperReference()) {
                            JapeSession.CanceledTransactionException canceledException =
                                new JapeSession.CanceledTransactionException();
                            canceledException.initCause(new Exception("Problemas na confirmação da nota.\n" +
                                                                      msgErro.getWrapperReference()));
                            throw canceledException;
                        }
                    } finally {
                        // Removes the lot-explosion flag, resets and unregisters the cache and closes
                        // the connection, in that order, whether the block succeeded or cancelled.
                        JapeSessionContext.removeProperty("br.com.meldaria.mgewms.utiliza.explosao.lote");
                        WmsHelper.CacheCenter.reset();
                        WmsHelper.CacheCenter.unregistry();
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();

                        // Reloads the receiving in its own transaction and rewrites its status
                        // from the flags left by the first block.
                        PersistentLocalEntity recEntity =
                            dwfEntityFacade.findEntityByPrimaryKey("Recebimento", new Object[] { nuRecebimento });
                        DynamicVO recVO = (DynamicVO)recEntity.getValueObject();

                        // Status mapping: count OK with no error gives STATUSCONF 0 and leaves
                        // SITUACAO as is; a diverged count gives 1; a correct count with a
                        // confirmation error gives 2; both failure cases set SITUACAO to
                        // CONFERENCIA_DIVERGENCIA.
                        if (conferenciaOK.getWrapperReference() &&
                            !erroConfirmacaoNota.getWrapperReference()) { // Confirmação OK
                            recVO.setProperty("STATUSCONF", BigDecimal.valueOf(0L));
                        } else {
                            if (!conferenciaOK.getWrapperReference()) {
                                recVO.setProperty("STATUSCONF", BigDecimal.valueOf(1L));
                                recVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.CONFERENCIA_DIVERGENCIA.getValue()));
                            } else {
                                recVO.setProperty("STATUSCONF", BigDecimal.valueOf(2L));
                                recVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.CONFERENCIA_DIVERGENCIA.getValue()));
                            }
                        }

                        // notasConfirmadas depends only on the error flag, so a diverged count
                        // without a confirmation error still reports true.
                        ctx.getBodyElement().setAttribute("notasConfirmadas",
                                                          erroConfirmacaoNota.getWrapperReference() ? "false" : "true");
                        // Writes the changed value object back to the entity; until then the
                        // property changes only live on the VO.
                        recEntity.setValueObject((EntityVO)recVO);
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
            JapeSession.close(hnd);
        }
    }

    /**
     * Finds the blind conference number for the receiving at the given dock address and the user
     * decoded from "idusu", and returns it as NUCONFERENCIA on an "entity" element.
     */
    public void buscaRecebimentoDoca(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Element idUsu = XMLUtils.getChild(params, "idusu");

            String endereco = XMLUtils.getContentChildAsString(params, "ENDERECO");
            BigDecimal codUsu = WmsHelper.decodeCODUSU(idUsu);

            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            BigDecimal nuConferencia = recebimentoHelper.buscaRecebimentoDoca(endereco, codUsu);
            Element entidade = new Element("entity");
            XMLUtils.setAttibuteValue(entidade, "NUCONFERENCIA", nuConferencia);
            ctx.getBodyElement().addContent(entidade);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Undoes the link between a blind conference and its receiving when nothing has been counted
     * yet; when counts exist it only reports whether any are still open. A missing NUCONFERENCIA
     * becomes zero, and when no receiving matches the response is left empty.
     */
    public void removeConferencia(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        NativeSql queRegConfAberta = null;
        ResultSet rsRegConfNaoFechado = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuConferencia =
                BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "NUCONFERENCIA"));

            Collection<PersistentLocalEntity> recebimentosEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Recebimento",
                                                                                                                         " this.NUCONFERENCIA = ? ",
                                                                                                                         nuConferencia));
            if (!recebimentosEntity.isEmpty()) {
                // Only the first receiving tied to this conference is considered, even if the
                // finder returns more.
                PersistentLocalEntity recebimentoEntity = recebimentosEntity.iterator().next();
                DynamicVO recVO = (DynamicVO)recebimentoEntity.getValueObject();

                Collection<?> registrosConferencia =
                    dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroConferencia",
                                                                              " this.NURECEBIMENTO = ? ",
                                                                              recVO.asBigDecimal("NURECEBIMENTO")));

                // Caso não tenha registros de conferências
                if (registrosConferencia.isEmpty()) {
                    // The receiving drops its conference reference and goes back to awaiting
                    // conference before the ConferenciaCega row is removed.
                    recVO.setProperty("NUCONFERENCIA", null);
                    recVO.setProperty("SITUACAO",
                                      BigDecimal.valueOf(SituacaoRecebimentoEnum.AGUARDANDO_CONFERENCIA.getValue()));
                    recebimentoEntity.setValueObject((EntityVO)recVO);
                    dwfEntityFacade.removeEntity("ConferenciaCega", new Object[] { nuConferencia });
                } else { // Caso tenha registros de conferências verifica se existe
                    // algum registro aberto

                    if (queRegConfAberta == null) {
                        queRegConfAberta = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        queRegConfAberta.setReuseStatements(true);
                        // Selects open records (FECHADO = 'N') of the receiving; one row is enough
                        // to report an open conference.
                        queRegConfAberta.appendSql(" SELECT 1 FROM TGWRCON RCON WHERE RCON.NURECEBIMENTO = :NURECEBIMENTO AND RCON.FECHADO = 'N' ");
                    }

                    queRegConfAberta.setNamedParameter("NURECEBIMENTO", recVO.asBigDecimal("NURECEBIMENTO"));
                    rsRegConfNaoFechado = queRegConfAberta.executeQuery();

                    // Caso exista um registro aberto, retorna informação
                    if (rsRegConfNaoFechado.next()) {
                        Element entidade = new Element("entity");
                        XMLUtils.setAttibuteValue(entidade, "CONFERENCIA_ABERTA", "S");
                        ctx.getBodyElement().addContent(entidade);
                    }
                }
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            NativeSql.releaseResources(queRegConfAberta);
            JdbcUtils.closeResultSet(rsRegConfNaoFechado);
        }
    }

    /**
     * Records one counted volume of a blind conference; NUCONFERENCIA, CONTROLE and UMA are
     * required, both quantities default to zero, and CODBARRAS may be absent.
     */
    public void insereRegistroConferencia(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Map<String, Object> mapInfoConferencia = new HashMap<String, Object>();

            Element idUsu = XMLUtils.getChild(params, "idusu");
            mapInfoConferencia.put("CODUSU", WmsHelper.decodeCODUSU(idUsu));

            mapInfoConferencia.put("NUCONFERENCIA", XMLUtils.getRequiredContentChildAsBigDecimal(params, "NUCONFERENCIA"));
            mapInfoConferencia.put("QTDCONFERIDA", BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "QTDCONFERIDA")));
            mapInfoConferencia.put("QTDAVARIADA", BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "QTDAVARIADA")));
            mapInfoConferencia.put("CODBARRAS", XMLUtils.getContentChildAsString(params, "CODBARRAS"));
            // CONTROLE is passed through WmsHelper.getControle before being stored in the map.
            mapInfoConferencia.put("CONTROLE", WmsHelper.getControle(XMLUtils.getRequiredContentChildAsString(params, "CONTROLE")));
            mapInfoConferencia.put("UMA", XMLUtils.getRequiredContentChildAsString(params, "UMA"));
            // The helper gets no JDBC wrapper here; only the facade is used for this insert.
            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, null);
            recebimentoHelper.insereRegistroConferencia(mapInfoConferencia);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes the still-open counting records (DHFIM null) of one UMA; zero rows deleted raises
     * the closed-UMA error, which also covers an UMA that has no records at all.
     */
    public void apagarRegistroConferencia(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String uma = XMLUtils.getRequiredContentChildAsString(params, "UMA");

            // Exceção, caso a conferência seja fechada
            int rows = dwfEntityFacade.removeByCriteria(new br.com.meldaria.jape.util.FinderWrapper("RegistroConferencia",
                    " this.UMA = ? AND this.DHFIM IS NULL ", uma));
            if (rows <= 0) {
                throw new Exception("Não é possível remover U.M.A. que já foi fechado!");
            }

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Resolves a barcode to a product and returns its description and whether counting must
     * capture a lot; an unknown barcode raises IllegalStateException.
     */
    public void buscaInfoProduto(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String codBarras = XMLUtils.getRequiredContentChildAsString(params, "CODBARRAS");

            WmsHelper.CodProdCodVolPair produto = WmsHelper.buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
            if (produto == null || produto.getCodProd() == null) {
                throw new IllegalStateException("Não há produto cadastrado para este código de barras '" + codBarras +
                                                "'");
            }

            DynamicVO prodVO =
                (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", produto.getCodProd());

            boolean utilizaLote = false;
            // UTILIZALOTE is S only when the global control parameter is on and the product has
            // TIPCONTESTWMS S and TIPCONTEST L; with the parameter off it is N whatever the
            // product says.
            if (MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
                if ("S".equals(prodVO.asString("TIPCONTESTWMS")) && "L".equals(prodVO.asString("TIPCONTEST"))) {
                    utilizaLote = true;
                }
            }

            Element entidade = new Element("entity");
            XMLUtils.setAttibuteValue(entidade, "UTILIZALOTE", utilizaLote ? "S" : "N");
            XMLUtils.setAttibuteValue(entidade, "DESCRPROD", prodVO.asString("DESCRPROD"));
            ctx.getBodyElement().addContent(entidade);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Read-only check that answers S when any counting record for the UMA is still open (DHFIM
     * null), N otherwise; failures are rethrown without marking rollback.
     */
    public void verificaUMA(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String uma = XMLUtils.getRequiredContentChildAsString(params, "UMA");

            boolean possuiUMAInformado = !dwfEntityFacade.findByDynamicFinder(new br.com.meldaria.jape.util.FinderWrapper("RegistroConferencia",
                    " this.UMA = ? AND this.DHFIM IS NULL ", new Object[] { uma })).isEmpty();

            Element entidade = new Element("entity");
            XMLUtils.setAttibuteValue(entidade, "POSSUIUMAINFORMADO", possuiUMAInformado ? "S" : "N");
            ctx.getBodyElement().addContent(entidade);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Closes the counted volume identified by conference and UMA for the user decoded from
     * "idusu"; NUCONFERENCIA and UMA are optional reads passed to the helper as read, with the
     * cache bound to the JDBC wrapper for the call.
     */
    public void fecharRegistroVolume(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            Element idUsu = XMLUtils.getChild(params, "idusu");
            BigDecimal nuConferencia = XMLUtils.getContentChildAsBigDecimal(params, "NUCONFERENCIA");
            String uma = XMLUtils.getContentChildAsString(params, "UMA");
            BigDecimal codUsu = WmsHelper.decodeCODUSU(idUsu);

            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            recebimentoHelper.fecharRegistroVolume(nuConferencia, uma, codUsu);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            WmsHelper.CacheCenter.reset();
            WmsHelper.CacheCenter.unregistry();
        }
    }

    /**
     * Processes the conference of every receiving listed under "recebimento" children and reports
     * the outcome of the whole batch.
     */
    public void processaConferencia(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            Collection<BigDecimal> recebimentos = 
                XMLUtils.getChildrenContentAsBigDecimalCollection(params, "recebimento", "nuRecebimento");

            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            ProcessadorRecebimentoParcial processadorRecebimento = recebimentoHelper.processaConferencia(recebimentos);

            // concluido is true only when the processor reports no divergent items at all, a null
            // map counting as none; one divergent item in any receiving makes it false.
            boolean concluido =
                processadorRecebimento.getItensDivergenciaPorRecebimento() == null || processadorRecebimento.getItensDivergenciaPorRecebimento().isEmpty() ?
                true : false;

            ctx.getBodyElement().setAttribute("concluido", concluido ? "true" : "false");
            ctx.getBodyElement().setAttribute("armazenagem_pendente",
                                              processadorRecebimento.isArmazenagemPendente() ? "true" : "false");

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc); 
        }
    }

    /**
     * Finds the receiving awaiting recount (STATUSCONF 3) that has an open counting record for the
     * UMA, and returns its NURECEBIMENTO.
     */
    public void buscaUMARecontagem(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String uma = XMLUtils.getRequiredContentChildAsString(params, "UMA");

            StringBuffer whereRegistroConferencia = new StringBuffer();
            whereRegistroConferencia.append(" this.UMA = ?  ");
            whereRegistroConferencia.append(" AND this.DHFIM IS NULL ");
            whereRegistroConferencia.append(" AND EXISTS (SELECT 1 FROM TGWREC REC WHERE REC.STATUSCONF = 3 AND REC.NURECEBIMENTO = this.NURECEBIMENTO) ");

            Collection<DynamicVO> registrosConferencia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroConferencia",
                                                                                                                   whereRegistroConferencia.toString(),
                                                                                                                   new Object[] { uma }));
            // No matching open record raises an error and marks rollback; when several match, only
            // the first in finder order is returned.
            if (registrosConferencia == null || registrosConferencia.isEmpty()) {
                throw new Exception("Nenhum recebimento aguardando recontagem encontrado para o UMA " + uma);
            }

            DynamicVO registroConfVO = registrosConferencia.iterator().next();
            Element entidade = new Element("entity");
            XMLUtils.setAttibuteValue(entidade, "NURECEBIMENTO", registroConfVO.asBigDecimal("NURECEBIMENTO"));
            ctx.getBodyElement().addContent(entidade);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Finishes the recount of one receiving with the cache bound to the JDBC wrapper; the finally
     * block unregisters the cache before closing the sessions.
     */
    public void finalizarRecontagem(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuRecebimento = XMLUtils.getRequiredContentChildAsBigDecimal(params, "NURECEBIMENTO");

            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, jdbc);
            recebimentoHelper.finalizarRecontagem(nuRecebimento);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Recount counterpart of insereRegistroConferencia: keyed by NURECEBIMENTO instead of
     * NUCONFERENCIA, with the same defaults and required fields, and passes true to the
     * two-argument helper overload.
     */
    public void envioRegistroConferenciaRecontagem(final ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Map<String, Object> mapInfoConferencia = new HashMap<String, Object>();

            Element idUsu = XMLUtils.getChild(params, "idusu");
            mapInfoConferencia.put("CODUSU", WmsHelper.decodeCODUSU(idUsu));

            mapInfoConferencia.put("NURECEBIMENTO", XMLUtils.getRequiredContentChildAsBigDecimal(params, "NURECEBIMENTO"));
            mapInfoConferencia.put("QTDCONFERIDA",
                                   BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "QTDCONFERIDA")));
            mapInfoConferencia.put("QTDAVARIADA", BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params,
                                                                                                                      "QTDAVARIADA")));
            mapInfoConferencia.put("CODBARRAS", XMLUtils.getContentChildAsString(params, "CODBARRAS"));
            mapInfoConferencia.put("CONTROLE",
                                   WmsHelper.getControle(XMLUtils.getRequiredContentChildAsString(params, "CONTROLE")));
            mapInfoConferencia.put("UMA", XMLUtils.getRequiredContentChildAsString(params, "UMA"));
            RecebimentoHelper recebimentoHelper = new RecebimentoHelper(dwfEntityFacade, null);
            recebimentoHelper.insereRegistroConferencia(mapInfoConferencia, true);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so any partial writes of
     * the failed operation are not committed; it needs context already set.
     */
    private void throwsMGEExceptionRollingBack(java.lang.Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;

    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }
}
