/*
 * Handles the outbound side of a warehouse flow: it validates a batch of notes before separation,
 * picks and reserves exit docks, reviews conferência divergences by recount or cut, cancels or
 * reverses separações, cuts ordered quantities with optional back-order notes, and prints
 * separation labels. Every method works through the EntityFacade and JdbcWrapper given to the
 * constructor, mixing entity finds and updates with native SQL. State is carried between calls:
 * setProperties sets enviadoPorOC, the cut info and docaInfoElement; validarOndaSeparacao then
 * sets tipoOndaSeparacao and utilizaEnderecoFlutuante, which validarDocasSaida reads afterwards.
 * Several flows stop the service by adding a client event and throwing ServiceCanceledException,
 * so the client can ask the user something and call again.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class ExpedicaoMercadoriaHelper {

    // Situações de conferência/separação e tipos de emissão da NF-e
    private static final int CONFERENCIA_SEM_DIVERGENCIA = 0;
    /**
     * Written into the separation's STATUSCONF by enviaParaRecontagem once the recount tasks
     * exist; cortaDivergencia writes CONFERENCIA_SEM_DIVERGENCIA instead when the caller reports
     * no remaining recount.
     */
    private static final int CONFERENCIA_AGUARDANDO_RECONTAGEM = 3;
    /**
     * Compared with the separation SITUACAO in cortaDivergencia, together with the next constant,
     * to decide whether a volume label must already exist before a cut.
     */
    private static final int SEPARACAO_VALIDADA = 5;
    private static final int SEPARACAO_AGUARDANDO_CONFERENCIA_VOLUME = 7;
    /**
     * These three values are compared with the header's TPEMISNFE in validarNotasConfirmadas; a
     * note whose NF-e is not yet approved is accepted only when it uses one of these emission
     * types, with EPEC also needing NUMREGDPEC filled.
     */
    private static final int DANFE_SEGURANCA = 2;
    private static final int EPEC = 4;
    private static final int CONTING_OFF_NFC_E = 9;
    private static final String CHAVE_IMPRESSAO = "chave.impressao.etiqueta.separacao";
    private EntityFacade dwfEntityFacade;
    private WmsHelper wmsHelper;
    /**
     * The same wrapper is also put into WmsHelper.CacheCenter by the constructor, and
     * imprimirEtiquetaSeparacao takes its report connection from there.
     */
    private JdbcWrapper jdbc;

    /**
     * Read once when the helper is built; it decides whether validarOndaSeparacao runs
     * validarCodVolumeResumoEntrega for each item and whether ValidadorExpedicao.validarOrdemCarga
     * checks anything at all.
     */
    private boolean paramSeparacaoPorAreaConferencia;

    // QUERYS REUTILIZAVEIS

    private NativeSql queBuscaDocasRecebimento;
    private NativeSql queBuscaDocasSeparacao;
    private NativeSql queBuscaCodBarrasPorCodprod;
    private NativeSql queValidaSepAgrupada;
    /**
     * Filled by setProperties from the request's "produtosCorte" child; stays null when the
     * request has no such child.
     */
    private CorteProdutosInfo corteProdutosInfo;
    /**
     * Set by validarDocasSaida: to the current time when docks are requested, or to the request's
     * dataExpedicao attribute when dock info was supplied; setDtSeparacao replaces null with now.
     */
    private Timestamp dtSeparacao;
    /**
     * Overwritten for every note by validarOndaSeparacao; validarDocasSaida calls equals on it, so
     * validarOndaSeparacao (or setTipoOndaSeparacao) must run first or a NullPointerException
     * follows.
     */
    private TipoOnda tipoOndaSeparacao;
    private boolean utilizaEnderecoFlutuante;
    private boolean enviadoPorOC;
    private boolean encerrarOC;

    private BigDecimal codOnda;

    /**
     * Holds the request element carrying a "docas" child; when non-null, validarDocasSaida builds
     * the dock map from it instead of asking the client. Set by setProperties and by
     * ValidadorDocaSaidaPorOCImpl.solicitarDocas.
     */
    private Element docaInfoElement;

    private boolean hasFlowRack;

    /**
     * Registers the facade and jdbc in WmsHelper.CacheCenter before anything else, because label
     * printing later fetches both from that cache; the field wmsHelper is bound to the user logged
     * in at construction time.
     */
    public ExpedicaoMercadoriaHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        this.dwfEntityFacade = dwfEntityFacade;
        wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
        this.jdbc = jdbc;

        WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
        WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

        paramSeparacaoPorAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");
    }

    /**
     * Carrega os produtos que contêm divergências para o pop-up de produtos para recontagem.
     *
     * @param nuSeparacao Numeração de separação do pedido
     * @return Elemento XML carregado com produtos com divergências
     * @throws Exception
     */
    public Element buscaProdutosDivergencia(BigDecimal nuSeparacao, BigDecimal nuConferencia) throws Exception {

        // Root element returned to the pop-up; one "produto" child is added per row that ends with
        // an error message, so an empty root means no divergence.
        Element produtosDivergentes = new Element("produtosDivergencia");

        // The separation is read only for CODEMPOC, which feeds the pending-recount check when a
        // product was never counted.
        DynamicVO separacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao",
                new Object[]{nuSeparacao});

        ResultSet rsProdutosConferidos = null;

        try {

            NativeSql queValidaProdutosConferidos = new NativeSql(jdbc);
            // The query comes from WmsHelper's resources and returns, per conference item, the
            // note quantity QTDE, counted QTDECONF, damaged QTDAVARIA and the RECEBERAVARIA flag
            // used below.
            queValidaProdutosConferidos.loadSql(WmsHelper.class, "queValidaConferenciaExpedicao.sql");
            queValidaProdutosConferidos.setNamedParameter("NUSEPARACAO", nuSeparacao);

            rsProdutosConferidos = queValidaProdutosConferidos.executeQuery();

            while (rsProdutosConferidos.next()) {

                BigDecimal codProd = rsProdutosConferidos.getBigDecimal("CODPROD");
                String controle = ComercialUtils.trimControleEstoque(rsProdutosConferidos.getString("CONTROLE"));
                double qtdeNota = rsProdutosConferidos.getDouble("QTDE");
                double qtdeConferida = rsProdutosConferidos.getDouble("QTDECONF");
                double qtdeAvaria = rsProdutosConferidos.getDouble("QTDAVARIA");
                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        new Object[]{codProd});
                // The executing user is looked up only when the row carries CODUSU; otherwise the
                // grid shows an empty user name.
                DynamicVO usuarioVO = null;
                if (rsProdutosConferidos.getBigDecimal("CODUSU") != null) {
                    usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
                            new Object[]{rsProdutosConferidos.getBigDecimal("CODUSU")});
                }

                DivergenciaExpedicaoNotaProduto divergenciaExpedicao = new DivergenciaExpedicaoNotaProduto();

                divergenciaExpedicao.codProd = codProd;
                divergenciaExpedicao.descrProd = rsProdutosConferidos.getString("DESCRPROD");
                divergenciaExpedicao.sequencia = rsProdutosConferidos.getLong("SEQUENCIA");
                divergenciaExpedicao.controle = controle;
                divergenciaExpedicao.qtdeNota = qtdeNota;
                divergenciaExpedicao.complDescr = rsProdutosConferidos.getString("COMPLDESC");
                divergenciaExpedicao.codVol = prodVO.asString("CODVOL");
                divergenciaExpedicao.codBarra = prodVO.asString("REFERENCIA");
                divergenciaExpedicao.qtdeContada = qtdeConferida;
                divergenciaExpedicao.dtValidade = rsProdutosConferidos.getTimestamp("DTVAL");
                divergenciaExpedicao.shelfLife = prodVO.asBigDecimal("SHELFLIFE");
                divergenciaExpedicao.dtValMin = rsProdutosConferidos.getTimestamp("DTVALMIN");
                divergenciaExpedicao.referencia = prodVO.asString("REFERENCIA");
                divergenciaExpedicao.codUsuExec = rsProdutosConferidos.getBigDecimal("CODUSU");
                divergenciaExpedicao.nomeUsuExec = usuarioVO == null ? "" : usuarioVO.asString("NOMEUSU");

                // Quantities are compared as doubles with exact equality. Example: note 10,
                // counted 7, damaged 1 gives 10 against 8, so a damaged row with RECEBERAVARIA "N"
                // gets the damage message, otherwise the "less than note" message. Note 10,
                // counted 10, damaged 1 with RECEBERAVARIA not "N" gives 10 against 11 but counted
                // equals note, so the row is skipped by continue.
                if (qtdeNota > 0 && qtdeConferida > 0 && qtdeNota != qtdeConferida + qtdeAvaria) {
                    if (qtdeAvaria > 0 && "N".equals(rsProdutosConferidos.getString("RECEBERAVARIA"))) {
                        divergenciaExpedicao.msgErro = I18nServerSideBundle.getString("msgExistemItensAvariados",
                                ExpedicaoMercadoriaHelper.class);
                    } else if (qtdeConferida > qtdeNota) {
                        divergenciaExpedicao.msgErro = I18nServerSideBundle.getString("msgQtdMaiorQueNotaFiscal",
                                ExpedicaoMercadoriaHelper.class);
                    } else if (qtdeConferida < qtdeNota) {
                        divergenciaExpedicao.msgErro = I18nServerSideBundle.getString("msgQtdMenorQueNotaFiscal",
                                ExpedicaoMercadoriaHelper.class);
                    } else {
                        continue;
                    }
                } else if (qtdeNota > 0 && qtdeConferida == 0) {
                    // A product that was never counted is shown with sequence and count zero, and
                    // its message depends on whether a recount task already exists for it at local
                    // zero.
                    divergenciaExpedicao.sequencia = 0;
                    divergenciaExpedicao.qtdeContada = 0d;

                    if (wmsHelper.existeTarefaRecontagem(nuConferencia, separacaoVO.asBigDecimal("CODEMPOC"),
                            BigDecimal.ZERO, codProd, controle)) {
                        divergenciaExpedicao.msgErro = I18nServerSideBundle
                                .getString("msgProdutoEnviadoRecontagem", ExpedicaoMercadoriaHelper.class);
                    } else {
                        divergenciaExpedicao.msgErro = I18nServerSideBundle.getString("msgProdutoNaoContado",
                                ExpedicaoMercadoriaHelper.class);
                    }
                } else if (qtdeNota == 0 && qtdeConferida > 0) {
                    // Counted goods that are absent from the note (note quantity zero) are
                    // reported as not belonging to the invoice.
                    divergenciaExpedicao.msgErro = I18nServerSideBundle.getString("msgProdutoNaoConstaNotaFiscal",
                            ExpedicaoMercadoriaHelper.class);
                }

                // Rows whose quantities match reach here with a null message and are left out of
                // the grid.
                if (divergenciaExpedicao != null && divergenciaExpedicao.msgErro != null) {
                    produtosDivergentes.addContent(buildCamposGrid(divergenciaExpedicao));
                }
            }
        } finally {
            // Closed in finally so a failing entity lookup inside the loop does not leave the
            // cursor open.
            JdbcUtils.closeResultSet(rsProdutosConferidos);
        }
        return produtosDivergentes;
    }

    /**
     * Preenchendo os produtos que contém erro para ser mostrado na tela de confirmação da separação
     **/
    private Element buildCamposGrid(DivergenciaExpedicaoNotaProduto expedicaoNotaProduto) {
        // Every row carries action code 1 with the label "Recontar"; SEQUENCIA and SEQNOTA both
        // receive the same sequence value from the divergence holder.
        Element produto = new Element("produto");

        XMLUtils.addContentElement(produto, "CODACAO", Integer.valueOf(1));
        XMLUtils.addContentElement(produto, "ACAO", "Recontar");
        XMLUtils.addContentElement(produto, "CODPROD", expedicaoNotaProduto.codProd);
        XMLUtils.addContentElement(produto, "DESCRPROD", expedicaoNotaProduto.descrProd);
        XMLUtils.addContentElement(produto, "CODBARRA", expedicaoNotaProduto.codBarra);
        XMLUtils.addContentElement(produto, "COMPLDESC", expedicaoNotaProduto.complDescr);
        XMLUtils.addContentElement(produto, "REFERENCIA", expedicaoNotaProduto.referencia);
        XMLUtils.addContentElement(produto, "SEQUENCIA", Long.valueOf(expedicaoNotaProduto.sequencia));
        XMLUtils.addContentElement(produto, "SEQNOTA", Long.valueOf(expedicaoNotaProduto.sequencia));
        XMLUtils.addContentElement(produto, "CONTROLE",
                ComercialUtils.trimControleEstoque(expedicaoNotaProduto.controle));
        XMLUtils.addContentElement(produto, "QTDNEG", expedicaoNotaProduto.qtdeNota);
        XMLUtils.addContentElement(produto, "QTDCONFERIDA", expedicaoNotaProduto.qtdeContada);
        XMLUtils.addContentElement(produto, "CODVOLPAD", expedicaoNotaProduto.codVol);
        XMLUtils.addContentElement(produto, "DTVAL", expedicaoNotaProduto.dtValidade);
        XMLUtils.addContentElement(produto, "DTVALMIN", expedicaoNotaProduto.dtValMin);
        XMLUtils.addContentElement(produto, "SHELFLIFE", expedicaoNotaProduto.shelfLife);
        XMLUtils.addContentElement(produto, "CODUSUEXEC", expedicaoNotaProduto.codUsuExec);
        XMLUtils.addContentElement(produto, "NOMEUSUEXEC", expedicaoNotaProduto.nomeUsuExec);
        XMLUtils.addContentElement(produto, "DESCRERRO", expedicaoNotaProduto.msgErro);

        return produto;

    }

    /**
     * Método usado para enviar de volta para a recontagem produtos com divergências
     *
     * @param nuSeparacao Numero da separação da nota
     * @param listRecontar Lista de produtos para recontagem
     * @throws Exception
     */
    public void enviaParaRecontagem(BigDecimal nuSeparacao, BigDecimal nuConferencia,
                                    Collection<Element> listRecontar) throws Exception {
        // The entity, not just the value object, is loaded because STATUSCONF is written back
        // through it at the end.
        PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao",
                new Object[]{nuSeparacao});
        DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();

        BigDecimal codEmpOC = separacaoVO.asBigDecimalOrZero("CODEMPOC");
        BigDecimal ordemCarga = separacaoVO.asBigDecimalOrZero("ORDEMCARGA");

        // When the separation has no load company, the company is taken from the first row of
        // WmsHelper.getSqlCodEmpNota; if that query returns nothing codEmpOC stays zero.
        if (codEmpOC.longValue() == 0) {
            NativeSql sqlBuscaEmpSeparacao = WmsHelper.getSqlCodEmpNota(jdbc);
            sqlBuscaEmpSeparacao.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));

            ResultSet rsetBuscaEmpSeparacao = sqlBuscaEmpSeparacao.executeQuery();
            if (rsetBuscaEmpSeparacao.next()) {
                codEmpOC = rsetBuscaEmpSeparacao.getBigDecimal("CODEMP");
            }
        }

        // The recount address comes from wmsHelper.buscaDestinoSeparacao; a null address aborts
        // before any conference row is marked or task created.
        BigDecimal codEndRecontagem = wmsHelper.buscaDestinoSeparacao(separacaoVO);

        if (codEndRecontagem == null) {
            throw new Exception(
                    I18nServerSideBundle.getString("msgEnderecoRecontagemNaoEncontrado", ExpedicaoMercadoriaHelper.class));
        }

        geraRecontagemDaConferencia(nuConferencia, codEmpOC, codEndRecontagem, ordemCarga, listRecontar);

        // Reached only if task generation above did not throw, so the separation is flagged as
        // awaiting recount after its tasks exist.
        separacaoVO.setProperty("STATUSCONF", BigDecimalUtil.valueOf(CONFERENCIA_AGUARDANDO_RECONTAGEM));
        separacaoEntity.setValueObject((EntityVO) separacaoVO);
    }

    /**
     * Método usado para gerar tarefa de recontagem
     *
     * @param nuConferencia Numero da conferencia
     * @param codEmp Numero da empresa
     * @param codEndDoca Numero do endereço de destino
     * @param ordemCarga Ordem de carga
     * @param listaRecontagem Lista de itens a serem recontados
     * @throws Exception
     */
    public void geraRecontagemDaConferencia(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca,
                                            BigDecimal ordemCarga, Collection<Element> listaRecontagem) throws Exception {
        // The task header is created lazily on the first item that really needs a recount, so a
        // list where every item already has a pending recount creates no task at all.
        DynamicVO tarefaVO = null;
        ItemConferenciaVO itemConferenciaVO;
        DynamicVO itemTarefaVO;

        NativeSql updMarcarRecontagemProdutosErrados = new NativeSql(jdbc);
        // Binding CONTROLE to a single blank makes the predicate match every CONTROLE of the
        // product; a real value restricts it to that control.
        updMarcarRecontagemProdutosErrados.appendSql(
                "UPDATE TGWCOI SET RECONTAGEM = 'S', CODUSUDIV = :CODUSU WHERE NUCONFERENCIA = :NUCONFERENCIA AND "
                        + "CODPROD = :CODPROD AND (:CONTROLE = ' ' OR CONTROLE = :CONTROLE)");
        updMarcarRecontagemProdutosErrados.setReuseStatements(true);

        // Numbers the item tasks 1, 2, 3 in the order they are created; items skipped by continue
        // do not consume a number.
        int sequencia = 1;
        for (Element itemRecontagem : listaRecontagem) {
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
            String controle = ComercialUtils
                    .trimControleEstoque(XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                    new Object[]{codProd});

            // A control value is kept only for products whose TIPCONTEST is "L"; for any other
            // product it collapses to a blank so the update and the task cover all CONTROLE values
            // of the product.
            if (StringUtils.isNotEmpty(controle) && !"L".equals(produtoVO.asString("TIPCONTEST"))) {
                controle = " ";
            }

            // Products that already have a pending recount task for this conference are skipped,
            // which keeps repeated calls from duplicating tasks.
            if (wmsHelper.existeTarefaRecontagem(nuConferencia, codEmp, BigDecimal.ZERO, codProd, controle)) {
                continue;
            }

            updMarcarRecontagemProdutosErrados.setNamedParameter("NUCONFERENCIA", nuConferencia);
            updMarcarRecontagemProdutosErrados.setNamedParameter("CODPROD", codProd);
            updMarcarRecontagemProdutosErrados.setNamedParameter("CONTROLE", controle);
            updMarcarRecontagemProdutosErrados.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            // The code treats a false result as no conference row having been marked, and then
            // creates one below.
            boolean marcouRecontagem = updMarcarRecontagemProdutosErrados.executeUpdate();

            if (!marcouRecontagem) {
                // Builds a new conference item with zero counted, damaged and volume values,
                // flagged for recount, so the product has a row to be recounted even though it was
                // never conferred.
                itemConferenciaVO = (ItemConferenciaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemConferencia",
                        ItemConferenciaVO.class);

                itemConferenciaVO.setNUCONFERENCIA(nuConferencia);
                itemConferenciaVO.setCODPROD(codProd);
                itemConferenciaVO.setCONTROLE(controle);
                itemConferenciaVO.setCODBARRA(produtoVO.asString("REFERENCIA"));
                itemConferenciaVO.setQTDECONF(BigDecimal.ZERO);
                itemConferenciaVO.setQTDAVARIA(BigDecimal.ZERO);
                itemConferenciaVO.setCODVOLUME(BigDecimal.ZERO);
                itemConferenciaVO.setRECONTAGEM("S");

                dwfEntityFacade.createEntity("ItemConferencia", itemConferenciaVO);
            }

            // One CONFERENCIA task is inserted per call and every item created afterwards hangs
            // from it.
            if (tarefaVO == null) {
                PersistentLocalEntity tarefaEntity = wmsHelper.insereTarefa(WmsHelper.TipoTarefa.CONFERENCIA, codEmp,
                        ordemCarga, nuConferencia);

                tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
            }

            itemTarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
            itemTarefaVO.setProperty("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
            itemTarefaVO.setProperty("CODEMP", codEmp);
            itemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
            itemTarefaVO.setProperty("CODPROD", codProd);
            itemTarefaVO.setProperty("CONTROLE", controle);
            itemTarefaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia++));
            // Origin and destination are the same recount address and both quantities are zero, so
            // the item asks for a count without moving any quantity.
            itemTarefaVO.setProperty("CODENDORIGEM", codEndDoca);
            itemTarefaVO.setProperty("CODENDDESTINO", codEndDoca);
            itemTarefaVO.setProperty("QTDORIG", BigDecimal.ZERO);
            itemTarefaVO.setProperty("QTDDEST", BigDecimal.ZERO);
            itemTarefaVO.setProperty("SITUACAO", "A");
            itemTarefaVO.setProperty("TIPTAREFA", "A");

            dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVO);
        }
    }

    /**
     * Método usado para realizar corte dos produtos com divergência de quantidades
     *
     * @param nuSeparacao Numero da Separação
     * @param listCorte Lista de Produtos
     * @throws Exception
     */
    public void cortaDivergencia(BigDecimal nuSeparacao, Collection<Element> listCorte, boolean possuiRecontagem)
            throws Exception {
        NativeSql queNotaProduto;
        NativeSql sqlEstoqueEndereco;

        ResultSet rsEstoqueEndereco = null;
        ResultSet rsNotaProduto = null;

        DynamicVO itemNotaVO;
        DynamicVO itemNotaWMSVO;

        WmsHelper.EstoqueEnderecoPK estoqueEnderecoPK;

        // Loaded as an entity because STATUSCONF is saved through it after all items are
        // processed.
        PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao",
                new Object[]{nuSeparacao});

        DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
        // The financial company of the load supplies IMPETIQVOLCONF for the label check and
        // CODENDDIVERG as the target of the cut quantities.
        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
                separacaoVO.asBigDecimal("CODEMPOC"));

        boolean paramUsaConferenciaVolume = MGECoreParameter.getParameterAsBoolean("wms.utiliza.conferencia.volumes");

        boolean paramDetalhaVolumeConferencia = MGECoreParameter
                .getParameterAsBoolean("wms.detalha.volumes.conferencia.pedido");

        // && binds tighter than ||, so this reads (no volume conference and SITUACAO equals
        // SEPARACAO_VALIDADA) or SITUACAO equals SEPARACAO_AGUARDANDO_CONFERENCIA_VOLUME. Example:
        // with the volume parameter on, situation 5 gives false and situation 7 gives true.
        boolean gerarEtiquetaVolume = !paramUsaConferenciaVolume && separacaoVO.asInt("SITUACAO") == SEPARACAO_VALIDADA
                || separacaoVO.asInt("SITUACAO") == SEPARACAO_AGUARDANDO_CONFERENCIA_VOLUME;

        // Without volume detailing, an invoiced separation whose company prints volume labels must
        // already have a label record; with detailing, volumes are renumbered and grouped into
        // label records before the cut proceeds.
        if (!paramDetalhaVolumeConferencia) {
            if (separacaoVO.asLong("NUMNOTA") != 0) {
                if (empresaVO.asBoolean("IMPETIQVOLCONF") && gerarEtiquetaVolume && !possuiEtiquetaVolume(nuSeparacao)) {
                    // Asks the client to register the volume label, then cancels the service
                    // before any quantity has been changed.
                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.registro.etiqueta", null);
                    throw new ServiceCanceledException();
                }
            }
        } else {
            if (separacaoVO.asInt("NUNOTA") != 0) {
                corrigeNumeracaoVolumesConferencia(separacaoVO.asBigDecimal("NUCONFERENCIA"));
                processaItensVolumeConferenciaPedido(separacaoVO);
            }
        }

        // Loaded once and reused for every note row of every cut item; only its bound parameters
        // change inside the loops.
        sqlEstoqueEndereco = new NativeSql(jdbc);
        sqlEstoqueEndereco.setReuseStatements(true);
        sqlEstoqueEndereco.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queBuscaEstoqueEndereco.sql");

        try {
            boolean paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
            NativeSql updMarcarAvariaCortada = new NativeSql(jdbc);
            // After each note row is cut, the product's conference rows are marked RECEBERAVARIA
            // "S"; the blank CONTROLE wildcard works as in the recount update.
            updMarcarAvariaCortada.appendSql(
                    "UPDATE TGWCOI SET RECEBERAVARIA = 'S', CODUSUDIV = :CODUSU WHERE NUCONFERENCIA = :NUCONFERENCIA AND "
                            + "CODPROD = :CODPROD AND (:CONTROLE = ' ' OR CONTROLE = :CONTROLE)");
            updMarcarAvariaCortada.setReuseStatements(true);

            // Percorendo cada produto para ser corrigido as quantidades
            for (Element itemCorte : listCorte) {
                BigDecimal codProd = XMLUtils.getAttributeAsBigDecimalOrZero(itemCorte, "CODPROD");
                String controle = ComercialUtils
                        .trimControleEstoque(XMLUtils.getAttributeAsString(itemCorte, "CONTROLE"));

                BigDecimal nuConferencia = separacaoVO.asBigDecimal("NUCONFERENCIA");
                BigDecimal codEmp = separacaoVO.asBigDecimal("CODEMPOC");

                // A single pending recount for any product in the list aborts the whole cut with
                // an exception.
                if (wmsHelper.existeTarefaRecontagem(nuConferencia, codEmp, BigDecimal.ZERO, codProd, controle)) {
                    throw new Exception("Exitem tarefas de Recontagem que devem ser executadas para gerar o Corte.");
                }

                // Rebuilt for each item because placeholder replacement changes the SQL text, and
                // a fresh buffer starts from the unfiltered file.
                queNotaProduto = new NativeSql(jdbc);
                queNotaProduto.setReuseStatements(true);
                queNotaProduto.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queNotaProduto.sql");
                queNotaProduto.setNamedParameter("NUCONFERENCIA", separacaoVO.asBigDecimal("NUCONFERENCIA"));
                queNotaProduto.setNamedParameter("CODPROD", codProd);

                // With com.utiliza.controle on, the placeholder becomes a CONTROLE filter so only
                // note items with that control are cut.
                if (paramUtilizaControle) {
                    StringUtils.replaceString("/*FILTRO_PRODUTO_CONTROLE*/", " AND ITE.CONTROLE = :CONTROLE ",
                            queNotaProduto.getSqlBuf(), true);
                    queNotaProduto.setNamedParameter("CONTROLE", controle);
                }

                // Buscando os detalhes do itemNota para ser atualizado as respectivas quantidades
                JdbcUtils.closeResultSet(rsNotaProduto);
                rsNotaProduto = queNotaProduto.executeQuery();

                // Percorrendo os itens da nota para atualizar a quantidade
                while (rsNotaProduto.next()) {
                    BigDecimal nuNota = rsNotaProduto.getBigDecimal("NUNOTA");
                    BigDecimal sequencia = rsNotaProduto.getBigDecimal("SEQUENCIA");
                    // The cut amount is QTDNEG minus QTDCONFERIDA from the request element, so it
                    // is the same for every note row found. Example: 10 ordered and 7 counted
                    // gives 3; each note item's QTDCONFERIDA grows by 3, each linked ItemNotaWMS
                    // QTDWMS shrinks by 3, and 3 units are transferred from each stock row
                    // returned.
                    BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero(itemCorte, "QTDNEG");
                    BigDecimal qtdCorte = XMLUtils.getAttributeAsBigDecimalOrZero(itemCorte, "QTDCONFERIDA");
                    BigDecimal qtdRestante = qtdNeg.subtract(qtdCorte);

                    PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
                            new Object[]{nuNota, sequencia});
                    itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

                    itemNotaVO.setProperty("QTDCONFERIDA",
                            itemNotaVO.asBigDecimal("QTDCONFERIDA").add(qtdRestante));
                    itemNotaEntity.setValueObject((EntityVO) itemNotaVO);

                    // Only WMS rows of this note item that belong to this separation are reduced,
                    // leaving rows of other separations untouched.
                    Collection<PersistentLocalEntity> itensNotaWMSEntity = dwfEntityFacade.findByDynamicFinder(
                            new FinderWrapper("ItemNotaWMS", "this.NUNOTA = ? AND this.SEQNOTA = ? AND this.NUSEPARACAO = ?",
                                    new Object[]{nuNota, sequencia, nuSeparacao}));

                    for (PersistentLocalEntity itemNotaWMSEntity : itensNotaWMSEntity) {
                        itemNotaWMSVO = (DynamicVO) itemNotaWMSEntity.getValueObject();

                        itemNotaWMSVO.setProperty("QTDWMS", itemNotaWMSVO.asBigDecimal("QTDWMS").subtract(qtdRestante));
                        itemNotaWMSEntity.setValueObject((EntityVO) itemNotaWMSVO);
                    }

                    sqlEstoqueEndereco.setNamedParameter("NUSEPARACAO", nuSeparacao);
                    sqlEstoqueEndereco.setNamedParameter("CODPROD", codProd);

                    if (paramUtilizaControle) {
                        StringUtils.replaceString("/*FILTRO_PRODUTO_CONTROLE*/",
                                " AND ITT.CONTROLE = :CONTROLE AND EST.CONTROLE = :CONTROLE", sqlEstoqueEndereco.getSqlBuf(),
                                true);
                        sqlEstoqueEndereco.setNamedParameter("CONTROLE", controle);
                    }

                    // Transferindo qtdRestante para o endereço de divergência
                    rsEstoqueEndereco = sqlEstoqueEndereco.executeQuery();

                    while (rsEstoqueEndereco.next()) {
                        // The stock key uses the control from the request rather than from the
                        // row, and zero for its last component.
                        estoqueEnderecoPK = new WmsHelper.EstoqueEnderecoPK(rsEstoqueEndereco.getBigDecimal("CODEMP"),
                                rsEstoqueEndereco.getBigDecimal("CODLOCAL"), controle, rsEstoqueEndereco.getBigDecimal("CODEND"),
                                rsEstoqueEndereco.getBigDecimal("CODPROD"), rsEstoqueEndereco.getString("CODVOL"), BigDecimal.ZERO);
                        // Moves the cut quantity from the separation's stock address to the
                        // company's divergence address, in the current user's name.
                        WmsHelper.gerarTransferenciaEnderecosEspeciais(estoqueEnderecoPK, qtdRestante,
                                empresaVO.asBigDecimal("CODENDDIVERG"), AuthenticationInfo.getCurrent().getUserID(), true);
                    }
                    updMarcarAvariaCortada.setNamedParameter("NUCONFERENCIA",
                            separacaoVO.asBigDecimal("NUCONFERENCIA"));
                    updMarcarAvariaCortada.setNamedParameter("CODPROD", codProd);
                    updMarcarAvariaCortada.setNamedParameter("CONTROLE", controle);
                    updMarcarAvariaCortada.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

                    updMarcarAvariaCortada.executeUpdate();

                }
            }

            // The conference status is cleared only when the caller reports no recount left;
            // otherwise it keeps its current value.
            if (!possuiRecontagem) {
                separacaoVO.setProperty("STATUSCONF", BigDecimalUtil.valueOf(CONFERENCIA_SEM_DIVERGENCIA));
            }

            separacaoEntity.setValueObject((EntityVO) separacaoVO);
        } finally {
            JdbcUtils.closeResultSet(rsEstoqueEndereco);
            JdbcUtils.closeResultSet(rsNotaProduto);
        }
    }

    /**
     * Valida se já possui um registro de volume com base na numeração de separação da nota
     *
     * @param nuSeparacao - Numero unico da separacao da nota
     * @return - Retorna true caso localize um registro de volume para numero de separação informado
     **/
    private boolean possuiEtiquetaVolume(BigDecimal nuSeparacao) throws Exception {
        // Returns true when at least one TGWREV row exists for the separation; the row contents
        // are not read.
        NativeSql sqlTemEtiquetaVolume = new NativeSql(jdbc);
        sqlTemEtiquetaVolume.appendSql("SELECT 1 FROM TGWREV WHERE NUSEPARACAO = :NUSEPARACAO");
        sqlTemEtiquetaVolume.setNamedParameter("NUSEPARACAO", nuSeparacao);

        ResultSet rsetTemEtiquetaVolume = sqlTemEtiquetaVolume.executeQuery();

        try {
            return rsetTemEtiquetaVolume.next();
        } finally {
            JdbcUtils.closeResultSet(rsetTemEtiquetaVolume);
        }
    }

    /**
     * O método vai cancelar a separacao
     *
     * @param nuSeparacao
     * @throws Exception
     */
    public void cancelarSeparacoes(BigDecimal nuSeparacao, BigDecimal ordemCarga, BigDecimal codEmp) throws Exception {

        Collection<PersistentLocalEntity> separacoesEntity;
        StringBuilder where = new StringBuilder();
        Object[] params = null;

        // Two selection modes: when both load and company are given, every separation of that load
        // is targeted and load zero is rejected; otherwise a separation number is required.
        if ((ordemCarga != null) && (codEmp != null)) {

            if (ordemCarga.longValue() == 0) {
                throw new Exception("Ordem de carga inválida");
            }

            where.append(" this.ORDEMCARGA = ? ");
            where.append(" AND this.CODEMPOC = ? ");
            params = new Object[]{ordemCarga, codEmp};

        } else {

            if (nuSeparacao == null) {
                throw new Exception("Separação não informada para cancelamento");
            }
            where.append(" this.NUSEPARACAO = ? ");
            params = new Object[]{nuSeparacao};
        }

        where.append(" AND this.CANCELADA = 'N' ");
        where.append(" AND EXISTS ( ");
        where.append(" \t\t\t\tSELECT SXN.NUSEPARACAO ");
        where.append("\t\t\t\t FROM TGWSXN SXN ");
        where.append("\t\t\t\t WHERE SXN.NUSEPARACAO = this.NUSEPARACAO ");
        where.append("\t  \t\t\t   AND SXN.STATUSNOTA <> 'C') ");

        // Only separations not yet cancelled and linked to at least one note whose STATUSNOTA is
        // not 'C' are returned.
        separacoesEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", where.toString(), params));

        for (PersistentLocalEntity separacaoEntity : separacoesEntity) {
            DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();

            // Separations in situation 6 are skipped silently, while a company without a return
            // address throws and stops the whole call.
            if (!validarCancelamentoSeparacao(separacaoVO)) {
                continue;
            }

            // The grouped parent is released first, then this separation is cancelled, and only
            // afterwards are the load and the dock freed, since the dock check looks for other
            // separations still using it.
            cancelarSeparacaoMaeSvar(separacaoVO);
            cancelarSeparacao(separacaoEntity, separacaoVO);
            liberarOrdemCarga(separacaoVO);
            liberarDocaSeparacao(separacaoVO);

        }

    }

    private void liberarOrdemCarga(DynamicVO separacaoVO) throws Exception {
        BigDecimal ordemCarga = separacaoVO.asBigDecimal("ORDEMCARGA");
        BigDecimal codEmp = separacaoVO.asBigDecimal("CODEMPOC");

        // Load zero means the separation has no load, so there is nothing to reset; ENVIOWMS "N"
        // lets the load pass validarUtilizacaoWMS again later.
        if (ordemCarga.intValue() != 0) {
            PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
                    new Object[]{codEmp, ordemCarga});
            DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
            ordemCargaVO.setProperty("ENVIOWMS", "N");

            ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
        }
    }

    /**
     * No cancelamento de separacao valida se existe endereco de retorno de expedicao configurado para a empresa.
     *
     * @param separacaoVO
     * @throws Exception
     */
    private boolean validarCancelamentoSeparacao(DynamicVO separacaoVO) throws Exception {

        // Separations in situation 6 report false so the caller leaves them alone.
        if (separacaoVO.asInt("SITUACAO") == 6) {
            return false;
        }

        BigDecimal codEmp = separacaoVO.asBigDecimalOrZero("CODEMPOC");

        // As in enviaParaRecontagem, a missing load company falls back to the note's company from
        // WmsHelper.getSqlCodEmpNota.
        if (codEmp.intValue() == 0) {

            NativeSql sqlBuscaEmpSeparacao = WmsHelper.getSqlCodEmpNota(jdbc);
            sqlBuscaEmpSeparacao.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));

            ResultSet rsetBuscaEmpSeparacao = sqlBuscaEmpSeparacao.executeQuery();
            if (rsetBuscaEmpSeparacao.next()) {
                codEmp = rsetBuscaEmpSeparacao.getBigDecimal("CODEMP");

            }
        }

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

        // A zero or absent CODENDRETEXP throws, naming the company code that was resolved.
        if (empresaVO.asBigDecimalOrZero("CODENDRETEXP").intValue() == 0) {
            throw new Exception(String.format("'Endereço para retorno de expedição' não configurado para empresa %s .", codEmp));
        }

        return true;
    }

    /**
     * Método que efetivamente cancela a separação
     *
     * @param separacaoEntity
     * @param separacaoVO
     * @throws Exception
     */
    private void cancelarSeparacao(PersistentLocalEntity separacaoEntity, DynamicVO separacaoVO) throws Exception {

        // Open items ('A') get their reserved stock reversed by passing negated QTDORIG and
        // QTDDEST, and are then marked 'C'.
        Collection<PersistentLocalEntity> itensSeparacaoEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                "ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO IN ('A')", new Object[]{separacaoVO.asBigDecimal("NUTAREFA")}));

        for (PersistentLocalEntity itemSeparacaoEntity : itensSeparacaoEntity) {
            DynamicVO itemSeparacaoVO = (DynamicVO) itemSeparacaoEntity.getValueObject();
            wmsHelper.atualizaEstoqueTarefa(itemSeparacaoVO, itemSeparacaoVO.asBigDecimalOrZero("QTDORIG").negate(),
                    itemSeparacaoVO.asBigDecimalOrZero("QTDDEST").negate(), null);
            itemSeparacaoVO.setProperty("SITUACAO", "C");

            itemSeparacaoEntity.setValueObject((EntityVO) itemSeparacaoVO);
        }

        // Finds whether any item of this separation is 'F' or 'E', or is linked through TGWSVAR to
        // a parent item in that state; the statement is cached by its id and reused.
        NativeSql sqlExisteTarefaInciada = new NativeSql(jdbc);
        sqlExisteTarefaInciada.setIdStatementFromCache("CancelamentoSeparacao_sqlExisteTarefaInciada");
        sqlExisteTarefaInciada.setReuseStatements(true);
        sqlExisteTarefaInciada.appendSql(" SELECT 1  ");
        sqlExisteTarefaInciada.appendSql(" FROM TGWITT ITT ");
        sqlExisteTarefaInciada.appendSql("     INNER JOIN TGWSEP SEP ON (SEP.NUTAREFA = ITT.NUTAREFA) ");
        sqlExisteTarefaInciada.appendSql(" WHERE ");
        sqlExisteTarefaInciada.appendSql(" SEP.NUSEPARACAO = :NUSEPARACAO ");
        sqlExisteTarefaInciada.appendSql(" AND (ITT.SITUACAO IN ('F','E') ");
        sqlExisteTarefaInciada.appendSql("      OR EXISTS( ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\tSELECT 1 ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t\tFROM  TGWSVAR SVAR  ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t\t\tINNER JOIN TGWSEP SEPM ON (SEPM.NUSEPARACAO = SVAR.NUSEPMAE)  ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t\t\tINNER JOIN TGWITT ITTM ON (ITTM.NUTAREFA = SEPM.NUTAREFA AND ITTM.SEQUENCIA = SVAR.SEQITTMAE)  ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t\tWHERE  ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t\t  SVAR.NUSEPFILHA = SEP.NUSEPARACAO ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t      AND SVAR.SEQITTFILHA = ITT.SEQUENCIA ");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t      AND ITTM.SITUACAO IN ('F','E')");
        sqlExisteTarefaInciada.appendSql(" \t\t\t\t\t\t)) ");
        sqlExisteTarefaInciada.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));

        ResultSet rsetExisteTarefaInciada = sqlExisteTarefaInciada.executeQuery();
        boolean existeTarefaIniciada;
        try {
            existeTarefaIniciada = rsetExisteTarefaInciada.next();
        } finally {
            JdbcUtils.closeResultSet(rsetExisteTarefaInciada);
        }

        // Once work has started the record is kept and only flagged CANCELADA; a separation below
        // situation 2 moves to 2 when no linked parent item remains that is neither cancelled nor
        // triaged.
        if (existeTarefaIniciada) {
            if (separacaoVO.asInt("SITUACAO") < 2) {
                NativeSql sqlValidaSeparacaoProntaConferencia = new NativeSql(jdbc);
                sqlValidaSeparacaoProntaConferencia.setReuseStatements(true);
                sqlValidaSeparacaoProntaConferencia
                        .setIdStatementFromCache("CancelamentoSeparacao_validaSeparacaoProntaConferencia");
                sqlValidaSeparacaoProntaConferencia.appendSql(" SELECT 1 ");
                sqlValidaSeparacaoProntaConferencia.appendSql(" FROM TGWITT ITTM ");
                sqlValidaSeparacaoProntaConferencia
                        .appendSql("     INNER JOIN TGWSEP SEPM ON (ITTM.NUTAREFA = SEPM.NUTAREFA) ");
                sqlValidaSeparacaoProntaConferencia
                        .appendSql("     INNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPMAE = SEPM.NUSEPARACAO AND SVAR.SEQITTMAE = ITTM.SEQUENCIA) ");
                sqlValidaSeparacaoProntaConferencia.appendSql(" WHERE  ");
                sqlValidaSeparacaoProntaConferencia.appendSql("       SVAR.NUSEPFILHA = :NUSEPARACAO ");
                sqlValidaSeparacaoProntaConferencia
                        .appendSql("      AND (ITTM.SITUACAO <> 'C' AND nullValue(ITTM.TRIADO,'N') = 'N' ) ");

                sqlValidaSeparacaoProntaConferencia.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));
                ResultSet rset = sqlValidaSeparacaoProntaConferencia.executeQuery();

                try {
                    if (!rset.next()) {
                        separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(2));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rset);
                }
            }
            separacaoVO.setProperty("CANCELADA", "S");
            separacaoEntity.setValueObject((EntityVO) separacaoVO);
            return;
        }
        // Nothing started, so the separation is erased: replenishments depending on its task go
        // first, then note links, WMS items, task items, the separation, its task and auxiliary
        // addresses.
        cancelarRessuprimento(separacaoVO.asBigDecimal("NUTAREFA"));

        dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?",
                new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ?",
                new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
        dwfEntityFacade.removeByCriteria(
                new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{separacaoVO.asBigDecimal("NUTAREFA")}));
        dwfEntityFacade.removeByCriteria(
                new FinderWrapper("Separacao", "this.NUSEPARACAO = ?", new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
        dwfEntityFacade
                .removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", new Object[]{separacaoVO.asBigDecimal("NUTAREFA")}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("EnderecoAuxiliar", "this.NUSEPARACAO = ?",
                new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
    }

    /**
     * Cancela as tarefas de ressuprimento pendentes que dependem da tarefa informada.
     *
     * @param nuTarefa
     * @throws Exception
     */
    private void cancelarRessuprimento(BigDecimal nuTarefa) throws Exception {

        // Selects open items of tasks with CODTAREFA 4 or 15 that TGWTDP lists as depending on the
        // given task.
        StringBuffer where = new StringBuffer();
        where.append(" this.SITUACAO = 'A' ");
        where.append(" AND (Tarefa->CODTAREFA = 4 OR Tarefa->CODTAREFA = 15) ");
        where.append(" AND EXISTS ( ");
        where.append("   SELECT 1 FROM TGWTDP TDP ");
        where.append("   WHERE TDP.NUTAREFA = this.NUTAREFA ");

        where.append("   AND TDP.NUTAREFADEP = ?)");

        Collection<PersistentLocalEntity> tarefasReabastecimento = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[]{nuTarefa}));

        // Each dependent item has its stock reservation reversed before it is removed.
        for (PersistentLocalEntity reabEntity : tarefasReabastecimento) {
            DynamicVO ittReabVO = (DynamicVO) reabEntity.getValueObject();

            wmsHelper.atualizaEstoqueTarefa(ittReabVO, ittReabVO.asBigDecimalOrZero("QTDORIG").negate(),
                    ittReabVO.asBigDecimalOrZero("QTDDEST").negate(), null);

            reabEntity.remove();
        }

        // Re-runs the same search after the removals; when nothing remains, removal of the task
        // with the given number is attempted.
        Collection<PersistentLocalEntity> tarefasReabastecimentoPendentes = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[]{nuTarefa}));

        if (tarefasReabastecimentoPendentes.isEmpty()) {

            // Any exception from this removal is swallowed, so a task that cannot be removed here
            // does not stop the cancellation.
            try {
                dwfEntityFacade.removeEntity("Tarefa", new Object[]{nuTarefa});
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Irá cancelar a separacao que passou como mae, e que contem tarefa de SVAR
     *
     * @param separacaoVO
     * @throws Exception
     */
    private void cancelarSeparacaoMaeSvar(DynamicVO separacaoVO) throws Exception {

        // Lists each parent item of a grouped separation linked through TGWSVAR to this child
        // separation, with the quantity the child contributed (QTDFILHA).
        NativeSql sqlItensMae = new NativeSql(jdbc);
        sqlItensMae.setIdStatementFromCache("CancelamentoSeparacao_sqlItensMae");
        sqlItensMae.setReuseStatements(true);
        sqlItensMae.appendSql(
                " SELECT SEPM.NUSEPARACAO,ITTM.SITUACAO,ITTM.NUTAREFA,ITTM.SEQUENCIA,SVAR.QTDFILHA,SVAR.NUSEPFILHA,SVAR.SEQITTFILHA  ");
        sqlItensMae.appendSql(" FROM TGWITT ITTM ");
        sqlItensMae.appendSql("     INNER JOIN TGWSEP SEPM ON (SEPM.NUTAREFA = ITTM.NUTAREFA) ");
        sqlItensMae.appendSql(
                "     INNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPMAE = SEPM.NUSEPARACAO AND ITTM.SEQUENCIA = SVAR.SEQITTMAE) ");
        sqlItensMae.appendSql(" WHERE ");
        sqlItensMae.appendSql(" SVAR.NUSEPFILHA = :NUSEPARACAO ");
        sqlItensMae.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));

        ResultSet rsetItensMae = sqlItensMae.executeQuery();

        DynamicVO sepMaeVO = null;

        while (rsetItensMae.next()) {

            // Only parent items still open ('A') are reduced; finished or cancelled ones are left
            // as they are.
            if ("A".equals(rsetItensMae.getString("SITUACAO"))) {

                // The parent separation is read from the first open row and reused; NUSEPARACAO
                // values of later rows are not compared with it.
                if (sepMaeVO == null) {
                    sepMaeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao",
                            new Object[]{rsetItensMae.getBigDecimal("NUSEPARACAO")});
                }

                PersistentLocalEntity itemMaeEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
                        new Object[]{rsetItensMae.getBigDecimal("NUTAREFA"), rsetItensMae.getBigDecimal("SEQUENCIA")});
                DynamicVO itemMaeVO = (DynamicVO) itemMaeEntity.getValueObject();

                // The child's share is rounded to four decimals and removed from the parent's
                // reservation on both origin and destination.
                BigDecimal quantidadeAbater = BigDecimalUtil.getRounded(rsetItensMae.getBigDecimal("QTDFILHA"), 4);

                wmsHelper.atualizaEstoqueTarefa(itemMaeVO, quantidadeAbater.negate(), quantidadeAbater.negate(), null);

                // Example: parent QTDORIG 12 and child share 5 leave 7, so the parent keeps going
                // with 5 less on each side; a share of 12 leaves 0, so the parent item is
                // cancelled and both it and the child item are marked TRIADO "S".
                BigDecimal qtdRestanteItemTarefa = BigDecimalUtil
                        .getRounded(itemMaeVO.asBigDecimal("QTDORIG").subtract(quantidadeAbater), 4);

                // The link between the child item and this parent item is removed in every open
                // case, before the parent item is updated.
                dwfEntityFacade.removeEntity("LigacaoSeparacaoAgrupada",
                        new Object[]{rsetItensMae.getBigDecimal("NUSEPFILHA"), rsetItensMae.getBigDecimal("SEQITTFILHA"),
                                rsetItensMae.getBigDecimal("NUSEPARACAO"), rsetItensMae.getBigDecimal("SEQUENCIA")});

                if (qtdRestanteItemTarefa.doubleValue() > 0.0) {
                    itemMaeVO.setProperty("QTDORIG", itemMaeVO.asBigDecimal("QTDORIG").subtract(quantidadeAbater));
                    itemMaeVO.setProperty("QTDDEST", itemMaeVO.asBigDecimal("QTDDEST").subtract(quantidadeAbater));

                    itemMaeEntity.setValueObject((EntityVO) itemMaeVO);

                } else {
                    itemMaeVO.setProperty("SITUACAO", "C");
                    itemMaeVO.setProperty("TRIADO", "S");
                    itemMaeEntity.setValueObject((EntityVO) itemMaeVO);

                    PersistentLocalEntity itemFilhaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
                            new Object[]{separacaoVO.asBigDecimal("NUTAREFA"), rsetItensMae.getBigDecimal("SEQITTFILHA")});
                    DynamicVO itemFilhaVO = (DynamicVO) itemFilhaEntity.getValueObject();
                    itemFilhaVO.setProperty("TRIADO", "S");
                    itemFilhaEntity.setValueObject((EntityVO) itemFilhaVO);

                }
            }
        }

        JdbcUtils.closeResultSet(rsetItensMae);

        // If the parent still has any item not cancelled it stays; otherwise the parent
        // separation, its task, items and auxiliary addresses are removed, after its dependent
        // replenishments.
        if (sepMaeVO != null) {

            NativeSql sqlExisteTarefaMaePendente = new NativeSql(jdbc);
            sqlExisteTarefaMaePendente.setIdStatementFromCache("CancelamentoSeparacao_sqlExisteTarefaMaeEmAndamento");
            sqlExisteTarefaMaePendente.setReuseStatements(true);
            sqlExisteTarefaMaePendente.appendSql(" SELECT 1  ");
            sqlExisteTarefaMaePendente.appendSql(" FROM TGWITT ITTM ");
            sqlExisteTarefaMaePendente.appendSql(" WHERE ");
            sqlExisteTarefaMaePendente.appendSql(" ITTM.NUTAREFA = :NUTAREFA ");
            sqlExisteTarefaMaePendente.appendSql(" AND ITTM.SITUACAO NOT IN ('C') ");

            sqlExisteTarefaMaePendente.setNamedParameter("NUTAREFA", sepMaeVO.asBigDecimal("NUTAREFA"));

            ResultSet rsetExisteTarefaMaeInciada = sqlExisteTarefaMaePendente.executeQuery();

            try {
                if (rsetExisteTarefaMaeInciada.next()) {
                    return;
                }
            } finally {
                JdbcUtils.closeResultSet(rsetExisteTarefaMaeInciada);
            }

            cancelarRessuprimento(sepMaeVO.asBigDecimal("NUTAREFA"));

            dwfEntityFacade.removeByCriteria(
                    new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{sepMaeVO.asBigDecimal("NUTAREFA")}));
            dwfEntityFacade.removeByCriteria(
                    new FinderWrapper("Separacao", "this.NUSEPARACAO = ?", new Object[]{sepMaeVO.asBigDecimal("NUSEPARACAO")}));
            dwfEntityFacade.removeByCriteria(
                    new FinderWrapper("Tarefa", "this.NUTAREFA = ?", new Object[]{sepMaeVO.asBigDecimal("NUTAREFA")}));
            dwfEntityFacade.removeByCriteria(new FinderWrapper("EnderecoAuxiliar", "this.NUSEPARACAO = ?",
                    new Object[]{sepMaeVO.asBigDecimal("NUSEPARACAO")}));

        }
    }

    /**
     * Apos cancelamento da separação, verifica se é necessario liberar a doca a partir da separacao cancelada.
     *
     * @param separacaoVO
     * @throws Exception
     */
    private void liberarDocaSeparacao(DynamicVO separacaoVO) throws Exception {
        BigDecimal codDoca = separacaoVO.asBigDecimal("CODDOCA");
        BigDecimal codEmpOC = separacaoVO.asBigDecimal("CODEMPOC");
        BigDecimal ordemCarga = separacaoVO.asBigDecimal("ORDEMCARGA");

        DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);

        // The dock is freed only when its address holds no stock, no other separation uses it
        // (this one excluded) and it is not reserved for this load.
        if (!WmsHelper.existeEstoqueEndereco(docaVO.asBigDecimal("CODEND"))
                && !wmsHelper.docaReUtilizada(codDoca, BigDecimal.ZERO, separacaoVO.asBigDecimal("NUSEPARACAO"))
                && !wmsHelper.docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {

            wmsHelper.setaDocaLiberada(codDoca);

        }
    }

    /**
     * Esse método ira corrigir a numeracao dos volumes da conferencia de forma continua.
     *
     * @param nuConferencia
     * @throws Exception
     */
    private int corrigeNumeracaoVolumesConferencia(BigDecimal nuConferencia) throws Exception {

        FinderWrapper finderIvl = new FinderWrapper("ItemVolume", "this.NUCONFERENCIA = ?", new Object[]{nuConferencia});
        finderIvl.setOrderBy("this.NUMVOL");

        Collection<?> itensVolumeConferencia = dwfEntityFacade.findByDynamicFinder(finderIvl);

        // Renumbers volumes into a gapless sequence starting at 1 while keeping their order.
        // Example: NUMVOL 2, 2, 5, 7 becomes 1, 1, 2, 3 and the method returns 3; rows already
        // holding the right number are not written.
        int numVol = 0;
        int ultimoNumVol = -1;

        for (Iterator<?> ite = itensVolumeConferencia.iterator(); ite.hasNext();) {
            PersistentLocalEntity ivlEntity = (PersistentLocalEntity) ite.next();
            DynamicVO ivlVO = (DynamicVO) ivlEntity.getValueObject();

            if (ultimoNumVol != ivlVO.asInt("NUMVOL")) {
                numVol++;
                ultimoNumVol = ivlVO.asInt("NUMVOL");
            }

            if (ivlVO.asInt("NUMVOL") != numVol) {
                ivlVO.setProperty("NUMVOL", BigDecimal.valueOf(numVol));
                ivlEntity.setValueObject((EntityVO) ivlVO);

            }

        }

        return numVol;

    }

    /**
     * Esse método ira agrupar os itens de volume da conferencia em registros de etiqueta de volume para a nota.
     *
     * @param sepVO
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void processaItensVolumeConferenciaPedido(DynamicVO sepVO) throws Exception {

        // Maps each volume number to the IDREV of the label record created for it, so all items of
        // one volume share a single record.
        Map<BigDecimal, BigDecimal> idrevPorNumvol = new HashMap<>();

        BigDecimal nuNota = sepVO.asBigDecimal("NUNOTA");

        // A note that exists only among excluded headers aborts the processing with a message
        // naming it.
        if (isNotaCancelada(nuNota, dwfEntityFacade)) {
            throw new Exception(I18nServerSideBundle.getString("msgPedidoCanceladoConferencia", ExpedicaoMercadoriaHelper.class,
                    new Object[]{nuNota}));
        }

        // Label sequences continue from the current maximum for the note, load and company.
        // Example: maximum 3 and volumes 1 and 2 give SEQETIQUETA 4 and 5.
        BigDecimal seqEtiqueta = buscaSequenciaEtiquetaVolume(nuNota, sepVO.asBigDecimal("ORDEMCARGA"),
                sepVO.asBigDecimal("CODEMPOC"), jdbc);

        FinderWrapper finderIvl = new FinderWrapper("ItemVolume", "this.NUCONFERENCIA = ?",
                new Object[]{sepVO.asBigDecimal("NUCONFERENCIA")});
        finderIvl.setOrderBy("this.NUMVOL");

        Collection<?> itensVolume = dwfEntityFacade.findByDynamicFinder(finderIvl);

        boolean registraTipoCaixa = MGECoreParameter.getParameterAsBoolean("wms.usa.registro.tipo.caixa");

        int numVolume = 0;
        BigDecimal metroCubico = BigDecimal.ZERO;
        BigDecimal pesoCaixa = BigDecimal.ZERO;
        BigDecimal pesoProdutos = BigDecimal.ZERO;

        for (Iterator<?> ite = itensVolume.iterator(); ite.hasNext();) {
            PersistentLocalEntity ivlEntity = (PersistentLocalEntity) ite.next();
            DynamicVO ivlVO = (DynamicVO) ivlEntity.getValueObject();

            // With the box-type parameter on and a box code set, each item adds PESOBRUTO times
            // QTDUNPAD; box cubic metres and empty weight are added once whenever the volume
            // number changes, and numVolume starting at 0 works because volumes were renumbered
            // from 1.
            if (registraTipoCaixa && ivlVO.asBigDecimalOrZero("CODCAIXA").intValue() != 0) {

                pesoProdutos = pesoProdutos
                        .add(ivlVO.asBigDecimal("Produto.PESOBRUTO").multiply(ivlVO.asBigDecimal("QTDUNPAD")));

                if (numVolume != ivlVO.asInt("NUMVOL")) {
                    metroCubico = metroCubico.add(ivlVO.asBigDecimal("TipoCaixa.M3"));
                    pesoCaixa = pesoCaixa.add(ivlVO.asBigDecimal("TipoCaixa.PESOCXVAZIO"));
                    numVolume = ivlVO.asInt("NUMVOL");
                }

            }

            BigDecimal numVol = ivlVO.asBigDecimal("NUMVOL");
            BigDecimal idRev = idrevPorNumvol.get(numVol);

            if (idRev == null) {
                seqEtiqueta = seqEtiqueta.add(BigDecimal.ONE);

                DynamicVO revVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroEtiquetaVolume");
                revVO.setProperty("NUSEPARACAO", sepVO.asBigDecimal("NUSEPARACAO"));
                revVO.setProperty("NUNOTA", nuNota);
                revVO.setProperty("SEQETIQUETA", seqEtiqueta);
                revVO.setProperty("DHINC", TimeUtils.getNow());
                revVO.setProperty("EXIGECONF", "S");
                revVO.setProperty("CODUSUCONF", AuthenticationInfo.getCurrent().getUserID());

                // The record is re-read after creation to obtain the IDREV generated for it.
                PersistentLocalEntity revEntity = dwfEntityFacade.createEntity("RegistroEtiquetaVolume", (EntityVO) revVO);
                revVO = (DynamicVO) revEntity.getValueObject();
                idRev = revVO.asBigDecimal("IDREV");
                idrevPorNumvol.put(numVol, idRev);
            }

            ivlVO.setProperty("IDREV", idRev);
            ivlEntity.setValueObject((EntityVO) ivlVO);
        }

        // QTDVOL becomes the count of every TGWREV row of the note, including records created by
        // earlier calls.
        atualizaQtdVolNota(nuNota, dwfEntityFacade, jdbc);

        // Box and product weights are added to the header's existing PESOBRUTO and M3 only when at
        // least one boxed volume was seen.
        if (registraTipoCaixa && numVolume != 0) {
            pesoCaixa = pesoCaixa.add(pesoProdutos);
            somaPesoVolumeNota(pesoCaixa, metroCubico, dwfEntityFacade, nuNota);
        }

    }

    /**
     * Returns false when the header exists, true when it is missing but listed among excluded
     * headers, and false when it is found in neither.
     */
    private boolean isNotaCancelada(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {

        try {
            dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        } catch (FinderException e1) {
            if (!dwfEntityFacade
                    .findByDynamicFinder(new FinderWrapper("CabecalhoNotaExcluida", "this.NUNOTA = ?", new Object[]{nuNota}))
                    .isEmpty()) {
                return true;
            }
        }

        return false;

    }

    private void atualizaQtdVolNota(BigDecimal nuNota, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {

        NativeSql queQtdVolumes = new NativeSql(jdbc);
        queQtdVolumes.appendSql("SELECT COUNT(*) FROM TGWREV WHERE NUNOTA = :NUNOTA");
        queQtdVolumes.setNamedParameter("NUNOTA", nuNota);
        BigDecimal qtdVol = BigDecimal.ZERO;

        ResultSet rset = queQtdVolumes.executeQuery();

        try {
            if (rset.next()) {
                qtdVol = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

        cabVO.setProperty("QTDVOL", qtdVol);
        cabVO.setProperty("DTALTER", TimeUtils.getNow());

        cabEntity.setValueObject((EntityVO) cabVO);

    }

    private void somaPesoVolumeNota(BigDecimal pesoTotal, BigDecimal metroCubicoTotal, EntityFacade dwfEntityFacade,
                                    BigDecimal nuNota) throws Exception {

        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

        cabVO.setProperty("PESOBRUTO", cabVO.asBigDecimalOrZero("PESOBRUTO").add(pesoTotal));
        cabVO.setProperty("M3", cabVO.asBigDecimalOrZero("M3").add(metroCubicoTotal));

        cabEntity.setValueObject((EntityVO) cabVO);

    }

    private BigDecimal buscaSequenciaEtiquetaVolume(BigDecimal nuNota, BigDecimal ordemCarga, BigDecimal codEmp, JdbcWrapper jdbc)
            throws Exception {

        // A resource lock keyed by the note number is taken before reading the maximum, so
        // sequence reads for the same note are serialized by that lock.
        TXLock.getSingleton().lockResource(ExpedicaoMercadoriaHelper.class.getName() + ":buscaSequenciaEtiquetaVolume.NUNOTA=" + nuNota);

        NativeSql maxSeq = new NativeSql(jdbc);

        maxSeq.loadSql(LoaderSql.class, "queSequenciaEtiquetasVolume.sql");
        maxSeq.setNamedParameter("NUNOTA", nuNota);
        maxSeq.setNamedParameter("ORDEMCARGA", ordemCarga);
        maxSeq.setNamedParameter("CODEMP", codEmp);

        ResultSet rset = maxSeq.executeQuery();
        BigDecimal seqEtiqueta = BigDecimal.ZERO;

        try {
            if (rset.next()) {
                // A missing row or null maximum gives zero, so the first label of a note receives
                // sequence 1.
                seqEtiqueta = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        return seqEtiqueta;

    }

    /**
     * Valida a onda de separação das notas
     *
     * @return Retorna a Lista das notas e OC para ser efetuado a separação
     * @throws Exception
     */
    public Map<Pair, Collection<BigDecimal>> validarOndaSeparacao(Element parametros) throws Exception {
        // Groups the accepted note numbers by a Pair of ORDEMCARGA and CODEMPWMS; this map is
        // later handed to validarDocasSaida.
        Map<Pair, Collection<BigDecimal>> listaWMSPorOC = new HashMap<>();

        ResultSet rsItensNotaSeparacao = null;

        NativeSql queNotasSeparacao = new NativeSql(jdbc);
        queNotasSeparacao.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queNotasSeparacao.sql");

        // The note selection is written into the placeholder either as an IN list of the request's
        // "nota" children or as a load and company filter bound from the request attributes.
        if (!enviadoPorOC()) {

            Element notasElem = XMLUtils.getChild(parametros, "notas");
            StringUtils.replaceString("/*WHERE_CAB*/", SQLUtils.buildINClauseByValues("CAB.NUNOTA",
                    XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "nota")), queNotasSeparacao.getSqlBuf());

        } else {
            StringUtils
                    .replaceString("/*WHERE_CAB*/", "CAB.ORDEMCARGA = :ORDEMCARGA AND CAB.CODEMP = :CODEMP", queNotasSeparacao.getSqlBuf());

            queNotasSeparacao.setNamedParameter("ORDEMCARGA", XMLUtils.getAttributeAsBigDecimal(parametros, "ORDEMCARGA"));
            queNotasSeparacao.setNamedParameter("CODEMP", XMLUtils.getAttributeAsBigDecimal(parametros, "CODEMP"));

        }

        NativeSql queItensNotaSeparacao = new NativeSql(jdbc);
        queItensNotaSeparacao.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queItensNotaSeparacao.sql");
        queItensNotaSeparacao.setReuseStatements(true);

        // The items query is narrowed to one note and reused for every note of the batch.
        StringUtils.replaceString("$NOTAS", "CAB.NUNOTA = :NUNOTA", queItensNotaSeparacao.getSqlBuf());

        ResultSet rsNotasSeparacao = null;

        Element mensagens = new Element("mensagens");

        // The validator keeps state across notes, so mixing automatic and manual WMS, different
        // company cut settings or different separation types in one batch fails.
        ValidadorExpedicao validadorExpedicao = new ValidadorExpedicao();

        boolean itensPendenteEnvio = false;
        try {
            rsNotasSeparacao = queNotasSeparacao.executeQuery();
            while (rsNotasSeparacao.next()) {
                // A NotaIgnoradaException only records the note and moves on; any other exception
                // aborts the whole validation.
                try {

                    validadorExpedicao.validarUtilizacaoWMS(rsNotasSeparacao);
                    // Overwritten for each note, but validarTipoSeparacao throws when the type
                    // changes, so the value left is shared by every accepted note.
                    tipoOndaSeparacao = validadorExpedicao.validarTipoSeparacao(rsNotasSeparacao);
                    utilizaEnderecoFlutuante = validadorExpedicao.validarEnderecoFlutuante(rsNotasSeparacao);
                    validadorExpedicao.validarMultiEmpresa(rsNotasSeparacao);
                    validadorExpedicao.validarValidaAgrupamentoMinimo(rsNotasSeparacao);
                    validadorExpedicao.validarNotasConfirmadas(rsNotasSeparacao);
                    // validarOrdemCarga reads tipoOndaSeparacao, so it must run after the type has
                    // been stored above.
                    validadorExpedicao.validarOrdemCarga(rsNotasSeparacao);

                    DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                            rsNotasSeparacao.getBigDecimal("NUNOTA"));

                    CACHelper helper = new CACHelper();
                    helper.validaParceiroSefazSuframa(notaVO);

                    queItensNotaSeparacao.setNamedParameter("NUNOTA", rsNotasSeparacao.getBigDecimal("NUNOTA"));
                    rsItensNotaSeparacao = queItensNotaSeparacao.executeQuery();
                    // Each item must have a bar code; itensPendenteEnvio turns true as soon as any
                    // note returns any item.
                    while (rsItensNotaSeparacao.next()) {

                        validarCodBarrasProdutos(rsItensNotaSeparacao);

                        if (paramSeparacaoPorAreaConferencia) {
                            validadorExpedicao.validarCodVolumeResumoEntrega(rsNotasSeparacao, rsItensNotaSeparacao);
                        }
                        itensPendenteEnvio = true;
                    }

                    try {
                        LiberacaoAlcadaHelper.validarLiberacoesPendentes(rsNotasSeparacao.getBigDecimal("NUNOTA"));
                    } catch (LiberacaoAlcadaHelper.LiberacaoPendenteException e) {
                        // Pending approvals do not abort the batch; the note is ignored and listed
                        // with the approval message.
                        throw new NotaIgnoradaException(rsNotasSeparacao, e.getMessage());
                    }

                    Pair ordemCarga = new Pair(rsNotasSeparacao.getBigDecimal("ORDEMCARGA"),
                            rsNotasSeparacao.getBigDecimal("CODEMPWMS"));

                    if (listaWMSPorOC.containsKey(ordemCarga)) {
                        listaWMSPorOC.get(ordemCarga).add(rsNotasSeparacao.getBigDecimal("NUNOTA"));
                    } else {
                        listaWMSPorOC.put(ordemCarga,
                                new ArrayList<>(Arrays.asList(rsNotasSeparacao.getBigDecimal("NUNOTA"))));
                    }
                } catch (NotaIgnoradaException e) {
                    validadorExpedicao.putNotaIgnorada(e);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsItensNotaSeparacao);
            JdbcUtils.closeResultSet(rsNotasSeparacao);
        }

        // Sent by load: every load in the result is marked as sent. Otherwise, when no note had
        // items, the first non-zero load not yet sent triggers a prompt to close it and the
        // service is cancelled.
        if (enviadoPorOC()) {
            for (Pair ordemCarga : listaWMSPorOC.keySet()) {
                BigDecimal oc = (BigDecimal) ordemCarga.getFirst();
                BigDecimal codEmpOC = (BigDecimal) ordemCarga.getSecond();

                setOrdemCargaEnviada(codEmpOC, oc);
            }
        } else if (!itensPendenteEnvio) {
            for (Pair ordemCarga : listaWMSPorOC.keySet()) {
                BigDecimal oc = (BigDecimal) ordemCarga.getFirst();
                BigDecimal codEmpOC = (BigDecimal) ordemCarga.getSecond();

                if (oc.intValue() == 0 || wmsHelper.ordemCargaEnviadaWMS(codEmpOC, oc)) {
                    continue;
                }

                Element response = new Element("response");
                XMLUtils.addContentElement(response, "CODEMPOC", codEmpOC);
                XMLUtils.addContentElement(response, "ORDEMCARGA", oc);

                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.expedicao.encerrarOC", response);

                throw new ServiceCanceledException();
            }
        }

        // Any ignored note makes the client show the whole list and cancels the service, so a map
        // is returned only when no note was ignored.
        if (!validadorExpedicao.getNotasIgnoradas().isEmpty()) {
            for (NotaIgnoradaException notaIgnorada : validadorExpedicao.getNotasIgnoradas()) {

                Element mensagem = new Element("mensagem");
                XMLUtils.addContentElement(mensagem, "NUNOTA", notaIgnorada.nunota);
                XMLUtils.addContentElement(mensagem, "CODPARC", notaIgnorada.codParc);
                XMLUtils.addContentElement(mensagem, "NOMEPARC", notaIgnorada.nomeParc);
                XMLUtils.addContentElement(mensagem, "CODEMPWMS", notaIgnorada.codEmp);
                XMLUtils.addContentElement(mensagem, "DESCREMP", notaIgnorada.descrEmp);
                XMLUtils.addContentElement(mensagem, "ORDEMCARGA", notaIgnorada.ordemCarga);
                XMLUtils.addContentElement(mensagem, "MENSAGEM", notaIgnorada.msg);
                mensagens.addContent(mensagem);

            }

            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.expedicao.validarPedidos", mensagens);
            throw new ServiceCanceledException();
        }
        return listaWMSPorOC;
    }

    /**
     * Confirma os cortes para pedidos com ficha do WMS definida
     *
     * @param pedidos Elemento com os pedidos e respectivas quantidades a serem cortadas
     * @throws Exception
     */
    public boolean confirmarCorteProduto(Collection<Element> pedidos) throws Exception {
        BigDecimal nuNota;
        BigDecimal sequencia;
        BigDecimal qtdCorte;
        BigDecimal qtdNecessariaPopUp;
        BigDecimal qtdNecessariaPedido;
        BigDecimal codMotCorte;

        boolean gerarBackOrder;
        boolean retirarOCdoPedido;
        boolean realizouCorte = false;

        PersistentLocalEntity itemPedidoEntity;
        DynamicVO itemPedidoVO;

        Map<BigDecimal, DynamicVO> backOrdersPedido = new HashMap<>();
        DynamicVO backOrderVO;
        DynamicVO itemBackOrderVO;
        PersistentLocalEntity itemBackOrderEntity;

        for (Element pedido : pedidos) {
            // Entries with a cut of zero or less are skipped and do not count as a cut.
            qtdCorte = XMLUtils.getAttributeAsBigDecimalOrZero(pedido, "QTDCORTE");

            if (!(qtdCorte.doubleValue() > 0.0)) {
                continue;
            }

            nuNota = XMLUtils.getAttributeAsBigDecimal(pedido, "NUNOTA");
            sequencia = XMLUtils.getAttributeAsBigDecimal(pedido, "SEQUENCIA");
            qtdNecessariaPopUp = XMLUtils.getAttributeAsBigDecimal(pedido, "QTDNECESSARIA");
            codMotCorte = XMLUtils.getAttributeAsBigDecimalOrZero(pedido, "CODMOTCORTE");

            itemPedidoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, sequencia});
            itemPedidoVO = (DynamicVO) itemPedidoEntity.getValueObject();

            // Needed quantity is QTDNEG minus QTDENTREGUE minus (QTDCONFERIDA minus QTDWMS).
            // Example: 10 − 2 − (3 − 1) = 6, which must match the pop-up's QTDNECESSARIA or the
            // item is reported as changed.
            qtdNecessariaPedido = itemPedidoVO.asBigDecimal("QTDNEG").subtract(itemPedidoVO.asBigDecimal("QTDENTREGUE"))
                    .subtract(itemPedidoVO.asBigDecimal("QTDCONFERIDA").subtract(itemPedidoVO.asBigDecimalOrZero("QTDWMS")));

            if (qtdNecessariaPedido.doubleValue() != qtdNecessariaPopUp.doubleValue()) {
                throw new Exception(I18nServerSideBundle.getString("msgAlteracaoQtdProdutoPedido",
                        ExpedicaoMercadoriaHelper.class, new Object[]{itemPedidoVO.asBigDecimal("CODPROD"), nuNota, sequencia}));
            }
            // The cut is recorded by raising QTDCONFERIDA, and the item is saved before the bound
            // check that follows.
            itemPedidoVO.setProperty("QTDCONFERIDA", itemPedidoVO.asBigDecimal("QTDCONFERIDA").add(qtdCorte));

            itemPedidoEntity.setValueObject((EntityVO) itemPedidoVO);

            // Only integer parts are compared: a cut of 6.5 against 6 needed compares 6 with 6 and
            // passes.
            if (qtdCorte.intValue() > qtdNecessariaPopUp.intValue()) {
                throw new Exception(String.format("A quantidade de corte não pode ser superior à quantidade solicitada no pedido, "
                                + "Produto: %s, Pedido: %s, Sequencia: %s. Verifique !", itemPedidoVO.asBigDecimal("CODPROD"),
                        nuNota, sequencia));
            }

            // A non-zero motive stores a HistoricoCorteWMS row; without one, the mgewms parameter
            // makes the motive mandatory for any cut with a non-zero integer part.
            if (codMotCorte.intValue() != 0) {
                DynamicVO historicoCorteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCorteWMS");
                historicoCorteVO.setProperty("NUNOTA", itemPedidoVO.asBigDecimal("NUNOTA"));
                historicoCorteVO.setProperty("SEQUENCIA", itemPedidoVO.asBigDecimal("SEQUENCIA"));
                historicoCorteVO.setProperty("QTDCORTE", qtdCorte);
                historicoCorteVO.setProperty("CODMOTCORTE", codMotCorte);

                dwfEntityFacade.createEntity("HistoricoCorteWMS", (EntityVO) historicoCorteVO);
            } else {
                if (MGECoreParameter.getParameterAsBoolean("mgewms.habilita.motivo.corte.obrigatorio")) {
                    if (qtdCorte.intValue() != 0) {
                        throw new Exception(
                                String.format("O Motivo de Corte deve ser preenchido para o Produto: %s, Pedido: %s, Sequencia: %s. Verifique!",
                                        itemPedidoVO.asBigDecimal("CODPROD"), nuNota, sequencia));
                    }
                }
            }

            // RETIRAROC removes the load from the whole note header, not only from this item.
            retirarOCdoPedido = XMLUtils.getAttributeAsBoolean(pedido, "RETIRAROC");
            if (retirarOCdoPedido) {
                PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
                        new Object[]{itemPedidoVO.asBigDecimal("NUNOTA")});
                DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
                cabVO.setProperty("ORDEMCARGA", null);
                cabEntity.setValueObject((EntityVO) cabVO);
            }

            realizouCorte = true;

            gerarBackOrder = XMLUtils.getAttributeAsBoolean(pedido, "BACKORDER");

            // One back-order header is created per original note within this call and reused for
            // its other cut items through the map.
            if (gerarBackOrder) {
                if (backOrdersPedido.containsKey(nuNota)) {
                    backOrderVO = backOrdersPedido.get(nuNota);
                } else {
                    backOrderVO = gerarCabecalhoBackOrder(nuNota, dwfEntityFacade);
                    backOrdersPedido.put(nuNota, backOrderVO);
                }

                // The back-order item copies the original item, drops its key and references, and
                // carries the cut amount as QTDNEG with every other quantity zeroed.
                itemBackOrderVO = itemPedidoVO.buildClone();
                itemBackOrderVO.setPrimaryKey(null);
                itemBackOrderVO.clearReferences();

                itemBackOrderVO.setProperty("NUNOTA", backOrderVO.asBigDecimal("NUNOTA"));
                itemBackOrderVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                itemBackOrderVO.setProperty("QTDNEG", BigDecimal.ZERO);
                itemBackOrderVO.setProperty("QTDWMS", BigDecimal.ZERO);
                itemBackOrderVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
                itemBackOrderVO.setProperty("QTDNEG", qtdCorte);
                itemBackOrderVO.setProperty("OBSERVACAO", "Pedido Gerado pelo WMS");

                // Created first so it exists for the value recalculation, then saved again with
                // the recalculated totals before the header is totalized.
                itemBackOrderEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemBackOrderVO);

                // Recalcula Total Item
                recalcularTotalItem(itemBackOrderVO);

                itemBackOrderEntity.setValueObject((EntityVO) itemBackOrderVO);

                // Totaliza a nota de back order
                totalizarNota(backOrderVO);

                // Links the back-order item to the original item it stems from.
                atualizarVar(dwfEntityFacade, itemBackOrderVO, itemPedidoVO);

            }

        }
        return realizouCorte;
    }

    private void atualizarVar(EntityFacade dwfEntityFacade, DynamicVO itemBackOrderVO, DynamicVO itemAtendidoVO) throws Exception {
        // Looks for the link row between back-order item and original item; when none exists a new
        // one is built and created after the update.
        Collection<?> itemVars = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                "CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NUNOTAORIG = ?  AND this.SEQUENCIAORIG = ?",
                new Object[]{itemBackOrderVO.asBigDecimal("NUNOTA"), itemBackOrderVO.asBigDecimal("SEQUENCIA"),
                        itemAtendidoVO.asBigDecimal("NUNOTA"), itemAtendidoVO.asBigDecimal("SEQUENCIA")}));
        PersistentLocalEntity itemVarEntity = null;
        DynamicVO itemVarVO = null;

        if (itemVars.isEmpty()) {
            itemVarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

            itemVarVO.setProperty("NUNOTA", itemBackOrderVO.asBigDecimal("NUNOTA"));
            itemVarVO.setProperty("SEQUENCIA", itemBackOrderVO.asBigDecimal("SEQUENCIA"));

            itemVarVO.setProperty("NUNOTAORIG", itemAtendidoVO.asBigDecimal("NUNOTA"));
            itemVarVO.setProperty("SEQUENCIAORIG", itemAtendidoVO.asBigDecimal("SEQUENCIA"));
        } else {
            itemVarEntity = (PersistentLocalEntity) itemVars.iterator().next();
            itemVarVO = (DynamicVO) itemVarEntity.getValueObject();
        }

        // QTDATENDIDA is increased by the back-order item's QTDNEG, treating a missing value as
        // zero.
        itemVarVO.setProperty("QTDATENDIDA", itemVarVO.asBigDecimalOrZero("QTDATENDIDA").add(itemBackOrderVO.asBigDecimalOrZero("QTDNEG")));

        if (itemVarEntity != null) {
            itemVarEntity.setValueObject((EntityVO) itemVarVO);
        } else {
            dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) itemVarVO);
        }
    }

    private void totalizarNota(DynamicVO backOrderVO) throws Exception {
        ImpostosHelpper impHelpper = null;
        // One ImpostosHelpper is kept as a JapeSession property and reused by every later
        // totalization in the same session.
        if (JapeSession.getProperty("impostos.helpper.cache") == null) {
            impHelpper = new ImpostosHelpper();
            JapeSession.putProperty("impostos.helpper.cache", impHelpper);
        } else {
            impHelpper = (ImpostosHelpper) JapeSession.getProperty("impostos.helpper.cache");
        }
        impHelpper.totalizarNota(backOrderVO.asBigDecimal("NUNOTA"));
        impHelpper.salvarNota();
    }

    private void recalcularTotalItem(DynamicVO itemBackOrderVO) throws Exception {
        CentralItemNota cin = null;
        // Same session-level reuse for CentralItemNota; values are recalculated as if QTDNEG had
        // changed on the item.
        if (JapeSession.getProperty("central.item.nota.cache") == null) {
            cin = new CentralItemNota();
            JapeSession.putProperty("central.item.nota.cache", cin);
        } else {
            cin = (CentralItemNota) JapeSession.getProperty("central.item.nota.cache");
        }
        cin.recalcularValores("QTDNEG", null, itemBackOrderVO, itemBackOrderVO.asBigDecimal("NUNOTA"));
    }

    private DynamicVO gerarCabecalhoBackOrder(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        // The back order starts as a copy of the original header with key, number, load, date and
        // every NF-e identity field cleared, so it carries none of the original invoice's protocol
        // data.
        DynamicVO backOrderVO = cabVO.buildClone();

        backOrderVO.setPrimaryKey(null);

        backOrderVO.setProperty("NUNOTA", null);
        backOrderVO.setProperty("ORDEMCARGA", null);

        backOrderVO.setProperty("DANFE", null);
        backOrderVO.setProperty("CHAVENFE", null);
        backOrderVO.setProperty("NUMALEATORIO", null);
        backOrderVO.setProperty("NUMPROTOC", null);
        backOrderVO.setProperty("DHPROTOC", null);
        backOrderVO.setProperty("NULOTENFE", null);
        backOrderVO.setProperty("STATUSNFE", null);
        backOrderVO.setProperty("TPEMISNFE", null);
        backOrderVO.setProperty("NUMREGDPEC", null);
        backOrderVO.setProperty("DHREGDPEC", null);

        backOrderVO.setProperty("CODMAQ", null);
        backOrderVO.setProperty("NUNOTAPEDFRET", null);
        backOrderVO.setProperty("NUREM", null);

        backOrderVO.setProperty("DTNEG", null);

        backOrderVO.clearReferences();

        dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) backOrderVO);

        return backOrderVO;
    }

    /**
     * Valida a presença dos cod de barra para cada produto
     *
     * @param rsItensEnvioSeparacao
     * @throws Exception
     */
    private void validarCodBarrasProdutos(ResultSet rsItensEnvioSeparacao) throws Exception {

        // Built on the first item and reused for every later item of the same helper.
        if (queBuscaCodBarrasPorCodprod == null) {
            queBuscaCodBarrasPorCodprod = new NativeSql(jdbc);
            queBuscaCodBarrasPorCodprod.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queBuscaCodBarrasPorCodprod.sql");
            queBuscaCodBarrasPorCodprod.setReuseStatements(true);
        }

        queBuscaCodBarrasPorCodprod.setNamedParameter("CODPROD", rsItensEnvioSeparacao.getBigDecimal("CODPROD"));
        queBuscaCodBarrasPorCodprod.setNamedParameter("CONTROLE", rsItensEnvioSeparacao.getString("CONTROLE"));
        ResultSet rsBuscaCodBarrasPorCodprod = null;

        try {
            rsBuscaCodBarrasPorCodprod = queBuscaCodBarrasPorCodprod.executeQuery();
            // Any returned row counts as having a bar code; no row throws naming the product code
            // and description.
            if (!rsBuscaCodBarrasPorCodprod.next()) {
                throw new Exception(I18nServerSideBundle.getString("msgProdutoSemCodBarra", ExpedicaoMercadoriaHelper.class,
                        new Object[]{rsItensEnvioSeparacao.getBigDecimal("CODPROD"), rsItensEnvioSeparacao.getString("DESCRPROD")}));
            }
        } finally {
            JdbcUtils.closeResultSet(rsBuscaCodBarrasPorCodprod);
        }
    }

    /**
     * Método para solicitar as docas de saída no popUp "br.com.meldaria.mgewms.expedicao.selecaoDocas", ou usar as docas
     * já informadas, validando e reservando as docas
     *
     * @param notas
     * @throws Exception
     */
    public void validarDocasSaida(Map<Pair, Collection<BigDecimal>> notas) throws Exception {

        DocaSaidaValidador docasSaidaInfo;

        // Counter and guarantee waves assign docks per note; every other wave assigns them per
        // load.
        if (tipoOndaSeparacao.equals(TipoOnda.SEPARACAO_BALCAO) || tipoOndaSeparacao.equals(TipoOnda.REMESSA_GARANTIA)) {
            docasSaidaInfo = new DocaSaidaValidadorImpl();
        } else {
            docasSaidaInfo = new ValidadorDocaSaidaPorOCImpl();
        }

        // With no dock info the validator asks the client, which may cancel the service; otherwise
        // the docks and shipping date come from the stored element.
        if (docaInfoElement == null) {
            setDtSeparacao(TimeUtils.getNow());
            docasSaidaInfo.solicitarDocas(notas);
        } else {
            docasSaidaInfo.build(docaInfoElement);
            setDtSeparacao(XMLUtils.getAttributeAsTimestamp(docaInfoElement, "dataExpedicao"));
        }

        // Validation also reserves each dock and writes it to the notes or load.
        docasSaidaInfo.validar();
    }

    /**
     * Método para validar se a doca informada esta disponível para uso.
     *
     * @param codDoca
     * @param codEmpOC
     * @param ordemCarga
     * @throws Exception
     */
    private void validarDocaSelecionada(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        ResultSet rsBuscaDocasRecebimento = null;
        ResultSet rsBuscaDocasSeparacao = null;

        DynamicVO docaVO;

        StringBuffer msgValidacaoDoca = new StringBuffer();
        boolean separacaoPorOC = false;

        try {

            // A receiving on this dock outside situation 6 with a note not 'C' counts as the dock
            // being in use.
            if (queBuscaDocasRecebimento == null) {
                queBuscaDocasRecebimento = new NativeSql(jdbc);
                queBuscaDocasRecebimento.setReuseStatements(true);
                queBuscaDocasRecebimento.appendSql(" SELECT REC.NURECEBIMENTO ");
                queBuscaDocasRecebimento.appendSql("  FROM TGWREC REC ");
                queBuscaDocasRecebimento.appendSql(" WHERE CODDOCA = :CODDOCA ");
                queBuscaDocasRecebimento.appendSql("   AND SITUACAO <> 6 ");
                queBuscaDocasRecebimento.appendSql("   AND EXISTS (SELECT RXN.NURECEBIMENTO ");
                queBuscaDocasRecebimento.appendSql("    \t\t\tFROM TGWRXN RXN ");
                queBuscaDocasRecebimento.appendSql(" \t\t\t   WHERE RXN.NURECEBIMENTO = REC.NURECEBIMENTO ");
                queBuscaDocasRecebimento.appendSql(" \t\t\t\t AND RXN.STATUSNOTA <> 'C') ");

            }

            queBuscaDocasRecebimento.setNamedParameter("CODDOCA", codDoca);

            rsBuscaDocasRecebimento = queBuscaDocasRecebimento.executeQuery();

            if (rsBuscaDocasRecebimento.next()) {
                msgValidacaoDoca.append(I18nServerSideBundle.getString("msgDocaUtilizadaRecebimento",
                        ExpedicaoMercadoriaHelper.class, new Object[]{codDoca, rsBuscaDocasRecebimento.getBigDecimal("NURECEBIMENTO")}));
            }

            // Lists separations on the dock outside situations 6 and 8 that still have a note not
            // 'C'.
            if (queBuscaDocasSeparacao == null) {
                queBuscaDocasSeparacao = new NativeSql(jdbc);
                queBuscaDocasSeparacao.setReuseStatements(true);
                queBuscaDocasSeparacao.appendSql(" SELECT ");
                queBuscaDocasSeparacao.appendSql("  SEP.NUSEPARACAO, ");
                queBuscaDocasSeparacao.appendSql("  SEP.CODEMPOC, ");
                queBuscaDocasSeparacao.appendSql("  SEP.ORDEMCARGA, ");
                queBuscaDocasSeparacao.appendSql(" \tCON.DESTFINAL ");
                queBuscaDocasSeparacao.appendSql(" FROM TGWSEP SEP  ");
                queBuscaDocasSeparacao
                        .appendSql(" \tLEFT JOIN TGWCON CON ON CON.NUCONFERENCIA = SEP.NUCONFERENCIA ");
                queBuscaDocasSeparacao.appendSql(" WHERE SEP.CODDOCA = :CODDOCA ");
                queBuscaDocasSeparacao.appendSql("   AND SEP.SITUACAO <> 6 ");
                queBuscaDocasSeparacao.appendSql("   AND SEP.SITUACAO <> 8 ");
                queBuscaDocasSeparacao.appendSql("   AND EXISTS (SELECT SXN.NUSEPARACAO ");
                queBuscaDocasSeparacao
                        .appendSql(" \t\t\t\t  FROM TGWSXN SXN ");
                queBuscaDocasSeparacao
                        .appendSql(" \t\t\t\t WHERE SXN.NUSEPARACAO = SEP.NUSEPARACAO ");
                queBuscaDocasSeparacao
                        .appendSql(" \t\t\t\t   AND STATUSNOTA <> 'C') ");
                queBuscaDocasSeparacao.appendSql(" ORDER BY SEP.NUSEPARACAO ");

            }

            queBuscaDocasSeparacao.setNamedParameter("CODDOCA", codDoca);

            rsBuscaDocasSeparacao = queBuscaDocasSeparacao.executeQuery();

            // With load zero (per-note mode) every separation found is a conflict; with a load, a
            // separation of the same company and load only marks the dock as already used by this
            // load, and any other separation is a conflict.
            while (rsBuscaDocasSeparacao.next()) {
                if (ordemCarga.intValue() == 0) {
                    msgValidacaoDoca.append(I18nServerSideBundle.getString("msgSeparacao", ExpedicaoMercadoriaHelper.class,
                            new Object[]{rsBuscaDocasSeparacao.getBigDecimal("NUSEPARACAO")}));

                } else if (rsBuscaDocasSeparacao.getInt("CODEMPOC") == codEmpOC.intValue()
                        && rsBuscaDocasSeparacao.getInt("ORDEMCARGA") == ordemCarga.intValue()) {
                    separacaoPorOC = true;

                } else if (rsBuscaDocasSeparacao.getInt("CODEMPOC") == codEmpOC.intValue()
                        && rsBuscaDocasSeparacao.getInt("ORDEMCARGA") == ordemCarga.intValue()) {
                    continue;
                } else {
                    msgValidacaoDoca.append(I18nServerSideBundle.getString("msgSeparacaoOC", ExpedicaoMercadoriaHelper.class,
                            new Object[]{rsBuscaDocasSeparacao.getBigDecimal("NUSEPARACAO"),
                                    rsBuscaDocasSeparacao.getBigDecimal("ORDEMCARGA"), rsBuscaDocasSeparacao.getBigDecimal("CODEMPOC")}));
                }

            }

            docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);

            // Stock at the dock's address blocks it unless the dock is already used by this same
            // load.
            if (!separacaoPorOC && (WmsHelper.existeEstoqueEndereco(docaVO.asBigDecimal("CODEND")))) {
                msgValidacaoDoca.append(I18nServerSideBundle.getString("msgEstoqueNaDoca", ExpedicaoMercadoriaHelper.class));
            }

            // All conflicts are gathered first and thrown as one message, using the load-specific
            // text when a load was given.
            if (StringUtils.isNotEmpty(msgValidacaoDoca)) {

                if (ordemCarga.intValue() != 0) {
                    throw new Exception(I18nServerSideBundle.getString("msgDocaSelecionadaEmUso", ExpedicaoMercadoriaHelper.class,
                            new Object[]{ordemCarga, codEmpOC, codDoca, msgValidacaoDoca}));
                } else {
                    throw new Exception(I18nServerSideBundle.getString("msgDocaEmUso", ExpedicaoMercadoriaHelper.class,
                            new Object[]{codDoca, msgValidacaoDoca}));
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rsBuscaDocasRecebimento);
            JdbcUtils.closeResultSet(rsBuscaDocasSeparacao);
        }

    }

    /**
     * Atualiza o campo CODDOCA no pedido
     *
     * @param nuNota
     * @param codDoca
     * @throws Exception
     */
    private void atualizaCodDocaPedido(BigDecimal nuNota, BigDecimal codDoca) throws Exception {
        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

        cabVO.setProperty("CODDOCA", codDoca);
        cabEntity.setValueObject((EntityVO) cabVO);
    }

    /**
     * Marca a coluna SITUACAO da doca como (R) reservada
     *
     * @param codDoca
     * @throws Exception
     */
    private void reservarDoca(BigDecimal codDoca) throws Exception {
        PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
        DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();

        // "R" is the value the per-note and per-load validators set after a dock passes
        // validation.
        docaVO.setProperty("SITUACAO", "R");
        docaEntity.setValueObject((EntityVO) docaVO);

    }

    private void alterarDocaOrdemCarga(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
                new Object[]{codEmpOC, ordemCarga});

        DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
        ordemCargaVO.setProperty("CODDOCA", codDoca);

        ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);

        // After the load itself gets the dock, its order headers are updated too.
        atualizaDocaPedidosOC(codDoca, codEmpOC, ordemCarga);

    }

    /**
     * Updates order headers (TIPMOV 'P') of the load whose dock differs, and only those of
     * companies using WMS with a TOP whose UTILIZAWMS is not 'N'.
     */
    private void atualizaDocaPedidosOC(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        NativeSql updDocaPedidosOC = new NativeSql(jdbc);
        updDocaPedidosOC.appendSql(" UPDATE TGFCAB ");
        updDocaPedidosOC.appendSql(" SET CODDOCA = :CODDOCA ");
        updDocaPedidosOC.appendSql(" WHERE CODEMP = :CODEMP ");
        updDocaPedidosOC.appendSql("   AND ORDEMCARGA = :ORDEMCARGA ");
        updDocaPedidosOC.appendSql("   AND TIPMOV = 'P' ");
        updDocaPedidosOC.appendSql("   AND nullValue(CODDOCA,0) <> :CODDOCA ");
        updDocaPedidosOC.appendSql("   AND EXISTS( SELECT NUNOTA FROM TGFCAB CAB, TGFEMP EMP, TGFTOP TPO ");
        updDocaPedidosOC.appendSql("               WHERE CAB.NUNOTA = TGFCAB.NUNOTA ");
        updDocaPedidosOC.appendSql("                 AND CAB.CODEMP = EMP.CODEMP ");
        updDocaPedidosOC.appendSql("                 AND EMP.UTILIZAWMS = 'S' ");
        updDocaPedidosOC.appendSql("                 AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
        updDocaPedidosOC.appendSql("                 AND CAB.DHTIPOPER = TPO.DHALTER ");
        updDocaPedidosOC.appendSql("                 AND TPO.UTILIZAWMS <> 'N') ");
        updDocaPedidosOC.setNamedParameter("CODDOCA", codDoca);
        updDocaPedidosOC.setNamedParameter("CODEMP", codEmpOC);
        updDocaPedidosOC.setNamedParameter("ORDEMCARGA", ordemCarga);

        updDocaPedidosOC.executeUpdate();
    }

    /**
     * Método usado validar se a TOP usa WMS e se a nota não pertence a uma separação agrupada
     *
     * @param nuNota Numeração nota para ser estornada
     * @throws Exception
     */
    public void validarEstornoExpedicaoWMS(BigDecimal nuNota) throws Exception {

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        // A TOP with UTILIZAWMS "N" cannot be reversed through WMS.
        if ("N".equals(topVO.asString("UTILIZAWMS"))) {
            throw new Exception(I18nServerSideBundle.getString("msgTopNaoUtilizaWMS", ExpedicaoMercadoriaHelper.class,
                    new Object[]{nuNota, topVO.asBigDecimal("CODTIPOPER")}));
        }

        // Built once per helper; a note linked to any separation with NUSEPMAE or QTDCHECKOUTS set
        // is rejected as belonging to a grouped separation.
        if (queValidaSepAgrupada == null) {
            queValidaSepAgrupada = new NativeSql(jdbc);
            queValidaSepAgrupada.setReuseStatements(true);
            queValidaSepAgrupada.appendSql(" SELECT 1 ");
            queValidaSepAgrupada.appendSql(" \tFROM TGWSEP SEP ");
            queValidaSepAgrupada.appendSql(" \tINNER JOIN TGWSXN SXN ON(SXN.NUSEPARACAO = SEP.NUSEPARACAO)  ");
            queValidaSepAgrupada.appendSql("   WHERE SXN.NUNOTA = :NUNOTA ");
            queValidaSepAgrupada.appendSql("     AND (SEP.NUSEPMAE IS NOT NULL OR SEP.QTDCHECKOUTS IS NOT NULL) ");
        }

        queValidaSepAgrupada.setNamedParameter("NUNOTA", nuNota);
        ResultSet rsValidaSepAgrupada = null;

        try {
            rsValidaSepAgrupada = queValidaSepAgrupada.executeQuery();
            if (rsValidaSepAgrupada.next()) {
                throw new Exception(
                        I18nServerSideBundle.getString("msgNotaPertenceSepAgrupada", ExpedicaoMercadoriaHelper.class, new Object[]{nuNota}));
            }
        } finally {
            JdbcUtils.closeResultSet(rsValidaSepAgrupada);
        }

    }

    /**
     * Método usado para estornar a separação da nota
     *
     * @param nuNota Numeração nota para ser estornada
     * @throws Exception
     */
    public void estornoExpedicaoWMS(BigDecimal nuNota) throws Exception {
        DynamicVO tarVO;
        List<DynamicVO> itensTarefasEstornoSeparacao;
        PersistentLocalEntity ittEntity;
        DynamicVO ittVO;
        PersistentLocalEntity tarEntity;
        // This local helper shadows the field for the whole reversal.
        WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

        // Finds WMS items of a separation whose note item already has QTDENTREGUE different from
        // zero, which blocks the reversal.
        NativeSql queItensPendentesWMS = new NativeSql(jdbc);
        queItensPendentesWMS.setReuseStatements(true);
        queItensPendentesWMS.appendSql(" SELECT 1  ");
        queItensPendentesWMS.appendSql(" FROM TGWITE ITW  ");
        queItensPendentesWMS
                .appendSql(" INNER JOIN TGFITE ITE ON (ITE.NUNOTA = ITW.NUNOTA AND ITE.SEQUENCIA = ITW.SEQNOTA)  ");
        queItensPendentesWMS.appendSql("  WHERE ITW.NUSEPARACAO = :NUSEPARACAO  ");
        queItensPendentesWMS.appendSql(" AND ITE.QTDENTREGUE <> 0  ");

        Collection<?> separacoes = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("Separacao", "EXISTS (SELECT 1 FROM TGWSXN SXN "
                        + "WHERE SXN.NUSEPARACAO = this.NUSEPARACAO AND SXN.NUNOTA = ?)", new Object[]{nuNota}));

        for (Iterator<?> ite = separacoes.iterator(); ite.hasNext();) {
            PersistentLocalEntity sepEntity = (PersistentLocalEntity) ite.next();
            DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();

            int situacao = sepVO.asInt("SITUACAO");

            // Separations in situation 3 block the reversal when the note number is not zero.
            if (situacao == 3 && nuNota.intValue() != 0) {
                throw new Exception(I18nServerSideBundle.getString("msgConferenciaChkAndamento", ExpedicaoMercadoriaHelper.class));
            }

            queItensPendentesWMS.setNamedParameter("NUSEPARACAO", sepVO.asBigDecimal("NUSEPARACAO"));
            ResultSet rsItensPendentesWMS = null;
            try {
                rsItensPendentesWMS = queItensPendentesWMS.executeQuery();
                if (rsItensPendentesWMS.next()) {
                    throw new Exception(I18nServerSideBundle.getString("msgPedidoFaturado", ExpedicaoMercadoriaHelper.class));
                }
            } finally {
                JdbcUtils.closeResultSet(rsItensPendentesWMS);
            }

            BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

            // Every item found, whether open or already 'C', has its stock reservation reversed
            // and its dependencies cancelled; open ones are marked 'C' first.
            Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                    "ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO in ('A', 'C')", new Object[]{nuTarefa}));

            for (Iterator<?> ite2 = itensTarefa.iterator(); ite2.hasNext();) {
                ittEntity = (PersistentLocalEntity) ite2.next();
                ittVO = (DynamicVO) ittEntity.getValueObject();

                if (!"C".equals(ittVO.asString("SITUACAO"))) {
                    ittVO.setProperty("SITUACAO", "C");
                    ittEntity.setValueObject((EntityVO) ittVO);
                }

                wmsHelper.atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(), ittVO.asBigDecimal("QTDDEST").negate(),
                        null);
                wmsHelper.cancelaDependencias(ittVO);
            }

            // The original task is closed only when none of its items is still in progress.
            if (!wmsHelper.existeTarefaEmAndamento(nuTarefa)) {
                wmsHelper.finalizaTarefa(nuTarefa);
            }

            itensTarefasEstornoSeparacao = new ArrayList<>();

            // A new TRANSFERENCIA task receives the inverted items that send the goods back.
            tarEntity = wmsHelper.insereTarefa(WmsHelper.TipoTarefa.TRANSFERENCIA, null, null, null);
            tarVO = (DynamicVO) tarEntity.getValueObject();

            String where;

            // With stock at the dock address, finished items are inverted from the dock address;
            // otherwise every item not 'C' is inverted from its own destination.
            if (WmsHelper.existeEstoqueEndereco(sepVO.asBigDecimal("CODENDDOCA"))) {
                where = " this.NUTAREFA = ? AND this.SITUACAO = 'F' ";
                itensTarefasEstornoSeparacao = armazenaItensSeparacao(tarVO.asBigDecimal("NUTAREFA"), nuTarefa, where,
                        sepVO.asBigDecimal("CODENDDOCA"));
            } else {

                where = " this.NUTAREFA = ? AND (this.SITUACAO = 'E' OR this.SITUACAO NOT IN ('C','E')) ";
                itensTarefasEstornoSeparacao = armazenaItensSeparacao(tarVO.asBigDecimal("NUTAREFA"), nuTarefa, where, null);
            }

            wmsHelper.insereItensTarefa(WmsHelper.TipoTarefa.TRANSFERENCIA, tarVO.asBigDecimal("NUTAREFA"),
                    itensTarefasEstornoSeparacao);

            // Only WMS items of this note are removed; after the dock check, the note link and the
            // separation record are removed.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? AND this.NUNOTA = ? ",
                    new Object[]{sepVO.asBigDecimal("NUSEPARACAO"), nuNota}));

            // Verificar docas para liberação
            if (!WmsHelper.existeEstoqueEndereco(sepVO.asBigDecimal("CODENDDOCA"))
                    && !wmsHelper.docaReUtilizada(sepVO.asBigDecimal("CODDOCA"), BigDecimal.ZERO, sepVO.asBigDecimal("NUSEPARACAO"))
                    && !wmsHelper.docaReservadaOrdemCarga(sepVO.asBigDecimalOrZero("CODDOCA"), sepVO.asBigDecimalOrZero("CODEMPOC"),
                    sepVO.asBigDecimalOrZero("ORDEMCARGA"))) {
                wmsHelper.setaDocaLiberada(sepVO.asBigDecimalOrZero("CODDOCA"));
            }

            dwfEntityFacade.removeEntity("NotaSeparacao",
                    new Object[]{nuNota, sepVO.asBigDecimal("NUSEPARACAO")});
            dwfEntityFacade.removeEntity("Separacao", new Object[]{sepVO.asBigDecimal("NUSEPARACAO")});

        }

    }

    /**
     * Cria um lista de itens trazendo das tarefas a origem e o destino invertidos
     *
     * @param nuTarefaEstorno Numero da tarefa de estorno
     * @param nuTarefa Numero da tarefa a ser estornada
     * @return Retorna a Lista de Itens com as informações
     * @throws Exception
     */
    private List<DynamicVO> armazenaItensSeparacao(BigDecimal nuTarefaEstorno, BigDecimal nuTarefa, String where,
                                                   BigDecimal codEndDoca) throws Exception {

        // Items are read ordered by product and control, so the reversal task lists them in that
        // order.
        FinderWrapper finder = new FinderWrapper("ItemTarefa", where, new Object[]{nuTarefa});
        finder.setOrderBy("this.CODPROD, this.CONTROLE");
        Collection<?> itensTarefasDocaSaida = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        List<DynamicVO> itensTarefasGerados = new ArrayList<>();

        DynamicVO itemTarefaDocaSaidaVO;
        ItemTarefaVO itemTarefaEstornoVO;

        for (Iterator<?> ite = itensTarefasDocaSaida.iterator(); ite.hasNext();) {
            itemTarefaDocaSaidaVO = (DynamicVO) ite.next();

            // Montando o ItemTarefa de estorno
            itemTarefaEstornoVO = (ItemTarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa"))
                    .wrapInterface(ItemTarefaVO.class);
            itemTarefaEstornoVO.setNUTAREFA(nuTarefaEstorno);
            itemTarefaEstornoVO.setCODEMP(itemTarefaDocaSaidaVO.asBigDecimal("CODEMP"));
            // Each item is mirrored: origin becomes the dock address when given, else the original
            // destination; destination, volumes and quantities are swapped. Example: 10 units
            // moved from address A to dock D give an item moving from D back to A with QTDORIG
            // equal to the original QTDDEST.
            itemTarefaEstornoVO.setCODENDORIGEM(
                    codEndDoca != null ? codEndDoca : itemTarefaDocaSaidaVO.asBigDecimal("CODENDDESTINO"));
            itemTarefaEstornoVO.setCODENDDESTINO(itemTarefaDocaSaidaVO.asBigDecimal("CODENDORIGEM"));
            itemTarefaEstornoVO.setCODVOLORIG(itemTarefaDocaSaidaVO.asString("CODVOLDEST"));
            itemTarefaEstornoVO.setCODVOLDEST(itemTarefaDocaSaidaVO.asString("CODVOLORIG"));
            itemTarefaEstornoVO.setQTDORIG(itemTarefaDocaSaidaVO.asBigDecimal("QTDDEST"));
            itemTarefaEstornoVO.setQTDDEST(itemTarefaDocaSaidaVO.asBigDecimal("QTDORIG"));
            itemTarefaEstornoVO.setCONTROLE(itemTarefaDocaSaidaVO.asString("CONTROLE"));
            itemTarefaEstornoVO.setCODPROD(itemTarefaDocaSaidaVO.asBigDecimal("CODPROD"));
            itemTarefaEstornoVO.setCODLOCAL(itemTarefaDocaSaidaVO.asBigDecimalOrZero("CODLOCAL"));
            itemTarefaEstornoVO.setSITUACAO("A");

            itensTarefasGerados.add(itemTarefaEstornoVO);
        }

        return itensTarefasGerados;

    }

    /**
     * Seta a ordem de Carga para enviada.
     *
     * @param codEmpOC
     * @param ordemCarga
     * @throws Exception
     */
    public void setOrdemCargaEnviada(BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
                new Object[]{codEmpOC, ordemCarga});
        DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
        // ENVIOWMS "S" makes validarUtilizacaoWMS reject later sends of any note of this load.
        ordemCargaVO.setProperty("ENVIOWMS", "S");

        ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);

    }

    public static class CorteProdutosInfo {
        BigDecimal codProd = null;

        String controle = null;

        Map<BigDecimal, BigDecimal> pedidos;

        public CorteProdutosInfo() {
            pedidos = new HashMap<>();
        }

        /**
         * Returns null without a "produtosCorte" child; otherwise a single instance whose codProd
         * and controle are overwritten by each cut child, while pedidos accumulates note-to-cut
         * entries across all children, a later entry replacing an earlier one for the same note.
         */
        public static CorteProdutosInfo build(Element parametros) {
            Element corteElement = parametros.getChild("produtosCorte");

            if (corteElement != null) {
                CorteProdutosInfo produtoCorte = new CorteProdutosInfo();
                Collection<Element> cortes = corteElement.getChildren();

                for (Element corte : cortes) {
                    produtoCorte.codProd = XMLUtils.getAttributeAsBigDecimalOrZero(corte, "CODPROD");
                    produtoCorte.controle = ComercialUtils
                            .trimControleEstoque(XMLUtils.getAttributeAsString(corte, "CONTROLE"));
                    Collection<Element> pedidos = corte.getChildren("pedido");

                    for (Element pedido : pedidos) {
                        produtoCorte.pedidos.put(XMLUtils.getAttributeAsBigDecimalOrZero(pedido, "NUNOTA"),
                                XMLUtils.getAttributeAsBigDecimalOrZero(pedido, "QTDCORTE"));
                    }
                }
                return produtoCorte;
            } else {
                return null;
            }
        }

    }

    /**
     * Holds one grid row for buscaProdutosDivergencia; msgErro stays null for rows that must not
     * appear.
     */
    private static class DivergenciaExpedicaoNotaProduto {
        private BigDecimal codProd;
        private String referencia;
        private String descrProd;
        private String complDescr;
        private String codVol;
        private long sequencia;
        private String codBarra;
        private String controle;
        private Double qtdeNota;
        private Double qtdeContada;
        private Timestamp dtValidade;
        private Timestamp dtValMin;
        private String msgErro;
        private BigDecimal shelfLife;
        private BigDecimal codUsuExec;
        private String nomeUsuExec;
    }

    /**
     * Equality and hash use product and address together, so the pair can serve as a map or set
     * key.
     */
    private class ProdutoAreaSeparacao {
        private BigDecimal codProd;
        private BigDecimal codEnd;

        public ProdutoAreaSeparacao(BigDecimal codProd, BigDecimal codEnd) {
            this.codProd = codProd;
            this.codEnd = codEnd;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (codEnd == null ? 0 : codEnd.hashCode());
            result = prime * result + (codProd == null ? 0 : codProd.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ProdutoAreaSeparacao other = (ProdutoAreaSeparacao) obj;
            if (codEnd == null) {
                if (other.codEnd != null) {
                    return false;
                }
            } else if (!codEnd.equals(other.codEnd)) {
                return false;
            }
            if (codProd == null) {
                if (other.codProd != null) {
                    return false;
                }
            } else if (!codProd.equals(other.codProd)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Per-note dock assignment used for counter and guarantee waves; docasSaida maps each dock
     * code to the notes it receives.
     */
    public class DocaSaidaValidadorImpl implements DocaSaidaValidador {

        Map<BigDecimal, Object> docasSaida = new HashMap<>();

        /**
         * Seta as docas de saida para as notas
         *
         * @param parametros Elemento com os pedidos e respectivas docas
         * @throws Exception
         */
        @Override
        public void build(Element parametros) throws Exception {
            // Groups the request's notes by CODDOCA, adding to the existing list when a dock
            // repeats.
            if (parametros != null) {
                Element docasElem = parametros.getChild("docas");
                Collection<Element> docas = docasElem.getChildren();

                for (Element doca : docas) {
                    BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "CODDOCA");
                    BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(doca, "NUNOTA");
                    if (docasSaida.containsKey(codDoca)) {
                        Collection<BigDecimal> notas = (Collection<BigDecimal>) docasSaida.get(codDoca);
                        notas.add(nuNota);
                        docasSaida.put(codDoca, notas);
                    } else {
                        Collection<BigDecimal> notas = new ArrayList<>();
                        notas.add(nuNota);
                        docasSaida.put(codDoca, notas);
                    }

                }
            }
        }

        @Override
        public void validar() throws Exception {
            // Each dock is validated with load zero, so any open separation on it is a conflict,
            // then reserved and written into each of its notes.
            for (Map.Entry<BigDecimal, Object> docas : docasSaida.entrySet()) {
                BigDecimal codDoca = docas.getKey();
                validarDocaSelecionada(codDoca, BigDecimal.ZERO, BigDecimal.ZERO);
                reservarDoca(codDoca);
                for (BigDecimal nuNota : (Collection<BigDecimal>) docas.getValue()) {
                    atualizaCodDocaPedido(nuNota, codDoca);
                }

            }
        }

        @Override
        public void solicitarDocas(Map<Pair, Collection<BigDecimal>> notasPorOC) throws Exception {
            // Flattens the notes of every load into one list for a single query.
            Collection<BigDecimal> notas = new ArrayList<>();

            for (Collection<BigDecimal> notasOC : notasPorOC.values()) {
                notas.addAll(notasOC);
            }
            ResultSet rsNotasSeparacao = null;

            NativeSql queNotasSeparacao = new NativeSql(jdbc);
            queNotasSeparacao.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queNotasSeparacao.sql");
            StringUtils.replaceString("/*WHERE_CAB*/", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notas),
                    queNotasSeparacao.getSqlBuf());
            // Rewrites the shared notes query to join on the note's own company instead of the
            // load company.
            StringUtils.replaceString("EMP.CODEMPOC", "EMP.CODEMP", queNotasSeparacao.getSqlBuf());

            boolean docaJaInformada = false;

            try {
                Map<Pair, Collection<BigDecimal>> docasSeparacaoBalcao = new HashMap<>();
                Collection<BigDecimal> docasJaUtilizadas = new ArrayList<>();

                rsNotasSeparacao = queNotasSeparacao.executeQuery();
                while (rsNotasSeparacao.next()) {
                    // Counter notes get a free ('L') counter dock of their WMS company, excluding
                    // docks already assigned in this call; if none is free the call fails.
                    if ("S".equals(rsNotasSeparacao.getString("WMSDOCASEPBALCAO"))) {
                        NativeSql queBuscaDocaBalcao;
                        ResultSet rsBuscaDocaBalcao;

                        queBuscaDocaBalcao = new NativeSql(jdbc);
                        queBuscaDocaBalcao.appendSql(" SELECT DCA.CODDOCA ");
                        queBuscaDocaBalcao.appendSql("   FROM TGWDCA DCA \t");
                        queBuscaDocaBalcao
                                .appendSql("    INNER JOIN TGWEND ENDE ON (ENDE.CODEND = DCA.CODEND) ");
                        queBuscaDocaBalcao.appendSql("   WHERE DCA.BALCAO = 'S' ");
                        queBuscaDocaBalcao.appendSql("     AND DCA.SITUACAO = 'L' ");
                        queBuscaDocaBalcao.appendSql("     AND ENDE.CODEMP = :CODEMP ");

                        if (!docasJaUtilizadas.isEmpty()) {
                            String clauseNotIn = SQLUtils.buildNOTINClauseByValues(" DCA.CODDOCA ", docasJaUtilizadas);
                            queBuscaDocaBalcao.appendSql(" AND ").appendSql(clauseNotIn);
                        }

                        queBuscaDocaBalcao.setNamedParameter("CODEMP", rsNotasSeparacao.getBigDecimal("CODEMPWMS"));

                        rsBuscaDocaBalcao = null;

                        try {
                            rsBuscaDocaBalcao = queBuscaDocaBalcao.executeQuery();

                            if (!rsBuscaDocaBalcao.next()) {
                                throw new Exception(I18nServerSideBundle.getString("msgDocaSepBalcaoNaoEncontrada",
                                        ExpedicaoMercadoriaHelper.class));
                            }

                            // The chosen dock is keyed together with the partner, and a dock is
                            // added to the exclusion list only when a new key is created.
                            Pair docaPorParceiro = new Pair(rsBuscaDocaBalcao.getBigDecimal("CODDOCA"),
                                    rsNotasSeparacao.getBigDecimal("CODPARC"));
                            if (docasSeparacaoBalcao.containsKey(docaPorParceiro)) {
                                Collection<BigDecimal> notasParcSepBalcao = docasSeparacaoBalcao.get(docaPorParceiro);
                                notasParcSepBalcao.add(rsNotasSeparacao.getBigDecimal("NUNOTA"));
                                docasSeparacaoBalcao.put(docaPorParceiro, notasParcSepBalcao);
                            } else {
                                Collection<BigDecimal> notasParcSepBalcao = new ArrayList<>();
                                notasParcSepBalcao.add(rsNotasSeparacao.getBigDecimal("NUNOTA"));
                                docasSeparacaoBalcao.put(docaPorParceiro, notasParcSepBalcao);
                                docasJaUtilizadas.add(rsBuscaDocaBalcao.getBigDecimal("CODDOCA"));
                            }

                            docaJaInformada = true;

                        } finally {
                            JdbcUtils.closeResultSet(rsBuscaDocaBalcao);
                        }

                    } else {
                        // Notes without counter docking are keyed by dock zero and partner, so
                        // their dock is still to be chosen.
                        Pair docaPorParceiro = new Pair(BigDecimal.ZERO, rsNotasSeparacao.getBigDecimal("CODPARC"));
                        if (docasSeparacaoBalcao.containsKey(docaPorParceiro)) {
                            Collection<BigDecimal> notasParcSepBalcao = docasSeparacaoBalcao.get(docaPorParceiro);
                            notasParcSepBalcao.add(rsNotasSeparacao.getBigDecimal("NUNOTA"));
                            docasSeparacaoBalcao.put(docaPorParceiro, notasParcSepBalcao);
                        } else {
                            Collection<BigDecimal> notasParcSepBalcao = new ArrayList<>();
                            notasParcSepBalcao.add(rsNotasSeparacao.getBigDecimal("NUNOTA"));
                            docasSeparacaoBalcao.put(docaPorParceiro, notasParcSepBalcao);
                        }
                    }

                }

                Element docasElement = new Element("docas");
                Element response = new Element("response");

                for (Map.Entry<Pair, Collection<BigDecimal>> docaSeparacaoBalcao : docasSeparacaoBalcao.entrySet()) {
                    Element doca = new Element("doca");

                    XMLUtils.addAttributeElement(doca, "NUNOTA", docaSeparacaoBalcao.getValue());
                    docasElement.addContent(doca);

                    BigDecimal codDoca = (BigDecimal) docaSeparacaoBalcao.getKey().getFirst();
                    docasSaida.put(codDoca, docaSeparacaoBalcao.getValue());

                }

                // The client is asked to choose docks only when no counter dock was picked
                // automatically; the event carries the wave type and the proposed groups.
                if (!docasElement.getChildren().isEmpty() && !docaJaInformada) {
                    Element expedicaoContextProperty = new Element("expedicaoContextProperty");
                    XMLUtils.addAttributeElement(expedicaoContextProperty, "TIPOSEPARACAO", tipoOndaSeparacao);
                    response.addContent(expedicaoContextProperty);
                    response.addContent(docasElement);

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.expedicao.selecaoDocas", response);

                    throw new ServiceCanceledException();
                }

            } finally {
                JdbcUtils.closeResultSet(rsNotasSeparacao);
            }

        }
    }

    /**
     * Per-load dock assignment; docasSaida maps each dock code to a Pair of load company and load
     * number.
     */
    public class ValidadorDocaSaidaPorOCImpl implements DocaSaidaValidador {

        Map<BigDecimal, Object> docasSaida = new HashMap<>();

        /**
         * Monta as docas de saida de acordo com a OC informada para cada doca.
         *
         * @param parametros Elemento com as docas e respectivas numeracoes de OC
         * @throws Exception
         */
        @Override
        public void build(Element parametros) throws Exception {
            if (parametros != null) {
                Element docasElem = parametros.getChild("docas");

                if (docasElem != null) {
                    Collection<Element> docas = docasElem.getChildren();

                    for (Element doca : docas) {
                        BigDecimal oc = XMLUtils.getAttributeAsBigDecimal(doca, "ORDEMCARGA");

                        // A dock entry without ORDEMCARGA throws instead of being assigned.
                        if (oc == null) {
                            throw new Exception(I18nServerSideBundle.getString("msgOrdemDeCargaNaoInformada",
                                    ExpedicaoMercadoriaHelper.class));
                        }

                        Pair ordemCarga = new Pair(XMLUtils.getAttributeAsBigDecimal(doca, "CODEMPOC"), oc);
                        BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "CODDOCA");
                        docasSaida.put(codDoca, ordemCarga);

                    }

                }

            }

        }

        @Override
        public void validar() throws Exception {
            // Each dock is validated for its load, reserved, and then written into the load and
            // its orders.
            for (Map.Entry<BigDecimal, Object> docas : docasSaida.entrySet()) {
                BigDecimal codDoca = docas.getKey();
                Pair docasPorOC = (Pair) docas.getValue();
                validarDocaSelecionada(codDoca, (BigDecimal) docasPorOC.getFirst(), (BigDecimal) docasPorOC.getSecond());
                reservarDoca(codDoca);
                alterarDocaOrdemCarga(codDoca, (BigDecimal) docasPorOC.getFirst(), (BigDecimal) docasPorOC.getSecond());
            }

        }

        @Override
        public void solicitarDocas(Map<Pair, Collection<BigDecimal>> notasPorOC) throws Exception {
            Collection<BigDecimal> notas = new ArrayList<>();

            for (Collection<BigDecimal> notasOC : notasPorOC.values()) {
                notas.addAll(notasOC);
            }

            ResultSet rsBuscaNotasOC = null;

            try {
                NativeSql queBuscaNotasOC = new NativeSql(jdbc);
                queBuscaNotasOC.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queBuscaDocaPorOC.sql");

                StringUtils.replaceString("/*WHERE_CAB*/", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notas),
                        queBuscaNotasOC.getSqlBuf());

                rsBuscaNotasOC = queBuscaNotasOC.executeQuery();

                Element docasElement = new Element("docas");
                Element response = new Element("response");
                boolean solicitarDoca = false;

                // Rows with dock zero carry their load and company and force the prompt; rows that
                // already have a dock add an empty "doca" element.
                while (rsBuscaNotasOC.next()) {
                    Element doca = new Element("doca");
                    BigDecimal codDoca = BigDecimalUtil.getValueOrZero(rsBuscaNotasOC.getBigDecimal("CODDOCA"));
                    BigDecimal oc = rsBuscaNotasOC.getBigDecimal("ORDEMCARGA");
                    BigDecimal codEmpOC = rsBuscaNotasOC.getBigDecimal("CODEMPOC");

                    if (codDoca.longValue() == 0) {
                        solicitarDoca = true;
                        XMLUtils.addAttributeElement(doca, "CODDOCA", codDoca);
                        XMLUtils.addAttributeElement(doca, "ORDEMCARGA", oc);
                        XMLUtils.addAttributeElement(doca, "CODEMPOC", codEmpOC);
                    }

                    docasElement.addContent(doca);

                    Pair empresaOC = new Pair(codEmpOC, oc);

                    docasSaida.put(codDoca, empresaOC);

                }

                if (solicitarDoca && !docasElement.getChildren().isEmpty()) {
                    Element expedicaoContextProperty = new Element("expedicaoContextProperty");
                    XMLUtils.addAttributeElement(expedicaoContextProperty, "TIPOSEPARACAO", tipoOndaSeparacao);
                    response.addContent(expedicaoContextProperty);
                    response.addContent(docasElement);

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.expedicao.selecaoDocas", response);

                    throw new ServiceCanceledException();
                }

                // When no prompt was needed, the built element is stored so a later
                // validarDocasSaida in this helper finds dock info already present.
                docaInfoElement = docasElement;

            } finally {
                JdbcUtils.closeResultSet(rsBuscaNotasOC);
            }
        }
    }

    /**
     * Value object whose equality covers product, control, origin volume, origin address and
     * partner; the four-argument constructor leaves codParc null, which equals only another null.
     */
    public static class ProdutoTarefaInfo {
        BigDecimal codProd;
        String controle;
        String codVolOrig;
        BigDecimal codEndOrig;
        BigDecimal codParc;

        public ProdutoTarefaInfo(BigDecimal codProd, String controle, String codVolOrig, BigDecimal codEndOrig) {
            this.codProd = codProd;
            this.controle = controle;
            this.codVolOrig = codVolOrig;
            this.codEndOrig = codEndOrig;
        }

        public ProdutoTarefaInfo(BigDecimal codProd, String controle, String codVolOrig, BigDecimal codEndOrig, BigDecimal codParc) {
            this.codProd = codProd;
            this.controle = controle;
            this.codVolOrig = codVolOrig;
            this.codEndOrig = codEndOrig;
            this.codParc = codParc;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public String getControle() {
            return controle;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public String getCodVol() {
            return codVolOrig;
        }

        public void setCodVol(String codVol) {
            codVolOrig = codVol;
        }

        public BigDecimal getCodEndOrig() {
            return codEndOrig;
        }

        public void setCodEndOrig(BigDecimal codEndOrig) {
            this.codEndOrig = codEndOrig;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (codEndOrig == null ? 0 : codEndOrig.hashCode());
            result = prime * result + (codParc == null ? 0 : codParc.hashCode());
            result = prime * result + (codProd == null ? 0 : codProd.hashCode());
            result = prime * result + (codVolOrig == null ? 0 : codVolOrig.hashCode());
            result = prime * result + (controle == null ? 0 : controle.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ProdutoTarefaInfo other = (ProdutoTarefaInfo) obj;
            if (codEndOrig == null) {
                if (other.codEndOrig != null) {
                    return false;
                }
            } else if (!codEndOrig.equals(other.codEndOrig)) {
                return false;
            }
            if (codParc == null) {
                if (other.codParc != null) {
                    return false;
                }
            } else if (!codParc.equals(other.codParc)) {
                return false;
            }
            if (codProd == null) {
                if (other.codProd != null) {
                    return false;
                }
            } else if (!codProd.equals(other.codProd)) {
                return false;
            }
            if (codVolOrig == null) {
                if (other.codVolOrig != null) {
                    return false;
                }
            } else if (!codVolOrig.equals(other.codVolOrig)) {
                return false;
            }
            if (controle == null) {
                if (other.controle != null) {
                    return false;
                }
            } else if (!controle.equals(other.controle)) {
                return false;
            }
            return true;
        }

    }

    /**
     * docaInfoElement is replaced only when the request has a "docas" child; otherwise the
     * previous value is kept.
     */
    public void setProperties(Element parametros) throws Exception {
        enviadoPorOC = XMLUtils.getAttributeAsBoolean(parametros, "separacaoPorOC");
        corteProdutosInfo = CorteProdutosInfo.build(parametros);

        if (XMLUtils.getChild(parametros, "docas") != null) {
            docaInfoElement = parametros;
        }
    }

    public CorteProdutosInfo getCorteProdutosInfo() {
        return corteProdutosInfo;
    }

    public Timestamp getDtSeparacao() {
        return dtSeparacao;
    }

    public void setDtSeparacao(Timestamp dtSeparacao) {
        // Null is replaced by the current time, so the separation date is not left empty through
        // this setter.
        this.dtSeparacao = dtSeparacao != null ? dtSeparacao : TimeUtils.getNow();
    }

    public void setTipoOndaSeparacao(TipoOnda tipoOndaSeparacao) {
        this.tipoOndaSeparacao = tipoOndaSeparacao;
    }

    public TipoOnda getTipoOndaSeparacao() {
        return tipoOndaSeparacao;
    }

    public boolean utilizaEnderecoFlutuante() {
        return utilizaEnderecoFlutuante;
    }

    public void setUtilizaEnderecoFlutuante(boolean utilizaEnderecoFlutuante) {
        this.utilizaEnderecoFlutuante = utilizaEnderecoFlutuante;
    }

    public boolean enviadoPorOC() {
        return enviadoPorOC;
    }

    public void setEnviadoPorOC(boolean enviadoPorOC) {
        this.enviadoPorOC = enviadoPorOC;
    }

    public boolean isEncerrarOC() {
        return encerrarOC;
    }

    public void encerrarOC(boolean encerrarOC) {
        this.encerrarOC = encerrarOC;
    }

    public BigDecimal getCODONDA() {
        return codOnda;
    }

    public void setCODONDA(BigDecimal codOnda) {
        this.codOnda = codOnda;
    }

    public int imprimirEtiquetaSeparacao(BigDecimal nuSeparacao, Collection<BigDecimal> areasSeparacao) throws Exception {
        // Prints without a conveyor position, binding null to POSESTEIRASEP.
        return imprimirEtiquetaSeparacao(nuSeparacao, areasSeparacao, null);

    }

    public int imprimirEtiquetaSeparacao(BigDecimal nuSeparacao, Collection<BigDecimal> areasSeparacao, String posEsteira)
            throws Exception {

        int qtdEtiquetasImpressas = 0;

        // A null separation returns 0 without running any query.
        if (nuSeparacao != null) {

            NativeSql queLigacaoSepAgrupada = null;
            ResultSet rsLigacaoSep = null;
            NativeSql queEtiquetasSeparacao = null;
            ResultSet rsEtiquetasSeparacao = null;
            int modeloEtiquetaSeparacaoParametro = MGECoreParameter
                    .getParameterAsInt("wms.modelo.etiqueta.separacao");
            BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
            String userName = AuthenticationInfo.getCurrent().getName();

            try {

                // A grouped parent prints the labels of its child separations; a separation with
                // no children prints its own.
                queLigacaoSepAgrupada = new NativeSql(jdbc);
                queLigacaoSepAgrupada.appendSql("   SELECT NUSEPFILHA ");
                queLigacaoSepAgrupada.appendSql("     FROM TGWSVAR ");
                queLigacaoSepAgrupada.appendSql("    WHERE NUSEPMAE = :NUSEPMAE ");
                queLigacaoSepAgrupada.appendSql(" GROUP BY NUSEPFILHA ");
                queLigacaoSepAgrupada.setNamedParameter("NUSEPMAE", nuSeparacao);
                rsLigacaoSep = queLigacaoSepAgrupada.executeQuery();

                Collection<BigDecimal> separacoes = new ArrayList<>();

                while (rsLigacaoSep.next()) {
                    separacoes.add(rsLigacaoSep.getBigDecimal("NUSEPFILHA"));
                }

                if (separacoes.isEmpty()) {
                    separacoes.add(nuSeparacao);
                }

                queEtiquetasSeparacao = new NativeSql(jdbc);
                queEtiquetasSeparacao.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queEtiquetasSeparacao.sql");
                queEtiquetasSeparacao.setNamedParameter("POSESTEIRASEP", posEsteira);

                // Both placeholders become IN clauses, one over the chosen separations and one
                // over the requested separation areas.
                StringUtils.replaceString("/*IN_SEP.NUSEPARACAO*/",
                        SQLUtils.buildINClauseByValues("SEP.NUSEPARACAO", separacoes), queEtiquetasSeparacao.getSqlBuf(), true);
                StringUtils.replaceString("/*IN_ARS.CODAREASEP*/",
                        SQLUtils.buildINClauseByValues("ARS.CODAREASEP", areasSeparacao), queEtiquetasSeparacao.getSqlBuf(),
                        true);

                rsEtiquetasSeparacao = queEtiquetasSeparacao.executeQuery();
                while (rsEtiquetasSeparacao.next()) {
                    // imprimindo etiquetas para cada produto
                    BigDecimal modeloEtiquetaSeparacaoProduto = rsEtiquetasSeparacao.getBigDecimal("MODETIQSEPWMS");
                    // A product without its own model uses the wms.modelo.etiqueta.separacao
                    // parameter; when both are zero the row is skipped.
                    if (modeloEtiquetaSeparacaoProduto.intValue() == 0 && modeloEtiquetaSeparacaoParametro != 0) {
                        modeloEtiquetaSeparacaoProduto = BigDecimal.valueOf(modeloEtiquetaSeparacaoParametro);
                    } else if (modeloEtiquetaSeparacaoProduto.intValue() == 0) {
                        continue;
                    }

                    int quantidadeCopias = rsEtiquetasSeparacao.getInt("QTDETIQUETAS");
                    String nomeImpressora = rsEtiquetasSeparacao.getString("IMPRESSORAETQSEP");
                    BigDecimal codEmp = rsEtiquetasSeparacao.getBigDecimal("CODEMPOC");

                    // Montando parâmetros do relatório
                    Map<String, Object> parametros = new HashMap<>();
                    parametros.put("CODPROD", rsEtiquetasSeparacao.getBigDecimal("CODPROD"));
                    parametros.put("CONTROLE", rsEtiquetasSeparacao.getString("CONTROLE"));
                    parametros.put("CODVOLORIG", rsEtiquetasSeparacao.getString("CODVOLORIG"));
                    parametros.put("NUTAREFA", rsEtiquetasSeparacao.getBigDecimal("NUTAREFA"));
                    parametros.put("REPORT_CONNECTION", jdbc.getConnection());

                    // The report facade and connection come from WmsHelper.CacheCenter, filled by
                    // the constructor.
                    Report modeloImpressao = ReportManager.getInstance().getReport(modeloEtiquetaSeparacaoProduto,
                            WmsHelper.CacheCenter.getInstance().getEntityFacade());
                    JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(parametros,
                            WmsHelper.CacheCenter.getJdbc().getConnection());

                    // A row whose report produces no pages aborts the whole printing, including
                    // rows not yet processed.
                    if (jasperPrint == null || jasperPrint.getPages().isEmpty()) {
                        throw new Exception("Nenhuma p\u00e1gina a apresentar na impress\u00e3o. Verifique o filtro e tente novamente.");
                    }

                    byte[] conteudoExportado = (byte[]) PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                    PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.OUTRO, nomeImpressora,
                            "Impress\u00e3o etiqueta de separa\u00e7\u00e3o " + nuSeparacao, quantidadeCopias, userId, userName, codEmp,
                            "chave.impressao.etiqueta.separacao." + nuSeparacao);

                    // Copies count only when the print manager accepts the job. Example: two rows
                    // with 3 and 1 copies, both accepted, return 4.
                    if (PrintManager.getInstance().print(printInfo)) {
                        qtdEtiquetasImpressas += quantidadeCopias;
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsEtiquetasSeparacao);
                JdbcUtils.closeResultSet(rsLigacaoSep);
                // Statements and result sets are released in finally even when printing throws.
                NativeSql.releaseResources(queEtiquetasSeparacao);
                NativeSql.releaseResources(queLigacaoSepAgrupada);
            }
        }

        return qtdEtiquetasImpressas;
    }

    public boolean isParamSeparacaoPorAreaConferencia() {
        return paramSeparacaoPorAreaConferencia;
    }

    /**
     * Carries state between the notes of one validation, so its checks compare each note with the
     * ones already accepted.
     */
    class ValidadorExpedicao {

        boolean utilizaWMSAutomatico;
        boolean utilizaWMSManual;
        boolean separacaoBalcao;
        boolean envioGarantia;
        boolean isEnvioNormal;
        Boolean flutuante;
        Boolean validaAgrupamentoMinimo;
        TipoOnda tipoSeparacao;

        Map<BigDecimal, EmpresaValidacao> empresasValidacao = new HashMap<>();
        Collection<NotaIgnoradaException> notasIgnoradas = new ArrayList<>();

        public void validarUtilizacaoWMS(ResultSet rset) throws Exception {
            // "N" aborts, TIPATUALWMS "E" only ignores the note, and automatic ("A") and manual
            // ("M") TOPs cannot be mixed: after an "A" note, a later "M" note throws.
            String utilizaWms = rset.getString("UTILIZAWMS");

            if ("N".equals(utilizaWms)) {
                throw new Exception(I18nServerSideBundle.getString("msgNaoExisteConfiguracaoParaControleWMS",
                        ExpedicaoMercadoriaHelper.class, new Object[]{String.valueOf(rset.getBigDecimal("NUNOTA"))}));
            } else if ("E".equals(rset.getString("TIPATUALWMS"))) {
                throw new NotaIgnoradaException(rset, I18nServerSideBundle.getString("msgExisteTopConfiguradaEntrarWMS",
                        ExpedicaoMercadoriaHelper.class));
            } else if ("A".equals(utilizaWms) && utilizaWMSManual || "M".equals(utilizaWms) && utilizaWMSAutomatico) {
                throw new Exception(I18nServerSideBundle.getString("msgTopAutomaticaManualMesmoEnvio",
                        ExpedicaoMercadoriaHelper.class));
            }

            if ("A".equals(utilizaWms)) {
                utilizaWMSAutomatico = true;
            } else if ("M".equals(utilizaWms)) {
                utilizaWMSManual = true;
            }

            // A load already flagged ENVIOWMS cannot be sent again.
            if (rset.getInt("ORDEMCARGA") != 0) {
                DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{
                        rset.getBigDecimal("CODEMPWMS"), rset.getBigDecimal("ORDEMCARGA")});

                if (ordemCargaVO.asBoolean("ENVIOWMS")) {
                    throw new Exception(I18nServerSideBundle.getString("msgOCJaEnviada", ExpedicaoMercadoriaHelper.class,
                            new Object[]{String.valueOf(rset.getBigDecimal("NUNOTA"))}));
                }
            }

            DynamicVO empresaNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
                    rset.getBigDecimal("CODEMPWMS"));
            DynamicVO empresaDestinoVO = null;

            // For transfers (TIPMOV "T") the destination is the negotiating company; when it
            // differs from the WMS company, the origin must use WMS and the destination must not.
            if ("T".equals(rset.getString("TIPMOV")) && rset.getInt("CODEMPWMS") != 0) {
                empresaDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
                        rset.getBigDecimal("CODEMPNEGOC"));
            } else {
                empresaDestinoVO = empresaNotaVO;
            }

            if (rset.getInt("CODEMPWMS") == empresaDestinoVO.asInt("CODEMP")) {
                if (!empresaNotaVO.asBoolean("UTILIZAWMS")) {
                    throw new Exception(I18nServerSideBundle.getString("msgEmpresaNaoUtilizaWMS", ExpedicaoMercadoriaHelper.class,
                            new Object[]{String.valueOf(rset.getBigDecimal("NUNOTA"))}));
                }
            } else {
                if (!empresaNotaVO.asBoolean("UTILIZAWMS")) {
                    throw new Exception(I18nServerSideBundle.getString("msgEmpresaOrigTransfDeveUtilizarWMS",
                            ExpedicaoMercadoriaHelper.class, new Object[]{rset.getBigDecimal("CODEMP")}));
                } else if (empresaDestinoVO.asBoolean("UTILIZAWMS")) {
                    throw new Exception(I18nServerSideBundle.getString("msgEmpresaDestTransfNaoDeveUtilizarWMS",
                            ExpedicaoMercadoriaHelper.class, new Object[]{empresaDestinoVO.asBigDecimal("CODEMP")}));
                }
            }
        }

        public void validarCodVolumeResumoEntrega(ResultSet rset, ResultSet rsItensEnvioSeparacao) throws Exception {
            // With delivery-summary volumes enabled, an item whose TIPOSEP is "L" needs a
            // CODVOLRES, or the error names the product and its separation area.
            if ("S".equals(rset.getString("WMSUSAREGVOLFAT"))
                    && StringUtils.isEmpty(rsItensEnvioSeparacao.getString("CODVOLRES"))
                    && "L".equals(rsItensEnvioSeparacao.getString("TIPOSEP"))) {
                throw new Exception(I18nServerSideBundle.getString("msgProdutoSemUnidadeResumoEntrega",
                        ExpedicaoMercadoriaHelper.class,
                        new Object[]{rsItensEnvioSeparacao.getBigDecimal("CODPROD"), rsItensEnvioSeparacao.getString("DESCRPROD"),
                                rsItensEnvioSeparacao.getBigDecimal("CODAREASEP"), rsItensEnvioSeparacao.getString("NOMEAREASEP")}));
            }
        }

        public void validarNotasConfirmadas(ResultSet rsNotasSeparacao) throws Exception {
            DynamicVO cabecalhoNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                    new Object[]{rsNotasSeparacao.getBigDecimal("NUNOTA")});

            // Notes not in STATUSNOTA "L" are ignored rather than aborting the batch.
            if (!"L".equals(cabecalhoNotaVO.asString("STATUSNOTA"))) {
                throw new NotaIgnoradaException(rsNotasSeparacao,
                        I18nServerSideBundle.getString("msgNFdeveEstaConfirmada", ExpedicaoMercadoriaHelper.class));
            }

            if (ComercialUtils.ehNFE(cabecalhoNotaVO)) {
                // An NF-e not yet approved ("A") is still accepted under DANFE_SEGURANCA or
                // CONTING_OFF_NFC_E, or under EPEC with NUMREGDPEC filled; EPEC with an empty
                // NUMREGDPEC throws.
                if (!"A".equals(cabecalhoNotaVO.asString("STATUSNFE"))
                        && DANFE_SEGURANCA != cabecalhoNotaVO.asInt("TPEMISNFE")
                        && CONTING_OFF_NFC_E != cabecalhoNotaVO.asInt("TPEMISNFE")
                        && (EPEC != cabecalhoNotaVO.asInt("TPEMISNFE")
                        || !StringUtils.isNotEmpty(cabecalhoNotaVO.asString("NUMREGDPEC")))) {
                    throw new Exception(I18nServerSideBundle.getString("msgNFeAprovadaOuEmContigencia", ExpedicaoMercadoriaHelper.class,
                            new Object[]{String.valueOf(cabecalhoNotaVO.asBigDecimal("NUNOTA"))}));
                }
            }
        }

        public void validarOrdemCarga(ResultSet rset) throws Exception {
            // Checked only with separation by conference area: a normal wave without load needs a
            // TIPMOV found in the string "Q-L", and counter or guarantee waves must not have a
            // load.
            if (paramSeparacaoPorAreaConferencia) {
                if (!tipoOndaSeparacao.equals(TipoOnda.SEPARACAO_BALCAO)
                        && !tipoOndaSeparacao.equals(TipoOnda.REMESSA_GARANTIA) && rset.getInt("ORDEMCARGA") == 0
                        && "Q-L".indexOf(rset.getString("TIPMOV")) == -1) {
                    throw new Exception(I18nServerSideBundle.getString("msgApenasTopVendaBalcaoSemOC",
                            ExpedicaoMercadoriaHelper.class, new Object[]{String.valueOf(rset.getBigDecimal("NUNOTA"))}));
                } else if (rset.getInt("ORDEMCARGA") != 0
                        && (tipoOndaSeparacao.equals(TipoOnda.SEPARACAO_BALCAO)
                        || tipoOndaSeparacao.equals(TipoOnda.REMESSA_GARANTIA))) {
                    throw new Exception(I18nServerSideBundle.getString("msgVendaBalcaoNaoPodeTerOC",
                            ExpedicaoMercadoriaHelper.class, new Object[]{rset.getBigDecimal("NUNOTA")}));
                }
            }
        }

        public void validarMultiEmpresa(ResultSet rset) throws Exception {
            BigDecimal codEmp = rset.getBigDecimal("CODEMPWMS");
            // corteFalta is read from TIPOCORTEWMS and tipoCorte from CORTEFALTAWMS, and
            // EmpresaValidacao receives them in that order.
            boolean tratarFaltaEstoque = "S".equals(rset.getString("TRATOCWMS"));
            boolean corteFalta = "S".equals(rset.getString("TIPOCORTEWMS"));
            boolean tipoCorte = "S".equals(rset.getString("CORTEFALTAWMS"));

            // Each company is checked once, when first seen, against every company registered
            // earlier; any difference in the three flags throws.
            if (!empresasValidacao.containsKey(codEmp)) {
                for (EmpresaValidacao empValidacao : empresasValidacao.values()) {
                    if (empValidacao.tratarFaltaEstoque != tratarFaltaEstoque) {
                        throw new Exception(
                                I18nServerSideBundle.getString("msgTratarFaltaEstoque", ExpedicaoMercadoriaHelper.class));
                    } else if (empValidacao.corteFalta != corteFalta) {
                        throw new Exception(I18nServerSideBundle.getString("msgCortarItensFaltaEstoque",
                                ExpedicaoMercadoriaHelper.class));
                    } else if (empValidacao.tipoCorte != tipoCorte) {
                        throw new Exception(I18nServerSideBundle.getString("msgDiferencaTipoCorteSeparacao",
                                ExpedicaoMercadoriaHelper.class));
                    }
                }
                empresasValidacao.put(codEmp, new EmpresaValidacao(tratarFaltaEstoque, tipoCorte, corteFalta));
            }
        }

        public TipoOnda validarTipoSeparacao(ResultSet rset) throws Exception {
            // SEPBALCAO "S" means counter; ENVGARANTIA additionally requires SEPBALCAO and a
            // configured, blocked guarantee address.
            TipoOnda tipoSeparacaoValidacao = TipoOnda.SEPARACAO_NORMAL;

            if ("S".equals(rset.getString("SEPBALCAO"))) {
                tipoSeparacaoValidacao = TipoOnda.SEPARACAO_BALCAO;
            }

            if ("S".equals(rset.getString("ENVGARANTIA"))) {
                if (!"S".equals(rset.getString("SEPBALCAO"))) {
                    throw new Exception("Remessa para Garantia deve ter sua TOP como envio para balc\u00e3o");
                }

                tipoSeparacaoValidacao = TipoOnda.REMESSA_GARANTIA;

                if (rset.getInt("WMSCODENDGAR") == 0) {
                    throw new Exception(I18nServerSideBundle.getString("msgEndGarantiaNaoConfigurado",
                            ExpedicaoMercadoriaHelper.class, new Object[]{rset.getBigDecimal("CODEMP")}));
                }

                DynamicVO endGarantiaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
                        rset.getBigDecimal("WMSCODENDGAR"));

                if (!endGarantiaVO.asBoolean("BLOQUEADO")) {
                    throw new Exception(I18nServerSideBundle.getString("msgEndGarantiaNaoBloqueado",
                            ExpedicaoMercadoriaHelper.class,
                            new Object[]{endGarantiaVO.asBigDecimal("CODEND"), endGarantiaVO.asString("ENDERECO")}));
                }

            }

            // Any change of type between notes of the same batch throws; the type of the current
            // note is stored for the next comparison.
            if (tipoSeparacao != null) {
                if (tipoSeparacao.equals(TipoOnda.SEPARACAO_BALCAO) && (tipoSeparacaoValidacao.equals(TipoOnda.REMESSA_GARANTIA)
                        || tipoSeparacaoValidacao.equals(TipoOnda.SEPARACAO_NORMAL))) {
                    throw new Exception(
                            I18nServerSideBundle.getString("msgTipoSepVendaBalcao", ExpedicaoMercadoriaHelper.class));
                } else if (tipoSeparacao.equals(TipoOnda.REMESSA_GARANTIA)
                        && (tipoSeparacaoValidacao.equals(TipoOnda.SEPARACAO_BALCAO)
                        || tipoSeparacaoValidacao.equals(TipoOnda.SEPARACAO_NORMAL))) {
                    throw new Exception(
                            I18nServerSideBundle.getString("msgTipoSepGarantia", ExpedicaoMercadoriaHelper.class));
                } else if (tipoSeparacao.equals(TipoOnda.SEPARACAO_NORMAL) && (tipoSeparacaoValidacao.equals(TipoOnda.SEPARACAO_BALCAO)
                        || tipoSeparacaoValidacao.equals(TipoOnda.REMESSA_GARANTIA))) {
                    throw new Exception(I18nServerSideBundle.getString("msgTipoSep", ExpedicaoMercadoriaHelper.class));
                }
            }

            tipoSeparacao = tipoSeparacaoValidacao;

            return tipoSeparacaoValidacao;
        }

        private boolean validarEnderecoFlutuante(ResultSet rset) throws Exception {
            // Notes moving through a floating address need a configured, existing and unblocked
            // one, and then report true; other notes report false.
            if ("S".equals(rset.getString("MOVENDFLUTUANTE"))) {
                if (rset.getInt("WMSCODENDFLUT") == 0) {
                    throw new Exception(I18nServerSideBundle.getString("msgEndFlutuanteNaoConfigurado",
                            ExpedicaoMercadoriaHelper.class, new Object[]{rset.getBigDecimal("CODEMP")}));
                } else {
                    try {
                        DynamicVO endFlutuanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
                                rset.getBigDecimal("WMSCODENDFLUT"));

                        if (endFlutuanteVO.asBoolean("BLOQUEADO")) {
                            throw new Exception(I18nServerSideBundle.getString("msgEndFlutuanteNaoBloqueado",
                                    ExpedicaoMercadoriaHelper.class,
                                    new Object[]{endFlutuanteVO.asBigDecimal("CODEND"), endFlutuanteVO.asString("ENDERECO")}));
                        }
                        return true;
                    } catch (FinderException e) {
                        throw new Exception(I18nServerSideBundle.getString("msgEndFlutuanteNaoCadastrado",
                                ExpedicaoMercadoriaHelper.class, new Object[]{rset.getBigDecimal("WMSCODENDFLUT")}));
                    }

                }
            }

            return false;

        }

        public void validarValidaAgrupamentoMinimo(ResultSet rset) throws Exception {
            // The minimum-grouping flag must match the previous note's only for load sends where
            // both cut flags are "S"; the stored value is updated after every note whatever its
            // flags.
            if ("S".equals(rset.getString("CORTEFALTAWMS")) && "S".equals(rset.getString("TRATOCWMS"))
                    && enviadoPorOC && validaAgrupamentoMinimo != null
                    && validaAgrupamentoMinimo.booleanValue() != "S".equals(rset.getString("VALIDAAGRUPMIN"))) {
                throw new Exception(I18nServerSideBundle.getString("msgValidaAgrupamentoMinimo", ExpedicaoMercadoriaHelper.class));
            }

            validaAgrupamentoMinimo = "S".equals(rset.getString("VALIDAAGRUPMIN"));
        }

        public Collection<NotaIgnoradaException> getNotasIgnoradas() {
            return notasIgnoradas;
        }

        public void putNotaIgnorada(NotaIgnoradaException e) {
            notasIgnoradas.add(e);
        }

        class EmpresaValidacao {

            boolean tratarFaltaEstoque;
            boolean tipoCorte;
            boolean corteFalta;

            public EmpresaValidacao(boolean tratarFaltaEstoque, boolean tipoCorte, boolean corteFalta) {
                this.tratarFaltaEstoque = tratarFaltaEstoque;
                this.tipoCorte = tipoCorte;
                this.corteFalta = corteFalta;
            }
        }

    }

    /**
     * Copies the identifying columns at construction so the ResultSet can move on while the note
     * is kept for the ignored-notes message.
     */
    class NotaIgnoradaException extends Exception {
        BigDecimal nunota;
        BigDecimal codParc;
        String nomeParc;
        BigDecimal codEmp;
        String descrEmp;
        BigDecimal ordemCarga;
        String msg;

        public NotaIgnoradaException(ResultSet rset, String msg) throws Exception {
            nunota = rset.getBigDecimal("NUNOTA");
            codParc = rset.getBigDecimal("CODPARC");
            nomeParc = rset.getString("NOMEPARC");
            codEmp = rset.getBigDecimal("CODEMPWMS");
            descrEmp = rset.getString("NOMEFANTASIA");
            ordemCarga = rset.getBigDecimal("ORDEMCARGA");
            this.msg = msg;
        }
    }

    /**
     * Key pair identifying a note item by note number and sequence.
     */
    public static class ItemNota {
        BigDecimal nuNota;
        BigDecimal sequencia;

        public ItemNota(BigDecimal nuNota, BigDecimal sequencia) {
            this.nuNota = nuNota;
            this.sequencia = sequencia;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public BigDecimal getSequencia() {
            return sequencia;
        }

        public void setSequencia(BigDecimal sequencia) {
            this.sequencia = sequencia;
        }

    }

    public void setHasFlowRack(boolean flowRack) {
        hasFlowRack = flowRack;
    }

    public boolean hasFlowRack() {
        return hasFlowRack;
    }

    public Element getDocaInfoElement() {
        return docaInfoElement;
    }

}
