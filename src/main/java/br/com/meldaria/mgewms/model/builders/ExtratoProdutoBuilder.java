/*
 * Builds a per-product extract of the order items in a set of notes for a separation wave, checks
 * each product's needed quantity against available stock, and stops the request with a cut report
 * when stock is short. build stores the note numbers and runs three steps in order.
 * gerarExtratoProdutos reads the item rows and groups them under ProdutoPedido keys, querying
 * stock once per new key. validarExtratoProdutos runs CorteHelper on short products and builds the
 * XML; if anything was cut it sends a client event and throws ServiceCanceledException. Otherwise
 * agruparPedidosPorProduto merges equal items. The lazily created count query and the two
 * percentage fields are state shared across products within one builder.
 */
package br.com.meldaria.mgewms.model.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.helpper.CorteHelper;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.TipoOnda;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * build fills the single ExtratoProdutos created in the constructor, so repeated build calls on
 * one builder work on that same instance.
 */
public class ExtratoProdutoBuilder {
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbc;
    private ExtratoProdutos extratoProdutos;
    /**
     * Note numbers (NUNOTA) that gerarExtratoProdutos expands into the IN clause of the items
     * query.
     */
    private Collection<BigDecimal> notas;
    private ExpedicaoMercadoriaHelper expedicaoHelper;
    /**
     * Created on first use in buildInfoCorteElement and reused for every short product; build
     * releases it and sets it back to null in its finally block.
     */
    private NativeSql queQtdItensNota;
    /**
     * Running sums that buildInfoCorteElement adds to for each short product. They are not reset
     * per product, so each value written holds the total of all products handled so far.
     */
    private Double percVlrCorteOC = 0.0;
    private Double percQtdCorteOC = 0.0;

    public ExtratoProdutoBuilder(ExpedicaoMercadoriaHelper expedicaoHelper, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        this.dwfEntityFacade = dwfEntityFacade;
        this.jdbc = jdbc;
        this.expedicaoHelper = expedicaoHelper;
        this.extratoProdutos = new ExtratoProdutos();
    }

    /**
     * Validation must run before grouping: the cut map is keyed by note and SEQUENCIA, and
     * grouping sets the sequence to null. When validation throws ServiceCanceledException,
     * grouping is skipped, but the finally block still releases the count query.
     */
    public ExtratoProdutos build(Collection<BigDecimal> notas) throws Exception {
        this.notas = notas;
        this.gerarExtratoProdutos();
        try {
            this.validarExtratoProdutos();
        } finally {
            NativeSql.releaseResources(this.queQtdItensNota);
            this.queQtdItensNota = null;
        }
        this.agruparPedidosPorProduto();
        return this.extratoProdutos;
    }

    /**
     * Merges items under each product that the HashMap treats as equal (by ItemPedido's
     * equals/hashCode). The first occurrence is kept and later ones add their quantities into it.
     * QtdNeg of the kept item becomes the sum of both getQuantidade values, and VlrUnit takes the
     * last item's value.
     */
    private void agruparPedidosPorProduto() {
        for (Map.Entry<ExtratoProdutos.ProdutoPedido, Collection<ExtratoProdutos.ItemPedido>> entry : this.extratoProdutos.getExtrato().entrySet()) {
            Map<ExtratoProdutos.ItemPedido, ExtratoProdutos.ItemPedido> itensPedidoPorProduto = new HashMap<ExtratoProdutos.ItemPedido, ExtratoProdutos.ItemPedido>();
            for (ExtratoProdutos.ItemPedido itemPedido : entry.getValue()) {
                if (itensPedidoPorProduto.containsKey(itemPedido)) {
                    ExtratoProdutos.ItemPedido ite = itensPedidoPorProduto.get(itemPedido);
                    ite.setQtdEntregue(ite.getQtdEntregue().add(itemPedido.getQtdEntregue()));
                    ite.setQtdNecessaria(ite.getQtdNecessaria().add(itemPedido.getQtdNecessaria()));
                    ite.setQtdNeg(ite.getQuantidade().add(itemPedido.getQuantidade()));
                    ite.setQtdWms(ite.getQtdWms().add(itemPedido.getQtdWms()));
                    ite.setVlrUnit(itemPedido.getVlrUnit());
                } else {
                    // The kept item may stand for several note lines, so it no longer carries a
                    // single sequence.
                    itemPedido.setSequencia(null);
                    itensPedidoPorProduto.put(itemPedido, itemPedido);
                }
            }
            // Replaces the product's item list with the merged items. The key object stays the
            // same.
            this.extratoProdutos.getExtrato().put(entry.getKey(), itensPedidoPorProduto.values());
        }
    }

