/*
 * Plans and records restocking of a picking address from buffer (pulmão) addresses for one
 * product, company and control. A RessuprimentoInfoParameter is filled from an EstoqueEndereco VO
 * or from manual XML attributes, then processarReabastecimento checks the address and the need and
 * calls gerarItemTarefaRessuprimento. That method feeds units, the picking and the available
 * buffer stocks into a WMSPicking model and turns each planned move into an ItemTarefaVO.
 * confirmarTarefasRessuprimento then creates a Tarefa header, validates each item, books pending
 * exits and entries, and persists the items. SQL statements and a WmsHelper are created lazily on
 * first use and kept in fields, so later calls on the same instance reuse them with new
 * parameters.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.builders.WMSPicking;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Instances keep their prepared NativeSql statements and WmsHelper between calls. Every statement
 * is bound to the JdbcWrapper given at construction, and each call only rebinds its named
 * parameters.
 */
public class RessuprimentoHelperNew {

    /**
     * Code written into CODTAREFA of the task header for ordinary restocking.
     */
    public static final int TIPO_TAREFA_REABASTECIMENTO = 4;

    /**
     * Code written into CODTAREFA instead of TIPO_TAREFA_REABASTECIMENTO when the restocking is
     * corrective.
     */
    public static final int TIPO_TAREFA_REABASTECIMENTO_CORRETIVO = 15;

    private NativeSql sqlValidaEstoque;

    private NativeSql sqlValidaTarefaReabastecimento;

    /**
     * Points at whichever of the two ordered statements below the latest buildEnderecosPulmao call
     * used. It is reassigned on every call, so it holds no state of its own.
     */
    private NativeSql sqlBuscaEstoquesDisponiveis;

    private NativeSql sqlBuscaEstoquesMaiorEstoque;

    private NativeSql sqlBuscaEstoquesMenorEstoque;

    private NativeSql buscaDescricaoEndereco;

    private NativeSql buscaDescricaoExecutante;

    private NativeSql buscaEstoqueAtualPicking;

    /**
     * Created on the first incluirItemTarefa call with that call's codUsu and reused afterwards,
     * even when a later call passes a different user.
     */
    private WmsHelper helper;

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbc;

    public RessuprimentoHelperNew(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {
        super();
        this.dwfEntityFacade = dwfEntityFacade;
        this.jdbc = jdbc;
    }

    /**
     * Shortcut for the three-argument form with ressuprimentoAgendado false, so
     * temNecessidadeReabastecimento always reports a need for infos built here.
     */
    public RessuprimentoInfoParameter buildRessuprimentoInfo(DynamicVO estReceptorVO, DynamicVO enderecoVO)
            throws Exception {

        return buildRessuprimentoInfo(estReceptorVO, enderecoVO, false);

    }

    /**
     * Copies the receiving stock row (estReceptorVO) into a new parameter object. It then reads
     * order, maximum and minimum from the ProdutoEndereco row of the same address and product, and
     * reads the standard volume from that row's Produto. Missing stock, pending entries and
     * pending exits become zero. CODPROD, CODEND and the other keys are copied as they are.
     */
    public RessuprimentoInfoParameter buildRessuprimentoInfo(DynamicVO estReceptorVO, DynamicVO enderecoVO,
            boolean ressuprimentoAgendado) throws Exception {

        RessuprimentoInfoParameter ressuprimentoInfo = new RessuprimentoInfoParameter();
        ressuprimentoInfo.codProd = estReceptorVO.asBigDecimal("CODPROD");
        ressuprimentoInfo.controle = estReceptorVO.asString("CONTROLE");
        ressuprimentoInfo.codEmp = estReceptorVO.asBigDecimal("CODEMP");
        ressuprimentoInfo.codVolPicking = estReceptorVO.asString("CODVOL");
        ressuprimentoInfo.estoqueUNPicking = estReceptorVO.asBigDecimalOrZero("ESTOQUE");
        ressuprimentoInfo.entradasPendentesUNPicking = estReceptorVO.asBigDecimalOrZero("ENTRADASPEND");
        ressuprimentoInfo.saidasPendentesUNPicking = estReceptorVO.asBigDecimalOrZero("SAIDASPEND");
        ressuprimentoInfo.codEnd = estReceptorVO.asBigDecimal("CODEND");
        ressuprimentoInfo.enderecoVO = enderecoVO;

        // The key always uses a blank control, so order and limits come from the
        // product-per-address row that has no control value, whatever the stock row's CONTROLE is.
        DynamicVO tgwExpReceptorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco",
                new Object[] { estReceptorVO.asBigDecimal("CODEND"), estReceptorVO.asBigDecimal("CODPROD"), " " });

        ressuprimentoInfo.ordem = tgwExpReceptorVO.asBigDecimal("ORDEM");
        ressuprimentoInfo.estMax = tgwExpReceptorVO.asBigDecimal("ESTMAX");
        ressuprimentoInfo.estMIn = tgwExpReceptorVO.asBigDecimal("ESTMIN");

        ressuprimentoInfo.isRessuprimentoAgendado = ressuprimentoAgendado;
        // This global parameter is read on every build. temNecessidadeReabastecimento uses it only
        // when the address minimum is not positive.
        ressuprimentoInfo.reabastecerEstMinZero = MGECoreParameter
                .getParameterAsBoolean("com.reabastecimento.estmin.zero");
        DynamicVO produtoVO = tgwExpReceptorVO.asDymamicVO("Produto");
        ressuprimentoInfo.codVolPad = produtoVO.asString("CODVOL");

        // Defaults to only the buffers' current stock. buildRessuprimentoManualInfo overwrites it
        // from the "apenasEstoqueAtual" attribute.
        ressuprimentoInfo.apenasEstoqueAtualPulmao = true;

        return ressuprimentoInfo;
    }