    /**
     * Reads one row per note item. Each row either starts a new product key, whose stock is then
     * queried, or adds its QTDNECESSARIA to an existing key. In both cases the row is added as an
     * ItemPedido under that key.
     */
    private void gerarExtratoProdutos() throws Exception {
        NativeSql queItensPedidos = new NativeSql(this.jdbc);
        queItensPedidos.loadSql(LoaderSql.class, "ExpedicaoMercadoriaHelper_queItensNotaSeparacao.sql");
        // The $NOTAS placeholder in the loaded SQL becomes an IN clause on CAB.NUNOTA built from
        // notas.
        StringUtils.replaceString("$NOTAS", SQLUtils.buildINClauseByValues("CAB.NUNOTA", this.notas), queItensPedidos.getSqlBuf());


        NativeSql queEstoqueDisponivel = new NativeSql(this.jdbc);
        // Statements are reused because this query runs once for every distinct product key.
        queEstoqueDisponivel.setReuseStatements(true);
        queEstoqueDisponivel.loadSql(LoaderSql.class, "ExtratoProdutoBuilder_queEstoqueDisponivel.sql");
        // Defaults to "N". Warranty waves and floating addresses switch it to "S" below.
        queEstoqueDisponivel.setNamedParameter("BLOQUEADO", "N");

        // When the wave was not sent by load order, the items query joins on the company code
        // instead of the load-order company column.
        if (!this.expedicaoHelper.enviadoPorOC())
            StringUtils.replaceString("EMP.CODEMPOC", "EMP.CODEMP", queItensPedidos.getSqlBuf());

        if (this.expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.REMESSA_GARANTIA)) {
            StringUtils.replaceString("/*GARANTIA*/", "AND EST.CODEND = EMP.WMSCODENDGAR", queEstoqueDisponivel.getSqlBuf());
            StringUtils.replaceString(",EMP_END_EXP.WMSCODENDGAR", "", queEstoqueDisponivel.getSqlBuf());
            queEstoqueDisponivel.setNamedParameter("BLOQUEADO", "S");
        }

        // The same rewrite for the floating address. It can apply together with the warranty
        // rewrite, since both conditions are checked independently.
        if (this.expedicaoHelper.utilizaEnderecoFlutuante()) {
            StringUtils.replaceString("/*FLUTUANTE*/", " AND EST.CODEND = EMP.WMSCODENDFLUT ", queEstoqueDisponivel.getSqlBuf());
            StringUtils.replaceString(",EMP_END_EXP.WMSCODENDFLUT", "", queEstoqueDisponivel.getSqlBuf());
            queEstoqueDisponivel.setNamedParameter("BLOQUEADO", "S");
        }

        ResultSet rsetPedidos = queItensPedidos.executeQuery();
        try {
                while (rsetPedidos.next()) {
                // The key is product, trimmed controle and company. Rows that match an existing
                // key add to it instead of creating a new entry.
                ExtratoProdutos.ProdutoPedido produtoAgrupar = new ExtratoProdutos.ProdutoPedido(rsetPedidos.getBigDecimal("CODPROD"),
                                                                                                 ComercialUtils.trimControleEstoque(rsetPedidos.getString("CONTROLE")),
                                                                                                 rsetPedidos.getBigDecimal("CODEMP"));

                // Units are looked up for every row, including rows whose key already exists and
                // whose new object is then discarded.
                produtoAgrupar.setUnidadesProduto(buscarUnidadesProduto(produtoAgrupar,
                                                                        rsetPedidos.getString("CODVOLPAD"),
                                                                        rsetPedidos.getString("TIPCONTEST")));

                // The product's unit is the row's CODVOL taken from the unit map. It is null if
                // that code is neither the default nor an alternative volume.
                produtoAgrupar.setUnidade(produtoAgrupar.getUnidadesProduto()
                                                        .get(rsetPedidos.getString("CODVOL")));

                // A labeled block, so that break can leave once the stored key has been updated.
                buscaProduto:
                {
                    if (this.extratoProdutos.getExtrato().containsKey(produtoAgrupar)) {
                        for (Map.Entry<ExtratoProdutos.ProdutoPedido, Collection<ExtratoProdutos.ItemPedido>> entry : this.extratoProdutos.getExtrato().entrySet()) {
                            ExtratoProdutos.ProdutoPedido produtoAgrupado = entry.getKey();
                            // A map lookup returns the value, not the stored key. The loop
                            // therefore finds the stored key object so that its QtdNecessaria
                            // accumulates, for example 10 then 5 giving 15.
                            if (produtoAgrupado.equals(produtoAgrupar)) {
                                produtoAgrupado.setQtdNecessaria(produtoAgrupado.getQtdNecessaria().add(rsetPedidos.getBigDecimal("QTDNECESSARIA")));
                                break buscaProduto;
                            }
                        }
                    } else {
                        produtoAgrupar.setQtdNecessaria(rsetPedidos.getBigDecimal("QTDNECESSARIA"));
                        this.extratoProdutos.putProduto(produtoAgrupar, new ArrayList<>());

                        queEstoqueDisponivel.setNamedParameter("CODPROD", produtoAgrupar.getCodProd());
                        queEstoqueDisponivel.setNamedParameter("CONTROLE", produtoAgrupar.getControle());
                        queEstoqueDisponivel.setNamedParameter("CODEMP", produtoAgrupar.getCodEmp());
                        // Location is always passed as zero.
                        queEstoqueDisponivel.setNamedParameter("CODLOCAL", BigDecimal.ZERO);

                        // The date is today, or the current time plus DIASEXPEDICAO days when that
                        // column is nonzero; for example 3 gives three days from now.
                        Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
                        if (rsetPedidos.getInt("DIASEXPEDICAO") != 0)
                            dtAtual = new Timestamp(TimeUtils.add(System.currentTimeMillis(), rsetPedidos.getInt("DIASEXPEDICAO"), Calendar.DATE));

                        queEstoqueDisponivel.setNamedParameter("DATATUAL", dtAtual);

                        ResultSet rsetEstoqueDisponivel = queEstoqueDisponivel.executeQuery();
                        // Only the first row is read, and a null ESTOQUEDISPONIVEL becomes zero.
                        if (rsetEstoqueDisponivel.next()) {
                            produtoAgrupar.setQtdDisponivel(BigDecimalUtil.getValueOrZero(rsetEstoqueDisponivel.getBigDecimal("ESTOQUEDISPONIVEL")));
                        }
                        rsetEstoqueDisponivel.close();
                    }
                }

                // The lookup works with the new key object because it equals the stored one.
                Collection<ExtratoProdutos.ItemPedido> itens = this.extratoProdutos.getExtrato().get(produtoAgrupar);
                // The quantity is built in the default unit CODVOLPAD, which buscarUnidadesProduto
                // always maps with factor 1.0.
                ExtratoProdutos.ItemPedido item = new ExtratoProdutos.ItemPedido(produtoAgrupar.getUnidadesProduto()
                                                                                               .get(rsetPedidos.getString("CODVOLPAD"))
                                                                                               .buildQuantidade(rsetPedidos.getDouble("QTDNECESSARIA")),
                                                                                 rsetPedidos.getLong("NUNOTA"));

                item.setSequencia(rsetPedidos.getBigDecimal("SEQUENCIA"));
                item.setNumNota(rsetPedidos.getBigDecimal("NUMNOTA"));
                item.setCodprod(rsetPedidos.getLong("CODPROD"));
                item.setCodEmp(rsetPedidos.getBigDecimal("CODEMP"));
                item.setControle(ComercialUtils.trimControleEstoque(rsetPedidos.getString("CONTROLE")));
                item.setQtdNecessaria(rsetPedidos.getBigDecimal("QTDNECESSARIA"));
                item.setCodParc(rsetPedidos.getBigDecimal("CODPARC"));
                item.setNomeParc(rsetPedidos.getString("NOMEPARC"));
                // Uses the unit of the key built for this row, which reflects this row's CODVOL.
                item.setUnidade(produtoAgrupar.getUnidade());
                item.setQtdEntregue(rsetPedidos.getBigDecimal("QTDENTREGUE"));
                item.setQtdWms(rsetPedidos.getBigDecimal("QTDWMS"));
                item.setVlrTotItem(rsetPedidos.getBigDecimal("VLRTOT"));
                item.setVlrNota(rsetPedidos.getBigDecimal("VLRNOTA"));
                item.setCodDoca(rsetPedidos.getBigDecimal("CODDOCA"));
                item.setCodEndDoca(rsetPedidos.getBigDecimal("CODENDDOCA"));
                item.setOrdemCarga(rsetPedidos.getBigDecimal("ORDEMCARGA"));
                item.setVlrUnit(rsetPedidos.getBigDecimal("VLRUNIT"));
                itens.add(item);
            }
        } finally {
            // Both queries are released even if reading rows throws.
            NativeSql.releaseResources(queEstoqueDisponivel);
            NativeSql.releaseResources(queItensPedidos);
        }
    }

    /**
     * Maps unit code to unit. The row's default unit gets factor 1.0 and the flag true.
     * Alternative volumes from VolumeAlternativo add their QUANTIDADE as the factor, and code "M"
     * gets 1 as the fourth argument, others 0.
     */
    private Map<String, WMSPicking.Unidade> buscarUnidadesProduto(ExtratoProdutos.ProdutoPedido produto, String codVolUNPad, String tipConstEst) throws Exception {
        Map<String, WMSPicking.Unidade> unidades = new HashMap<String, WMSPicking.Unidade>();
        unidades.put(codVolUNPad, new WMSPicking.Unidade(1.0, codVolUNPad, true));

        String controleVoa = produto.getControle();
        // With TIPCONTEST "L", passing "*" makes the '*' = ? test true, so every alternative
        // volume of the product matches. Otherwise rows must have CONTROLE equal to the product's
        // controle.
        if ("L".equals(tipConstEst))
            controleVoa = "*";

        Collection<DynamicVO> volumesAlternativosVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo",
                                                                                                                    "this.CODPROD = ? AND ( '*' = ? OR this.CONTROLE = ?)",
                                                                                                                    new Object[]{produto.getCodProd(), controleVoa, controleVoa}));
        // An existing code is never overwritten, so the default unit wins when an alternative
        // volume repeats its code.
        for (DynamicVO volAltVO : volumesAlternativosVO)
            if (!unidades.containsKey(volAltVO.asString("CODVOL")))
                unidades.put(volAltVO.asString("CODVOL"), new WMSPicking.Unidade(volAltVO.asDouble("QUANTIDADE"), volAltVO.asString("CODVOL"), false, "M".equals(volAltVO.asString("CODVOL")) ? 1 : 0));

        return unidades;
    }

    /**
     * For each product whose available quantity is below the needed quantity, CorteHelper
     * distributes the available stock across the notes and a produto element is appended. Products
     * with enough stock produce no element.
     */
    private void validarExtratoProdutos() throws Exception {
        Element corteItensPedidos = new Element("corteItensPedidos");
        // One CorteHelper serves all products. Its cut map is read right after each cortarPedidos
        // call.
        CorteHelper corteHelper = new CorteHelper();
        corteHelper.setOndaSeparacao(true);

        for (Map.Entry<ExtratoProdutos.ProdutoPedido, Collection<ExtratoProdutos.ItemPedido>> entry : this.extratoProdutos.get().entrySet()) {
            ExtratoProdutos.ProdutoPedido produtoAgrupado = entry.getKey();
            Collection<ExtratoProdutos.ItemPedido> itensPedido = entry.getValue();
            // Compared as doubles, so equal quantities cause no cut.
            if (produtoAgrupado.getQtdDisponivel().doubleValue() < produtoAgrupado.getQtdNecessaria().doubleValue()) {
                ProdutoVO produtoVO = (ProdutoVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", produtoAgrupado.getCodProd(), ProdutoVO.class);
                List<CorteHelper.PedidoInfo> pedidosInfo = buildPedidoInfo(itensPedido);
                corteHelper.cortarPedidos(pedidosInfo, produtoAgrupado.getQtdDisponivel(), CorteHelper.TipoQtd.DISPONIVEL, produtoAgrupado
                        .getCodProd(), produtoVO.getCODVOL(), produtoAgrupado.getControle(), produtoAgrupado.getCodEmp(), dwfEntityFacade);

                Map<Pair, BigDecimal> cortePorPedido = corteHelper.getCortePorItemSeparacao();
                buildInfoCorteElement(produtoAgrupado, itensPedido, produtoVO, cortePorPedido, corteItensPedidos);
            }
        }

        // Any cut product cancels the whole service call. The XML reaches the client through the
        // event, and the exception ends build before grouping.
        if (!corteItensPedidos.getChildren().isEmpty()) {
            Element responseElement = new Element("response");
            responseElement.addContent(corteItensPedidos);

            // detach is needed because a JDOM element can have only one parent.
            if (this.expedicaoHelper.getDocaInfoElement() != null)
                responseElement.addContent(this.expedicaoHelper.getDocaInfoElement().detach());

            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.expedicao.cortePedidos", responseElement);
            throw new ServiceCanceledException();
        }

    }

    /**
     * Writes one produto element with a pedido child for each item that received a cut. It also
     * computes per-item and per-load-order percentages and sets load-order attributes on
     * corteItensElement. Because each product sets those attributes again, the values left at the
     * end come from the last product processed.
     */
    private void buildInfoCorteElement(ExtratoProdutos.ProdutoPedido produtoAgrupados, Collection<ExtratoProdutos.ItemPedido> itensPedido,
                                       ProdutoVO produtoVO, Map<Pair, BigDecimal> qtdCortadaPorPedido, Element corteItensElement) throws Exception {
        Element produtoElement = new Element("produto");

        // Uses 2 decimal places when the product has no DECQTD.
        int decQtd = produtoVO.asBigDecimal("DECQTD") == null ? 2 : produtoVO.asInt("DECQTD");

        XMLUtils.addContentElement(produtoElement, "CODPROD", produtoAgrupados.getCodProd());
        XMLUtils.addCDATAContentElement(produtoElement, "DESCRPROD", produtoVO.getDESCRPROD());
        XMLUtils.addContentElement(produtoElement, "CONTROLE", produtoAgrupados.getControle());
        XMLUtils.addCDATAContentElement(produtoElement, "COMPLDESC", produtoVO.getCOMPLDESC());
        XMLUtils.addCDATAContentElement(produtoElement, "REFERENCIA", produtoVO.getREFERENCIA());
        XMLUtils.addContentElement(produtoElement, "CODVOL", produtoVO.getCODVOL());
        XMLUtils.addCDATAContentElement(produtoElement, "QTDESTOQUE", produtoAgrupados.getQtdDisponivel());
        XMLUtils.addCDATAContentElement(produtoElement, "DECQTD", decQtd);

        Double qtdEstoque = produtoAgrupados.getQtdDisponivel().doubleValue();

        Element pedidos = new Element("pedidos");
        // Created once and kept in a field so that statements are reused across products. build
        // releases it.
        if (this.queQtdItensNota == null) {
            this.queQtdItensNota = new NativeSql(this.jdbc);
            this.queQtdItensNota.appendSql("SELECT COUNT(DISTINCT CODPROD) AS QTDITENS FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA");
            this.queQtdItensNota.setReuseStatements(true);
        }

        Double qtdNecessariaTotalPedido = 0.0;
        Double qtdNecessariaTotal = 0.0;
        Double qtdNovaNecessariaTotal = 0.0;
        Double qtdCorteProduto = 0.0;
        Double qtdQuebra = 0.0;
        Double percCorteTotal = 0.0;
        Double qtNecessariaPedido = 0.0;
        Double qtdTotalCorteOC = 0.0;
        Double percQtdCorteItem = 0.0;
        Double percVlrCorteItem = 0.0;
        Double vlrCorteItem = 0.0;
        Double qtdTotalOc = 0.0;
        Double vlrTotalOc = 0.0;
        Double vlrCorteOc = 0.0;
        String backOrder = "N";
        String retirarOc = "N";
        ResultSet rsetQtdItensNota = null;

        for (ExtratoProdutos.ItemPedido itemPedido : itensPedido) {
            Element pedido = new Element("pedido");

            // Sequences are still set here because grouping has not run. Items without a cut are
            // skipped entirely and add nothing to the totals.
            BigDecimal qtdCorte = qtdCortadaPorPedido.get(new Pair(BigDecimal.valueOf(itemPedido.getNuNota()), itemPedido.getSequencia()));
            if (qtdCorte == null) {
                continue;
            }
            qtdCorteProduto += qtdCorte.doubleValue();
            qtNecessariaPedido = itemPedido.getQtdNecessaria().doubleValue();

            qtdNecessariaTotal += itemPedido.getQtdNecessaria().doubleValue();
            qtdNecessariaTotalPedido += itemPedido.getQtdNecessaria().doubleValue() - qtdCorte.doubleValue();

            qtdTotalCorteOC += qtdCorte.doubleValue();
            //Percentual de corte do item em relação à quantidade necessária
            percQtdCorteItem = (qtdCorte.doubleValue() / qtNecessariaPedido) * 100;

            //Percentual de corte em relação ao valor total da nota
            vlrCorteItem = (itemPedido.getVlrTotItem().doubleValue() * percQtdCorteItem) / 100;

            // A zero cut value yields 0% without dividing by the note value.
            if (vlrCorteItem == 0) {
                percVlrCorteItem = 0d;
            } else {
                percVlrCorteItem = (vlrCorteItem / itemPedido.getVlrNota().doubleValue()) * 100;
            }

            vlrCorteOc += (itemPedido.getVlrTotItem().doubleValue() * percQtdCorteItem) / 100;

            // Counts the distinct products in this item's note.
            this.queQtdItensNota.setNamedParameter("NUNOTA", itemPedido.getNuNota());

            rsetQtdItensNota = this.queQtdItensNota.executeQuery();

            BigDecimal qtdItensNota = BigDecimal.ZERO;
            if (rsetQtdItensNota.next())
                qtdItensNota = rsetQtdItensNota.getBigDecimal("QTDITENS");

            rsetQtdItensNota.close();

            XMLUtils.addContentElement(pedido, "NUNOTA", itemPedido.getNuNota());
            XMLUtils.addContentElement(pedido, "SEQUENCIA", itemPedido.getSequencia());
            XMLUtils.addContentElement(pedido, "QTDNEG", itemPedido.getQuantidade().getQtd());
            XMLUtils.addContentElement(pedido, "QTDENTREGUE", itemPedido.getQtdEntregue());
            XMLUtils.addContentElement(pedido, "QTDNECESSARIA", itemPedido.getQtdNecessaria());
            XMLUtils.addContentElement(pedido, "QTDCORTE", qtdCorte);
            XMLUtils.addContentElement(pedido, "PERCVRCORTEVRTOTALNOTA", percVlrCorteItem);
            XMLUtils.addContentElement(pedido, "CODVOL", itemPedido.getUnidade().getDescricao());
            XMLUtils.addContentElement(pedido, "PERCCORTEPEDIDO", percQtdCorteItem);
            XMLUtils.addContentElement(pedido, "QTDWMS", itemPedido.getQtdWms());
            XMLUtils.addContentElement(pedido, "CODPARC", itemPedido.getCodParc());
            XMLUtils.addContentElement(pedido, "NOMEPARC", itemPedido.getNomeParc());
            XMLUtils.addContentElement(pedido, "VLRNOTA", itemPedido.getVlrNota());
            XMLUtils.addContentElement(pedido, "QTDITENS", qtdItensNota);
            XMLUtils.addContentElement(pedido, "VLRTOTITENS", itemPedido.getVlrTotItem());
            XMLUtils.addContentElement(pedido, "ORDEMCARGA", itemPedido.getOrdemCarga());
            XMLUtils.addContentElement(pedido, "VLRUNIT", itemPedido.getVlrUnit());
            // BACKORDER and RETIRAROC are always written as "N" here.
            XMLUtils.addContentElement(pedido, "BACKORDER", backOrder);
            XMLUtils.addContentElement(pedido, "RETIRAROC", retirarOc);
            XMLUtils.addContentElement(pedido, "DECQTD", decQtd);
            pedidos.addContent(pedido);
        }


        // The collection is never empty, since gerarExtratoProdutos adds an item with every new
        // key. Its first item, cut or not, supplies the company and load order for the totals
        // query.
        ExtratoProdutos.ItemPedido itemPedido = itensPedido.iterator().next();
        NativeSql queBuscaInfoPorOC = new NativeSql(jdbc);
        queBuscaInfoPorOC.setReuseStatements(true);
        // The cache id together with statement reuse lets repeated calls share the prepared
        // statement.
        queBuscaInfoPorOC.setIdStatementFromCache("ExtratoProdutoBuilder_queBuscaInfoPorOC");

        queBuscaInfoPorOC.appendSql(" 			SELECT SUM(ITE.QTDNEG) AS QTD, SUM(VLRTOT) AS VLRNOTA  ");
        queBuscaInfoPorOC.appendSql(" 				FROM TGFCAB CAB ");
        queBuscaInfoPorOC.appendSql("        		INNER JOIN TGFITE ITE ON (ITE.NUNOTA = CAB.NUNOTA) ");
        queBuscaInfoPorOC.appendSql(" 			WHERE ");
        queBuscaInfoPorOC.appendSql(" 				CAB.CODEMP = :CODEMP  ");
        queBuscaInfoPorOC.appendSql(" 				AND CAB.ORDEMCARGA = :ORDEMCARGA ");

        queBuscaInfoPorOC.setNamedParameter("CODEMP", itemPedido.getCodEmp());
        queBuscaInfoPorOC.setNamedParameter("ORDEMCARGA", itemPedido.getOrdemCarga());
        // Sums QTDNEG and VLRTOT over every note with the same company and load order.
        ResultSet rsetQtdItensOc = queBuscaInfoPorOC.executeQuery();
        if (rsetQtdItensOc.next()) {
            qtdTotalOc = rsetQtdItensOc.getDouble("QTD");
            vlrTotalOc = rsetQtdItensOc.getDouble("VLRNOTA");
        }
        rsetQtdItensOc.close();

        // Skips the division when either side is zero. For example, a cut of 10 against a
        // load-order total of 200 adds 5 to the running percentage.
        if (!(qtdTotalCorteOC == 0 || qtdTotalOc == 0)) {
            percQtdCorteOC += (qtdTotalCorteOC / qtdTotalOc) * 100;
        } else {
            percQtdCorteOC += 0;
        }
        if (!(vlrCorteOc == 0 || vlrTotalOc == 0)) {
            percVlrCorteOC += (vlrCorteOc / vlrTotalOc) * 100;
        } else {
            percVlrCorteOC += 0;
        }

        XMLUtils.addAttributeElement(corteItensElement, "QTDTOTCORTEOC", qtdTotalCorteOC);
        XMLUtils.addAttributeElement(corteItensElement, "VLRITENSTOTOC", vlrTotalOc);
        XMLUtils.addAttributeElement(corteItensElement, "QTDITENSTOTOC", qtdTotalOc);
        // The cumulative percentages are rounded to 2 decimals only on output. The fields keep
        // full precision.
        XMLUtils.addAttributeElement(corteItensElement, "QTCORTETOTALOC", (BigDecimalUtil.getRounded(percQtdCorteOC, 2)));
        XMLUtils.addAttributeElement(corteItensElement, "VRCORTETOTALOC", (BigDecimalUtil.getRounded(percVlrCorteOC, 2)));

        qtdNovaNecessariaTotal = qtdNecessariaTotal;
        qtdNovaNecessariaTotal -= qtdCorteProduto;
        // The break is the absolute gap between stock and the needed total of cut items; stock 30
        // against 50 needed gives 20.
        qtdQuebra = qtdEstoque - qtdNecessariaTotal;
        qtdQuebra = qtdQuebra < 0 ? qtdQuebra * -1 : qtdQuebra;

        // For example, a cut of 20 over 50 needed gives 40%. With no needed quantity it stays 0.
        if (qtdNecessariaTotal > 0) {
            percCorteTotal = (qtdTotalCorteOC / qtdNecessariaTotal) * 100;
        }

        XMLUtils.addCDATAContentElement(produtoElement, "QTNECESSARIATOTAL", qtdNecessariaTotal);
        XMLUtils.addCDATAContentElement(produtoElement, "QTNOVANECESSARIATOTAL", qtdNovaNecessariaTotal);
        XMLUtils.addCDATAContentElement(produtoElement, "QTQUEBRAESTOQUE", qtdQuebra);
        XMLUtils.addCDATAContentElement(produtoElement, "PERCCORTETOTALPRODUTO", percCorteTotal);

        produtoElement.addContent(pedidos);
        corteItensElement.addContent(produtoElement);
    }

    /**
     * Groups items by note into PedidoInfo and by sequence into ItemPedidoInfo, which is the input
     * shape cortarPedidos takes. A repeated sequence keeps the last demand on the item, while the
     * note's demand adds every occurrence. The list follows HashMap iteration order.
     */
    private List<CorteHelper.PedidoInfo> buildPedidoInfo(Collection<ExtratoProdutos.ItemPedido> itensPedido) {
        Map<BigDecimal, CorteHelper.PedidoInfo> pedidosInfo = new HashMap<>();

        for (ExtratoProdutos.ItemPedido item : itensPedido) {
            CorteHelper.ItePK itePk = new CorteHelper.ItePK(BigDecimal.valueOf(item.getNuNota()), item.getSequencia());

            if (!pedidosInfo.containsKey(itePk.getNuNota())) {
                pedidosInfo.put(itePk.getNuNota(), new CorteHelper.PedidoInfo(itePk.getNuNota()));
            }

            CorteHelper.PedidoInfo pedidoInfo = pedidosInfo.get(itePk.getNuNota());

            if (!pedidoInfo.getItensPedido().containsKey(itePk.getSeqNota()))
                pedidoInfo.getItensPedido().put(itePk.getSeqNota(), new CorteHelper.ItemPedidoInfo(itePk));

            CorteHelper.ItemPedidoInfo itemPedido = pedidoInfo.getItensPedido().get(itePk.getSeqNota());

            itemPedido.setQtdDemanda(item.getQtdNecessaria());
            // A note's demand starts from zero when it has not yet been set.
            pedidoInfo.setQtdDemandaPedido(BigDecimalUtil.getValueOrZero(pedidoInfo.getQtdDemandaPedido()).add(item.getQtdNecessaria()));
        }

        return new ArrayList<>(pedidosInfo.values());
    }
}