    /**
     * Builds the parameter for a manually requested restock from XML attributes. It finds or
     * synthesizes the picking stock row, delegates to buildRessuprimentoInfo and then overrides
     * the manual-only fields. estMax becomes the current stock plus the requested quantity.
     */
    public RessuprimentoInfoParameter buildRessuprimentoManualInfo(Element param) throws Exception {

        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(param, "codProd");
        String controle = WmsHelper.getControle(XMLUtils.getAttributeAsString(param, "controle"));
        BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmp");
        String codVolPicking = XMLUtils.getAttributeAsString(param, "codVolPk");
        BigDecimal codEnd = XMLUtils.getAttributeAsBigDecimal(param, "codEnd");
        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
        // For products whose TIPCONTEST is "L", the control is forced to a single blank before the
        // stock key is built, so the lookup ignores the control sent in the XML.
        if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
            controle = " ";
        }
        WmsHelper.EstoqueEnderecoPK estReceptorPK = new WmsHelper.EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle,
                codEnd, codProd, codVolPicking, BigDecimal.ZERO);
        DynamicVO estReceptorVO = null;
        try {
            // Looks up the stock row with CODLOCAL and CODPARC both zero. The same zero values are
            // written into the substitute VO below, so both paths describe the same key.
            estReceptorVO = estReceptorPK.find(dwfEntityFacade);
        } catch (FinderException e) {
            // Se o picking nunca teve estoque deste produto o VO não existe
            estReceptorVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco");
            // The substitute VO carries only key fields. buildRessuprimentoInfo reads its ESTOQUE,
            // ENTRADASPEND and SAIDASPEND with asBigDecimalOrZero, so any left unset count as
            // zero.
            estReceptorVO.setProperty("CODEMP", codEmp);
            estReceptorVO.setProperty("CODLOCAL", BigDecimal.ZERO);
            estReceptorVO.setProperty("CODPROD", codProd);
            estReceptorVO.setProperty("CONTROLE", controle);
            estReceptorVO.setProperty("CODEND", codEnd);
            estReceptorVO.setProperty("CODVOL", codVolPicking);
            estReceptorVO.setProperty("CODPARC", BigDecimal.ZERO);
        }
        DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
                estReceptorPK.getCodEnd());
        // Uses the two-argument overload, so a manual restock is never treated as scheduled.
        RessuprimentoInfoParameter ressuprimentoInfo = this.buildRessuprimentoInfo(estReceptorVO, enderecoVO);
        ressuprimentoInfo.isRessuprimentoManual = true;
        ressuprimentoInfo.codExecutante = XMLUtils.getAttributeAsBigDecimal(param, "codExecutante");
        ressuprimentoInfo.gerarMenosQuantidadeTarefas = XMLUtils.getAttributeAsBoolean(param, "gerarMenosQuantidadeTarefas");
        ressuprimentoInfo.apenasEstoqueAtualPulmao = XMLUtils.getAttributeAsBoolean(param, "apenasEstoqueAtual");
        // The requested quantity is turned into a target ceiling. For example, a stock of 12 with
        // qtdRessuprir 30 gives estMax 42. A missing attribute reads as zero, so estMax then
        // equals the current stock.
        ressuprimentoInfo.estMax = ressuprimentoInfo.estoqueUNPicking
                .add(XMLUtils.getAttributeAsBigDecimalOrZero(param, "qtdRessuprir"));

        return ressuprimentoInfo;
    }

    /**
     * Returns an empty list when the address is inactive, is not a picking, has PROIBIRPRODUTO
     * other than "N", or no need is found. Otherwise it generates items and, unless the run is
     * manual, confirms them right away under user code zero.
     */
    public Collection<ItemTarefaVO> processarReabastecimento(RessuprimentoInfoParameter ressuprimentoInfo)
            throws Exception {

        Collection<ItemTarefaVO> itensTarefa = null;
        if (!ressuprimentoInfo.enderecoVO.asBoolean("ATIVO") || !ressuprimentoInfo.enderecoVO.asBoolean("PICKING")
                || !"N".equals(ressuprimentoInfo.enderecoVO.asString("PROIBIRPRODUTO")) // Só segue se o endereço não proíbe o produto
                || !temNecessidadeReabastecimento(ressuprimentoInfo))
            itensTarefa = new ArrayList<ItemTarefaVO>();
        else {
            // Outside corrective and damage-recovery runs, pending exits are zeroed before the
            // model is built. This zero is what buildEnderecoPicking passes to the picking as its
            // pending exits.
            if (!ressuprimentoInfo.isRessuprimentoCorretivo() && !ressuprimentoInfo.isRecuperacaoAvaria()) {
                ressuprimentoInfo.saidasPendentesUNPicking = BigDecimal.ZERO;
            }
            itensTarefa = gerarItemTarefaRessuprimento(ressuprimentoInfo);
            // Manual runs return the unconfirmed items so they can be shown. Scheduled and other
            // automatic runs confirm them here.
            if (!ressuprimentoInfo.isRessuprimentoManual) {
                // confirmarTarefasRessuprimento returns false only for an empty list, so this
                // clear acts only on an already empty collection. Any other failure arrives as an
                // exception.
                if (!confirmarTarefasRessuprimento(itensTarefa, BigDecimal.ZERO, ressuprimentoInfo.isRecuperacaoAvaria(),
                        ressuprimentoInfo.isRessuprimentoCorretivo())) {
                    itensTarefa.clear();
                }
            }
        }
        return itensTarefa;
    }

    /**
     * Gera os itens de tarefa de ressuprimento do picking a partir dos endereços de pulmão disponíveis.
     *
     * @param ressuprimentoInfoPicking
     */
    public Collection<ItemTarefaVO> gerarItemTarefaRessuprimento(RessuprimentoInfoParameter ressuprimentoInfoPicking)
            throws Exception {

        // Items are collected in the order the model returns pickings and, within each picking,
        // its restock moves.
        Collection<ItemTarefaVO> itensTarefasReabastecimento = new ArrayList<ItemTarefaVO>();

        // Garante que o estoque do picking não mudou desde que os dados foram exibidos
        if (ressuprimentoInfoPicking.estoqueUNPicking.doubleValue() != getEstoqueAtualPicking(ressuprimentoInfoPicking))
            throw new Exception(
                    "Estoque do picking foi modificado durante a visualização dos dados, aplique o filtro e tente gerar as tarefas novamente.");

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                ressuprimentoInfoPicking.codProd);

        WMSPicking wmsPicking = new WMSPicking();
        // The units, the picking and the buffers must all be in the model before
        // processarCompletaPicking runs, because that call plans moves from them.
        gerarAmbienteRessuprimento(wmsPicking, ressuprimentoInfoPicking, produtoVO);
        wmsPicking.processarCompletaPicking();
        // The model receives the single picking added by buildEnderecoPicking. This loop reads the
        // moves planned for it.
        for (WMSPicking.EstoqueEndereco picking : wmsPicking.getPickings()) {

            Collection<WMSPicking.ItemReabastecimento> reabastecimentos = picking.getReabastecimentos();
            if (!reabastecimentos.isEmpty())
            {
                for (WMSPicking.ItemReabastecimento ir : reabastecimentos) {
                    WMSPicking.EstoqueEndereco pulmao = ir.getPulmao();
                    ItemTarefaVO itemRessuprimentoVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa",
                            ItemTarefaVO.class);
                    // Transient properties are enabled before any setProperty call, including the
                    // display-only keys such as Produto_MARCA set in the manual branch.
                    itemRessuprimentoVO.setAceptTransientProperties(true);
                    itemRessuprimentoVO.setProperty("CODENDORIGEM", BigDecimal.valueOf(pulmao.getCodEnd())); // Origem
                    itemRessuprimentoVO.setProperty("CODENDDESTINO", BigDecimal.valueOf(picking.getCodEnd())); // Destino

                    itemRessuprimentoVO.setProperty("CODPROD", picking.getCodProd());

                    // The origin quantity stays in the buffer's unit and is rounded to four
                    // decimals, for example 2.333333 becomes 2.3333.
                    itemRessuprimentoVO.setProperty("QTDORIG",
                            BigDecimalUtil.getRounded(BigDecimal.valueOf(ir.getQtdReab().getQtd()), 4));

                    itemRessuprimentoVO.setProperty("CODVOLORIG", pulmao.getUnidade().getDescricao()); // Origem
                    // The same move is converted to the picking's unit before rounding. QTDDEST
                    // can therefore differ from QTDORIG whenever the two addresses use different
                    // volumes.
                    itemRessuprimentoVO.setProperty("QTDDEST",
                            BigDecimalUtil.getRounded(BigDecimal
                                    .valueOf(ir.getQtdReab().convertTo(picking.getUnidade()).getQtd()), 4));

                    itemRessuprimentoVO.setProperty("CODVOLDEST", picking.getUnidade().getDescricao());

                    itemRessuprimentoVO.setProperty("SITUACAO", "A");
                    itemRessuprimentoVO.setProperty("CODEMP", ressuprimentoInfoPicking.codEmp);
                    itemRessuprimentoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
                    // The control comes from the picking, which buildEnderecoPicking built from
                    // the parameter's controle, so origin and destination share it.
                    itemRessuprimentoVO.setProperty("CONTROLE", picking.getControle());
                    // The expiry date is stored as a dd/MM/yyyy string, or as an empty string when
                    // the buffer has none.
                    itemRessuprimentoVO.setProperty("DTVAL",
                            (pulmao.getDtVal() != null) ? TimeUtils.formataDDMMYYYY(pulmao.getDtVal()) : "");
                    // Kept on the item only until confirmation. confirmarTarefasRessuprimento
                    // records it as an ExecutanteTarefa and then clears it before persisting.
                    itemRessuprimentoVO.setProperty("CODUSUEXEC", ressuprimentoInfoPicking.codExecutante);

                    // Only corrective items get an explicit PRIORIDADE. Other items keep the
                    // default value from getDefaultValueObjectInstance.
                    if (ressuprimentoInfoPicking.isRessuprimentoCorretivo())
                        itemRessuprimentoVO.setProperty("PRIORIDADE", BigDecimal.ONE);

                    // Manual results are shown before confirmation, so they carry volume, weight,
                    // product texts, executor name and address descriptions that automatic runs
                    // skip.
                    if (ressuprimentoInfoPicking.isRessuprimentoManual) {

                        itemRessuprimentoVO.setProperty("M3", pulmao.getM3());
                        itemRessuprimentoVO.setProperty("PESOLIQ", pulmao.getPesoLiq());
                        itemRessuprimentoVO.setProperty("Produto_MARCA", produtoVO.asString("MARCA"));
                        itemRessuprimentoVO.setProperty("Produto_DESCRPROD", produtoVO.asString("DESCRPROD"));
                        itemRessuprimentoVO.setProperty("Usuario_NOMEUSU",
                                getNomeUsuario(ressuprimentoInfoPicking.codExecutante));
                        // A null destination code is sent as zero so the query still binds both
                        // parameters. The lookups below still use the raw codEnd.
                        Map<BigDecimal, Map<String, String>> enderecos = this.getDescricaoEndereco(
                                BigDecimal.valueOf(pulmao.getCodEnd()),
                                BigDecimalUtil.getValueOrZero(ressuprimentoInfoPicking.codEnd));

                        // Keys are the BigDecimal CODEND values read from TGWEND. An address
                        // missing from that table simply leaves its description fields unset.
                        if (enderecos.containsKey(BigDecimal.valueOf(pulmao.getCodEnd()))) {

                            Map<String, String> endOrigInfo = enderecos.get(BigDecimal.valueOf(pulmao.getCodEnd()));
                            itemRessuprimentoVO.setProperty("EnderecoOrigem_DESCREND", endOrigInfo.get("DESCREND"));
                            itemRessuprimentoVO.setProperty("EnderecoOrigem_ENDERECO", endOrigInfo.get("ENDERECO"));
                            itemRessuprimentoVO.setProperty("EnderecoOrigem_ORDEM", endOrigInfo.get("ORDEM"));
                        }

                        if (enderecos.containsKey(ressuprimentoInfoPicking.codEnd)) {

                            Map<String, String> endDestInfo = enderecos.get(ressuprimentoInfoPicking.codEnd);
                            itemRessuprimentoVO.setProperty("EnderecoDestino_DESCREND", endDestInfo.get("DESCREND"));
                            itemRessuprimentoVO.setProperty("EnderecoDestino_ENDERECO", endDestInfo.get("ENDERECO"));
                            itemRessuprimentoVO.setProperty("EnderecoDestino_ORDEM", endDestInfo.get("ORDEM"));
                        }

                    }
                    itensTarefasReabastecimento.add(itemRessuprimentoVO);

                }
            }

        }
        return itensTarefasReabastecimento;
    }

    /**
     * Decides whether restocking is needed. Only scheduled runs are filtered, and all other runs
     * return true. For a scheduled run, stock plus pending entries must be below estMax. Example:
     * stock 10 and entries 5 give 15; with estMax 100 and estMIn 20, 15 ≤ 20 returns true. With
     * estMIn 0, it returns true only when reabastecerEstMinZero is set and the sum is zero or
     * less.
     */
    private boolean temNecessidadeReabastecimento(RessuprimentoInfoParameter ressuprimentoInfoPicking) {
        boolean gerarAbastecimento = false;
        // No ressuprimento agendado só gera quando o estoque mais as entradas pendentes está abaixo do máximo
        // e não passa do mínimo; nos demais casos sempre gera.
        if (ressuprimentoInfoPicking.isRessuprimentoAgendado) {
            BigDecimal estoqueAtualUNPicking = ressuprimentoInfoPicking.estoqueUNPicking
                    .add(ressuprimentoInfoPicking.entradasPendentesUNPicking);
            // estMax and estMIn are dereferenced here without a null check. Infos built by
            // buildRessuprimentoInfo take them from ProdutoEndereco.
            if (estoqueAtualUNPicking.doubleValue() < ressuprimentoInfoPicking.estMax.doubleValue()) {
                if (ressuprimentoInfoPicking.estMIn.doubleValue() > 0) {
                    if (estoqueAtualUNPicking.doubleValue() <= ressuprimentoInfoPicking.estMIn.doubleValue()) {
                        gerarAbastecimento = true;
                    }
                } else if (ressuprimentoInfoPicking.reabastecerEstMinZero
                        && estoqueAtualUNPicking.doubleValue() <= ressuprimentoInfoPicking.estMIn.doubleValue()) {
                    gerarAbastecimento = true;
                }
            }
        } else {
            gerarAbastecimento = true;
        }

        return gerarAbastecimento;
    }

    /**
     * Order matters: units come first because buildEnderecoPicking and buildEnderecosPulmao
     * resolve each address's unit by code through wmsPicking.getUnidade.
     */
    private void gerarAmbienteRessuprimento(WMSPicking wmsPicking,
            RessuprimentoInfoParameter ressuprimentoInfoPicking, DynamicVO produtoVO) throws Exception {

        this.buildUnidadesProduto(wmsPicking, ressuprimentoInfoPicking, produtoVO);
        this.buildEnderecoPicking(wmsPicking, ressuprimentoInfoPicking);
        this.buildEnderecosPulmao(wmsPicking, ressuprimentoInfoPicking, produtoVO);

    }

    /**
     * Describes the destination picking to the model with its unit, maximum, current stock and
     * pending movements. All amounts are converted to double.
     */
    private void buildEnderecoPicking(WMSPicking wmsPicking, RessuprimentoInfoParameter ressuprimentoInfoPicking) {

        WMSPicking.EstoqueEndereco picking = new WMSPicking.EstoqueEndereco(ressuprimentoInfoPicking.codEnd.longValue(),
                ressuprimentoInfoPicking.codProd, ressuprimentoInfoPicking.controle);
        picking.setUnidade(wmsPicking.getUnidade(ressuprimentoInfoPicking.codVolPicking));
        picking.setEstMax(ressuprimentoInfoPicking.estMax.doubleValue());
        picking.setEstoqueAtual(ressuprimentoInfoPicking.estoqueUNPicking.doubleValue());
        picking.setEntradasPendentes(ressuprimentoInfoPicking.entradasPendentesUNPicking.doubleValue());
        picking.setSaidasPendentes(ressuprimentoInfoPicking.saidasPendentesUNPicking.doubleValue());

        wmsPicking.addPicking(picking);

    }

    /**
     * Registers the product's standard volume with factor 1.0 and the flag set to true. It then
     * registers each alternative volume with its QUANTIDADE as factor and the flag set to false.
     */
    private void buildUnidadesProduto(WMSPicking wmsPicking, RessuprimentoInfoParameter ressuprimentoInfoPicking, DynamicVO produtoVO)
            throws Exception {

        wmsPicking.addUnidade(new WMSPicking.Unidade(1.0, ressuprimentoInfoPicking.codVolPad, true));

        String controleVoa = ressuprimentoInfoPicking.controle;
        // For "L" products the control becomes "*". That makes the finder's "'*' = ?" test true,
        // which loads every alternative volume of the product whatever its CONTROLE. Otherwise
        // only alternatives with the same CONTROLE are loaded.
        if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
            controleVoa = "*";
        }

        Collection<DynamicVO> volumesAlternativosVO = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("VolumeAlternativo",
                        "this.CODPROD = ? AND ( '*' = ? OR this.CONTROLE = ?)",
                        new Object[] { produtoVO.asBigDecimal("CODPROD"), controleVoa, controleVoa }));

        for (DynamicVO volAltVO : volumesAlternativosVO) {
            // The trailing argument is 1 only for the volume code "M" and 0 for every other code.
            wmsPicking.addUnidade(new WMSPicking.Unidade(volAltVO.asDouble("QUANTIDADE"), volAltVO.asString("CODVOL"), false,
                    "M".equals(volAltVO.asString("CODVOL")) ? 1 : 0));
        }

    }

    /**
     * Converte a quantidade entre unidades de volume do produto usando o WmsHelper.
     */
    protected BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String codVolAtual,
            String codVolNovo) throws Exception {
        // Wraps the dynamic VO in the typed ProdutoVO interface that
        // WmsHelper.converteQuantidadePorUnidadeVolume expects.
        ProdutoVO produtoVOWrap = (ProdutoVO) produtoVO.wrapInterface(ProdutoVO.class);
        return WmsHelper.converteQuantidadePorUnidadeVolume(produtoVOWrap, quantidade, codVolAtual, codVolNovo);
    }

    /**
     * Carrega os endereços de pulmão com estoque disponível do produto e os adiciona ao WMSPicking.
     *
     * @param wmsPicking
     * @param ressuprimentoInfoPicking
     * @param produtoVO
     */
    public Collection<Map<String, Object>> buildEnderecosPulmao(WMSPicking wmsPicking, RessuprimentoInfoParameter ressuprimentoInfoPicking, DynamicVO produtoVO)
            throws Exception {
        Collection<Map<String, Object>> estoquesPulmoes = new ArrayList<Map<String, Object>>();

        // Two statements are cached, one for each ordering. This picks the one matching the flag,
        // and a null result means that ordering has not been built yet on this instance.
        sqlBuscaEstoquesDisponiveis = ressuprimentoInfoPicking.gerarMenosQuantidadeTarefas
                ? sqlBuscaEstoquesMaiorEstoque : sqlBuscaEstoquesMenorEstoque;
        if (sqlBuscaEstoquesDisponiveis == null) {
            sqlBuscaEstoquesDisponiveis = new NativeSql(jdbc);
            sqlBuscaEstoquesDisponiveis.setReuseStatements(true);
            sqlBuscaEstoquesDisponiveis.loadSql(LoaderSql.class, "queBuscaEstoquesDisponiveis.sql");

            // One statement is kept per value of gerarMenosQuantidadeTarefas, each built with its
            // own marker, so every call uses the ordering its flag asks for.
            if (ressuprimentoInfoPicking.gerarMenosQuantidadeTarefas) {
                sqlBuscaEstoquesDisponiveis.removeSQLComment("$ESTOQUE_MAIOR$");
                sqlBuscaEstoquesMaiorEstoque = sqlBuscaEstoquesDisponiveis;
            } else {
                sqlBuscaEstoquesDisponiveis.removeSQLComment("$ESTOQUE_MENOR$");
                sqlBuscaEstoquesMenorEstoque = sqlBuscaEstoquesDisponiveis;
            }
        }

        sqlBuscaEstoquesDisponiveis.setNamedParameter("CODPROD", ressuprimentoInfoPicking.codProd);
        sqlBuscaEstoquesDisponiveis.setNamedParameter("CODEMP", ressuprimentoInfoPicking.codEmp);
        // ORDEMPICKING is the picking's product order from ProdutoEndereco. Corrective parameters
        // built by buildRessuprimentoCorretivoInfoParameter send zero.
        sqlBuscaEstoquesDisponiveis.setNamedParameter("ORDEMPICKING", ressuprimentoInfoPicking.ordem);
        sqlBuscaEstoquesDisponiveis.setNamedParameter("PARAM_APENAS_EST_ATUAL",
                ressuprimentoInfoPicking.apenasEstoqueAtualPulmao ? "S" : "N");

        // Buffer rows are filtered by the real control only for "L" products. Every other product
        // is queried with a single blank control.
        if ("L".equals(produtoVO.asString("TIPCONTEST")))
            sqlBuscaEstoquesDisponiveis.setNamedParameter("CONTROLE", ressuprimentoInfoPicking.controle);
        else
            sqlBuscaEstoquesDisponiveis.setNamedParameter("CONTROLE", " ");

        ResultSet rsEstoquePulmao = sqlBuscaEstoquesDisponiveis.executeQuery();
        while (rsEstoquePulmao.next()) {
            // Each buffer keeps the picking's product and control. Only address, unit, stock,
            // expiry, fragmentation flag, volume and weight come from the row.
            WMSPicking.EstoqueEndereco pulmao = new WMSPicking.EstoqueEndereco(rsEstoquePulmao.getLong("CODEND"),
                    ressuprimentoInfoPicking.codProd, ressuprimentoInfoPicking.controle);
            // The unit is resolved among those registered in buildUnidadesProduto by the row's
            // CODVOL.
            pulmao.setUnidade(wmsPicking.getUnidade(rsEstoquePulmao.getString("CODVOL")));
            pulmao.setEstoqueAtual(rsEstoquePulmao.getDouble("ESTOQUEVOLEND"));
            pulmao.setDtVal(rsEstoquePulmao.getTimestamp("DTVAL"));
            // The model receives true only when FRAGMENTAEST is exactly "S".
            pulmao.setFragmentaEstoque("S".equals(rsEstoquePulmao.getString("FRAGMENTAEST")));
            pulmao.setM3(rsEstoquePulmao.getBigDecimal("M3"));
            pulmao.setPesoLiq(rsEstoquePulmao.getBigDecimal("PESOLIQ"));

            wmsPicking.addPulmao(pulmao);

        }
        // The result set is closed only after the loop ends normally. The statement itself stays
        // cached for reuse.
        JdbcUtils.closeResultSet(rsEstoquePulmao);

        return estoquesPulmoes;
    }

    /**
     * Reads the picking's stored stock straight from TGWEST to compare with the value the caller
     * holds. It returns 0 when no row matches. If several rows match, only the first one read
     * counts.
     */
    protected double getEstoqueAtualPicking(RessuprimentoInfoParameter ressuprimentoInfoPicking) throws Exception {
        double qtdAtualPicking = 0;
        if (buscaEstoqueAtualPicking == null) {
            buscaEstoqueAtualPicking = new NativeSql(jdbc);
            buscaEstoqueAtualPicking.setReuseStatements(true);
            buscaEstoqueAtualPicking.appendSql(" SELECT EST.ESTOQUE ");
            buscaEstoqueAtualPicking.appendSql("  FROM TGWEST EST, TGFPRO PRO ");
            buscaEstoqueAtualPicking.appendSql(" WHERE EST.CODPROD = PRO.CODPROD ");
            buscaEstoqueAtualPicking.appendSql("   AND EST.CODPROD = :CODPROD ");
            buscaEstoqueAtualPicking.appendSql("   AND EST.CODEND = :CODEND ");
            buscaEstoqueAtualPicking.appendSql("   AND EST.CODEMP = :CODEMP ");
            // The control filter applies only to products with TIPCONTEST 'S'. For any other type,
            // rows of every control of that product, address and company match.
            buscaEstoqueAtualPicking.appendSql("   AND (PRO.TIPCONTEST <> 'S' OR EST.CONTROLE = :CONTROLE) ");
        }
        buscaEstoqueAtualPicking.setNamedParameter("CODPROD", ressuprimentoInfoPicking.codProd);
        buscaEstoqueAtualPicking.setNamedParameter("CODEND", ressuprimentoInfoPicking.codEnd);
        buscaEstoqueAtualPicking.setNamedParameter("CONTROLE", ressuprimentoInfoPicking.controle);

        buscaEstoqueAtualPicking.setNamedParameter("CODEMP", ressuprimentoInfoPicking.codEmp);

        ResultSet rs = buscaEstoqueAtualPicking.executeQuery();

        if (rs.next()) {
            qtdAtualPicking = rs.getDouble("ESTOQUE");
        }
        JdbcUtils.closeResultSet(rs);

        return qtdAtualPicking;

    }

    /**
     * Turns generated items into a persisted task. A header is created first and each item is
     * stamped with its number. The method checks need (skipped for corrective or damage-recovery
     * runs) and buffer stock, books pending movements, then saves or merges the item. The first
     * failing item throws an exception, by which point earlier items have already been processed.
     * It returns true whenever the list was not empty.
     */
    public boolean confirmarTarefasRessuprimento(Collection<ItemTarefaVO> itensTarefasReabastecimento,
            BigDecimal codUsu, boolean recuperacaoAvaria, boolean ressuprimentoCorretivo)
            throws Exception {

        if (itensTarefasReabastecimento.isEmpty())
            return false;

        BigDecimal nuTarefa = incluirCabecalhoTarefa(codUsu, dwfEntityFacade, ressuprimentoCorretivo);

        ProdutoVO produtoVO = null;
        // One updater from the shared cache serves every item. atualizarEstoque resets it before
        // each use.
        WmsHelper.AtualizadorEstoque atualizador = getAtualizadorEstoque();

        for (ItemTarefaVO itemTarefaVO : itensTarefasReabastecimento) {
            if (ressuprimentoCorretivo || recuperacaoAvaria || verificaNecessidadeReabastecimento(itemTarefaVO)) {
                if (validaEstoqueDisponivelPulmao(itemTarefaVO)) {
                    // The product is reloaded only when the product code changes from the previous
                    // item, so consecutive items of one product share a lookup. The comparison
                    // uses intValue.
                    if (produtoVO == null
                            || produtoVO.getCODPROD().intValue() != itemTarefaVO.getCODPROD().intValue()) {
                        produtoVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade
                                .findEntityByPrimaryKeyAsVO("Produto", itemTarefaVO.getCODPROD())).wrapInterface(ProdutoVO.class);
                    }
                    // The task number must be set before inserirExecutanteTarefa, which uses it as
                    // the executor record's key.
                    itemTarefaVO.setProperty("NUTAREFA", nuTarefa);

                    if (itemTarefaVO.getCODUSUEXEC() != null) {
                        inserirExecutanteTarefa(itemTarefaVO);
                    }
                    // Cleared before persistence, so the executor is kept only in ExecutanteTarefa
                    // and not on the item row.
                    itemTarefaVO.setCODUSUEXEC(null);

                    atualizarEstoque(dwfEntityFacade, produtoVO, atualizador, itemTarefaVO);

                    incluirItemTarefa(dwfEntityFacade, itemTarefaVO, codUsu);
                } else {
                    throw new Exception("Não existe estoque suficiente para o produto " + itemTarefaVO.getCODPROD()
                            + " no endereço " + itemTarefaVO.getCODENDORIGEM());
                }

            } else {
                throw new Exception(
                        "Não é necessário o ressuprimento no endereço " + itemTarefaVO.getCODENDDESTINO() + " para o produto " + itemTarefaVO.getCODPROD());
            }
        }

        // Items can be merged into other existing tasks by incluirItemTarefa. When that happens to
        // every item, the new header has no items of its own and is deleted.
        Collection<DynamicVO> itensTarefa = dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[] { nuTarefa }));

        if (itensTarefa.isEmpty()) {
            dwfEntityFacade.removeEntity("Tarefa", new Object[] { nuTarefa });
        }

        return true;
    }

    /**
     * If the helper finds an existing task item to add to, the quantities are summed there and
     * nothing new is created. Otherwise the item is created and its vertical movement inserted.
     * QTDVOLPAD grows by QTDDEST, with a null QTDVOLPAD read as zero.
     */
    protected void incluirItemTarefa(EntityFacade dwfEntityFacade,
            ItemTarefaVO itemTarefaVO, BigDecimal codUsu)
            throws Exception, PersistenceException {
        if (helper == null) {
            helper = new WmsHelper(codUsu);
        }

        // The returned pair is used as the two-part ItemTarefa key, with the first value first and
        // the second value second.
        Pair tarefaParaSomarRessuprimento = helper.buscaTarefaParaSomarRessuprimento(itemTarefaVO);

        if (tarefaParaSomarRessuprimento != null) {
            PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
                    new Object[] { (BigDecimal) tarefaParaSomarRessuprimento.getFirst(), (BigDecimal) tarefaParaSomarRessuprimento.getSecond() });
            DynamicVO ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
            ittPassagemVO.setProperty("QTDORIG",
                    ittPassagemVO.asBigDecimal("QTDORIG").add(itemTarefaVO.asBigDecimal("QTDORIG")));
            ittPassagemVO.setProperty("QTDDEST",
                    ittPassagemVO.asBigDecimal("QTDDEST").add(itemTarefaVO.asBigDecimal("QTDDEST")));
            ittPassagemVO.setProperty("QTDVOLPAD",
                    BigDecimalUtil.getValueOrZero(ittPassagemVO.asBigDecimal("QTDVOLPAD")).add(itemTarefaVO.asBigDecimal("QTDDEST")));
            ittEntity.setValueObject((EntityVO) ittPassagemVO);
        } else {
            PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVO);
            // The wrapped VO now reflects the created entity, so insereMovimentacaoVertical
            // receives the persisted values and not the transient input.
            itemTarefaVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
            helper.insereMovimentacaoVertical(itemTarefaVO);
        }

    }

    /**
     * Creates an open ("A") task header with the given user. Its task date and change date are set
     * to the same instant. It returns the NUTAREFA the entity holds after creation.
     */
    private BigDecimal incluirCabecalhoTarefa(BigDecimal codUsu,
            EntityFacade dwfEntityFacade, boolean ressuprimentoCorretivo) throws Exception, PersistenceException {
        TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
        tarefaVO.setSITUACAO("A");
        if (ressuprimentoCorretivo) {
            tarefaVO.setCODTAREFA(BigDecimal.valueOf(TIPO_TAREFA_REABASTECIMENTO_CORRETIVO));
        } else {
            tarefaVO.setCODTAREFA(BigDecimal.valueOf(TIPO_TAREFA_REABASTECIMENTO));
        }

        Timestamp dtNow = new Timestamp(System.currentTimeMillis());
        tarefaVO.setCODUSU(codUsu);
        tarefaVO.setDTTAREFA(dtNow);
        tarefaVO.setDTALTER(dtNow);

        PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarefaVO);
        return ((DynamicVO) tarEntity.getValueObject()).asBigDecimal("NUTAREFA");
    }

    /**
     * Books the move as a pending exit at the origin and a pending entry at the destination. Each
     * is recorded in the item's own unit and also converted to the product's standard volume.
     */
    private void atualizarEstoque(EntityFacade dwfEntityFacade, ProdutoVO produtoVO, WmsHelper.AtualizadorEstoque atualizador,
            ItemTarefaVO itemTarefaVO) throws Exception {
        // The updater is shared, so it is reset before each key and quantity set. This stops
        // values from the previous use leaking into the next one.
        atualizador.reset();
        atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO));
        atualizador.setSaiPend(itemTarefaVO.getQTDORIG());
        atualizador
                .setSaiPendVolPad(WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.getQTDORIG(),
                        itemTarefaVO.getCODVOLORIG(), produtoVO.getCODVOL()));
        atualizador.adicionarEstoque();

        atualizador.reset();
        atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndDestino(itemTarefaVO));
        atualizador.setEntPend(itemTarefaVO.getQTDDEST());
        atualizador
                .setEntPendVolPad(WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.getQTDDEST(),
                        itemTarefaVO.getCODVOLDEST(), produtoVO.getCODVOL()));
        atualizador.adicionarEstoque();

        // Clears cached EstoqueEndereco entities so later reads in the session see the new pending
        // amounts.
        dwfEntityFacade.clearSessionCache("EstoqueEndereco");
    }

    private WmsHelper.AtualizadorEstoque getAtualizadorEstoque() throws Exception {
        return WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
    }

    /**
     * Returns true only if the origin address is a non-picking address with EXCLCONF 'N' and
     * EXPEDICAO 'S', holding the product, control and volume. Available stock is ESTOQUE minus
     * SAIDASPEND. Example: stock 10 with 2 pending gives 8. With FRAGMENTAEST 'S' a quantity of 5
     * passes because 8 ≥ 5. Without it the quantity must be exactly 8.
     */
    private boolean validaEstoqueDisponivelPulmao(ItemTarefaVO itemTarefaVO) throws Exception {
        if (sqlValidaEstoque == null) {
            sqlValidaEstoque = new NativeSql(jdbc);
            sqlValidaEstoque.setReuseStatements(true);
            sqlValidaEstoque.appendSql(" SELECT 1 FROM TGWEND ED WHERE");
            sqlValidaEstoque.appendSql(" ED.PICKING = 'N' AND ");
            sqlValidaEstoque.appendSql("  ED.EXCLCONF = 'N' AND  ");
            sqlValidaEstoque.appendSql("  ED.EXPEDICAO = 'S' AND  ");
            sqlValidaEstoque.appendSql("  ED.CODEND = :CODEND AND  ");
            sqlValidaEstoque.appendSql("  \tEXISTS (  ");
            sqlValidaEstoque.appendSql("  \t\tSELECT 1 FROM TGWEST EST  ");
            sqlValidaEstoque.appendSql("  \t\t\tWHERE EST.CODEND = ED.CODEND  ");
            sqlValidaEstoque.appendSql("  \t\t\tAND EST.CODPROD = :CODPROD ");
            sqlValidaEstoque.appendSql("  \t\t\tAND EST.CONTROLE = :CONTROLE ");
            sqlValidaEstoque.appendSql("  \t\t\tAND EST.CODVOL = :CODVOL ");
            sqlValidaEstoque.appendSql(
                    "  \t\t\tAND (((EST.ESTOQUE - EST.SAIDASPEND) >= :QTDORIGEM AND ED.FRAGMENTAEST = 'S') OR ((EST.ESTOQUE - EST.SAIDASPEND) = :QTDORIGEM))");
            sqlValidaEstoque.appendSql("  \t)  ");
        }
        sqlValidaEstoque.setNamedParameter("CODEND", itemTarefaVO.getCODENDORIGEM());
        sqlValidaEstoque.setNamedParameter("CODPROD", itemTarefaVO.getCODPROD());
        sqlValidaEstoque.setNamedParameter("CONTROLE", itemTarefaVO.getCONTROLE());
        sqlValidaEstoque.setNamedParameter("CODVOL", itemTarefaVO.getCODVOLORIG());
        sqlValidaEstoque.setNamedParameter("QTDORIGEM", itemTarefaVO.getQTDORIG());

        ResultSet rs = sqlValidaEstoque.executeQuery();
        boolean existeEstoque = false;
        if (rs.next()) {
            existeEstoque = true;
        }
        JdbcUtils.closeResultSet(rs);
        return existeEstoque;
    }

    /**
     * Checks that the item would not push the destination over its maximum. New stock is ESTOQUE
     * plus ENTRADASPEND plus QTDDEST. For example, 30 + 10 + 50 = 90, which passes against an
     * ESTMAX of 100. TGWEXP is joined on product, address and control.
     */
    private boolean verificaNecessidadeReabastecimento(ItemTarefaVO itemVO) throws Exception {
        if (sqlValidaTarefaReabastecimento == null) {
            sqlValidaTarefaReabastecimento = new NativeSql(jdbc);
            sqlValidaTarefaReabastecimento.setReuseStatements(true);
            sqlValidaTarefaReabastecimento.appendSql(
                    " SELECT (EST.ESTOQUE + EST.ENTRADASPEND + :QTDDESTINO) AS ESTOQUENOVO, PXE.ESTMAX ");
            sqlValidaTarefaReabastecimento.appendSql(
                    "   FROM TGWEST EST INNER JOIN TGWEXP PXE ON (    PXE.CODPROD = EST.CODPROD ");
            sqlValidaTarefaReabastecimento.appendSql("                                             AND PXE.CODEND = EST.CODEND ");
            sqlValidaTarefaReabastecimento.appendSql("                                             AND PXE.CONTROLE = EST.CONTROLE) ");
            sqlValidaTarefaReabastecimento.appendSql("  WHERE EST.CODEMP = :CODEMP ");
            sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODLOCAL = :CODLOCAL ");
            sqlValidaTarefaReabastecimento.appendSql("    AND EST.CONTROLE = :CONTROLE ");
            sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODEND = :CODEND ");
            sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODPROD = :CODPROD ");
            sqlValidaTarefaReabastecimento.appendSql("    AND EST.CODVOL = :CODVOL ");
        }

        sqlValidaTarefaReabastecimento.setNamedParameter("CODEMP", itemVO.getCODEMP());
        sqlValidaTarefaReabastecimento.setNamedParameter("CODLOCAL", itemVO.getCODLOCAL());
        sqlValidaTarefaReabastecimento.setNamedParameter("CONTROLE", itemVO.getCONTROLE());
        sqlValidaTarefaReabastecimento.setNamedParameter("CODEND", itemVO.getCODENDDESTINO());
        sqlValidaTarefaReabastecimento.setNamedParameter("CODPROD", itemVO.getCODPROD());
        sqlValidaTarefaReabastecimento.setNamedParameter("CODVOL", itemVO.getCODVOLDEST());
        sqlValidaTarefaReabastecimento.setNamedParameter("QTDDESTINO", itemVO.getQTDDEST());

        boolean result = false;

        ResultSet rs = sqlValidaTarefaReabastecimento.executeQuery();
        if (rs.next()) {

            // The comparison is done in double, and an equal value still passes.
            result = rs.getDouble("ESTOQUENOVO") <= rs.getDouble("ESTMAX");

        } else // Se não existe registro deixa cair aqui para atualizar o estoque e ser confirmado
        {
            result = true;
        }
        JdbcUtils.closeResultSet(rs);

        return result;
    }

    /**
     * Adds at most one executor record of type 'B' per executor and task. A second item with the
     * same CODUSUEXEC in the same task finds the first record and adds nothing.
     */
    private void inserirExecutanteTarefa(ItemTarefaVO itemTarefaVO) throws Exception {
        boolean existeExecutanteTarefa = dwfEntityFacade.findByDynamicFilter("ExecutanteTarefa",
                " this.CODUSUEXEC = " + itemTarefaVO.getCODUSUEXEC() + " AND  this.TIPTAREFA =  'B' AND this.CHAVE = "
                        + itemTarefaVO.getNUTAREFA()).size() > 0;
        if (!existeExecutanteTarefa) {

            DynamicVO executanteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ExecutanteTarefa");

            executanteVO.setProperty("CHAVE", itemTarefaVO.getNUTAREFA());
            // CODUSU records the authenticated user running the call, while CODUSUEXEC is the
            // executor chosen for the item.
            executanteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            executanteVO.setProperty("CODUSUEXEC", itemTarefaVO.getCODUSUEXEC());
            executanteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            executanteVO.setProperty("NUTAREFA", itemTarefaVO.getNUTAREFA());
            executanteVO.setProperty("SITTAREFA", itemTarefaVO.getSITUACAO());
            executanteVO.setProperty("TIPTAREFA", "B");

            dwfEntityFacade.createEntity("ExecutanteTarefa", (EntityVO) executanteVO);
        }
    }

    /**
     * Loads description, address text and order for both codes in one query. It returns a map
     * keyed by CODEND, which has one entry when origin and destination are the same address.
     */
    private Map<BigDecimal, Map<String, String>> getDescricaoEndereco(BigDecimal codEndOrigem, BigDecimal codEndDestino)
            throws Exception {
        if (buscaDescricaoEndereco == null) {
            buscaDescricaoEndereco = new NativeSql(jdbc);
            buscaDescricaoEndereco.setReuseStatements(true);
            buscaDescricaoEndereco.appendSql(
                    " SELECT CODEND, DESCREND, ENDERECO, ORDEM FROM TGWEND WHERE CODEND = :ORIGEM OR CODEND = :DESTINO ");
        }

        Map<BigDecimal, Map<String, String>> result = new HashMap<BigDecimal, Map<String, String>>();
        buscaDescricaoEndereco.setNamedParameter("ORIGEM", codEndOrigem);
        buscaDescricaoEndereco.setNamedParameter("DESTINO", codEndDestino);

        ResultSet rs = buscaDescricaoEndereco.executeQuery();
        while (rs.next()) {

            Map<String, String> campos = new HashMap<String, String>();
            campos.put("DESCREND", rs.getString("DESCREND"));
            campos.put("ENDERECO", rs.getString("ENDERECO"));
            // ORDEM is read as a string, so the display fields always receive text.
            campos.put("ORDEM", rs.getString("ORDEM"));
            result.put(rs.getBigDecimal("CODEND"), campos);

        }
        JdbcUtils.closeResultSet(rs);
        return result;

    }

    /**
     * Returns the user's name, or an empty string when no TSIUSU row matches the code.
     */
    private String getNomeUsuario(BigDecimal codUsu) throws Exception {

        if (buscaDescricaoExecutante == null) {
            buscaDescricaoExecutante = new NativeSql(jdbc);
            buscaDescricaoExecutante.setReuseStatements(true);
            buscaDescricaoExecutante.appendSql(
                    " SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU ");
        }

        buscaDescricaoExecutante.setNamedParameter("CODUSU", codUsu);

        String nome = "";
        ResultSet rset = buscaDescricaoExecutante.executeQuery();
        if (rset.next()) {
            nome = rset.getString("NOMEUSU");
        }

        rset.close();

        return nome;

    }

    /**
     * Finds the picking stock row by its seven-part key, using CODLOCAL and CODPARC zero and the
     * picking volume. If it is absent, the method builds a detached VO with the same key and all
     * stock fields zero. That VO is not created as an entity here.
     */
    public EstoqueEnderecoVO getEstoqueEndereco(RessuprimentoInfoParameter resInfo) throws Exception {

        EstoqueEnderecoVO estoqueVO = null;

        try {
            estoqueVO = (EstoqueEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco",
                    new Object[] {
                            resInfo.codEmp,
                            BigDecimal.ZERO,
                            resInfo.controle,
                            resInfo.codEnd, // Destino do ressuprimento
                            resInfo.codProd,
                            resInfo.codVolPicking,
                            BigDecimal.ZERO },
                    EstoqueEnderecoVO.class);
        } catch (FinderException ignored) {
            // Se o picking nunca teve estoque deste produto o VO não existe
            estoqueVO = (EstoqueEnderecoVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco",
                    EstoqueEnderecoVO.class);
            estoqueVO.setProperty("CODEMP", resInfo.codEmp);
            estoqueVO.setProperty("CODPROD", resInfo.codProd);
            estoqueVO.setProperty("CODVOL", resInfo.codVolPicking);
            estoqueVO.setProperty("CONTROLE", resInfo.controle);
            estoqueVO.setProperty("CODLOCAL", BigDecimal.ZERO);
            estoqueVO.setProperty("CODEND", resInfo.codEnd);
            estoqueVO.setProperty("CODPARC", BigDecimal.ZERO);
            estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
            estoqueVO.setProperty("ESTOQUEVOLPAD", BigDecimal.ZERO);
            estoqueVO.setProperty("ENTRADASPEND", BigDecimal.ZERO);
            estoqueVO.setProperty("ENTRPENDVOLPAD", BigDecimal.ZERO);
            estoqueVO.setProperty("SAIDASPEND", BigDecimal.ZERO);
            estoqueVO.setProperty("SAIDPENDVOLPAD", BigDecimal.ZERO);
            // The zeroed VO is passed to the DAO's populateDeattachedValueObject before being
            // returned.
            dwfEntityFacade.getDAOInstance("EstoqueEndereco").populateDeattachedValueObject(estoqueVO, null, true);
        }

        return estoqueVO;
    }

    /**
     * Mutable holder shared by all the build and process methods. Its fields are public and the
     * methods read and overwrite them directly, for example processarReabastecimento zeroes
     * saidasPendentesUNPicking.
     */
    public static class RessuprimentoInfoParameter {

        /**
         * All stock amounts in this class are in the picking's unit. The names ending in UNPicking
         * are the ones compared with TGWEST.ESTOQUE.
         */
        public BigDecimal saidasPendentesUNPicking;

        public BigDecimal entradasPendentesUNPicking;

        public BigDecimal estoqueUNPicking;

        public BigDecimal estMax;

        /**
         * A non-positive value changes the rule in temNecessidadeReabastecimento, where
         * reabastecerEstMinZero decides.
         */
        public BigDecimal estMIn;

        public BigDecimal codProd;

        public String controle;

        public BigDecimal codEmp;

        public BigDecimal ordem; // Ordem do produto no endereço

        public BigDecimal codEnd;

        public String codVolPad;

        public String codVolPicking;

        public BigDecimal codExecutante;

        /**
         * Sent to the buffer query as "S" or "N".
         */
        public boolean apenasEstoqueAtualPulmao;

        /**
         * Selects which ordered buffer statement buildEnderecosPulmao uses.
         */
        public boolean gerarMenosQuantidadeTarefas;

        public BigDecimal qtdNecessRessuprimentoCorretivo;

        public DynamicVO estReceptorVO;

        public DynamicVO enderecoVO; 



        public boolean isRecuperacaoAvaria;

        public boolean isRessuprimentoCorretivo ;

        public boolean isRessuprimentoManual ;

        public boolean isRessuprimentoAgendado ;



        /**
         * Filled from the global parameter "com.reabastecimento.estmin.zero" in
         * buildRessuprimentoInfo.
         */
        public boolean reabastecerEstMinZero;

        /**
         * Maps arguments to fields under different names: estoqueVolPadReceptor goes into
         * estoqueUNPicking, codVolReceptor into codVolPad, codUsu into codExecutante, and
         * qtdNecessAbastecer into qtdNecessRessuprimentoCorretivo. Pending exits start at zero.
         * enderecoVO, estMIn and all the is* flags are not set here.
         */
        public RessuprimentoInfoParameter(BigDecimal codProd, String controle, BigDecimal codEmp,
                BigDecimal estoqueVolPadReceptor, BigDecimal ordem, BigDecimal extMaxVolPadReceptor,
                BigDecimal codEndReceptor, String codVolReceptor, BigDecimal codUsu, BigDecimal qtdNecessAbastecer,
                BigDecimal entrPendVolPad, String codVolPicking, boolean apenasEstoqueAtual,
                boolean menorQuantidadeTarefas) {
            this.codProd = codProd;
            this.controle = controle;
            this.codEmp = codEmp;
            this.ordem = ordem;
            this.estoqueUNPicking = estoqueVolPadReceptor;
            this.estMax = extMaxVolPadReceptor;
            this.entradasPendentesUNPicking = entrPendVolPad;
            this.saidasPendentesUNPicking = BigDecimal.ZERO;
            this.qtdNecessRessuprimentoCorretivo = qtdNecessAbastecer;
            this.apenasEstoqueAtualPulmao = apenasEstoqueAtual;
            this.codEnd = codEndReceptor;
            this.codVolPad = codVolReceptor;
            this.codExecutante = codUsu;
            this.gerarMenosQuantidadeTarefas = menorQuantidadeTarefas;
            this.codVolPicking = codVolPicking;
        }

        public boolean isRecuperacaoAvaria() {
            return this.isRecuperacaoAvaria;
        }

        public boolean isRessuprimentoManual() {
            return this.isRessuprimentoManual;
        }

        /**
         * Sets only product, control and company, with order zero and fewer tasks preferred. Every
         * other field, including isRessuprimentoCorretivo, stays null or false until the caller
         * fills it.
         */
        public static RessuprimentoInfoParameter buildRessuprimentoCorretivoInfoParameter(BigDecimal codProd,
                String controle, BigDecimal codEmp) {
            RessuprimentoInfoParameter info = new RessuprimentoInfoParameter();
            info.codProd = codProd;
            info.controle = controle;
            info.codEmp = codEmp;
            info.ordem = BigDecimal.ZERO;
            info.gerarMenosQuantidadeTarefas = true;
            return info;
        }

        /**
         * Private, so only this nested class and its enclosing class can create empty instances.
         * buildRessuprimentoInfo does this and fills every field itself.
         */
        private RessuprimentoInfoParameter() {
            super();
        }

        public boolean isRessuprimentoCorretivo() {
            return isRessuprimentoCorretivo;
        }
    }

}
