/*
 * Turns a product statement into separation tasks. For each product it loads the product entity
 * and builds a WMSPicking from the product's units, its picking addresses and its buffer stock. It
 * then runs that product's order items through the picking and adds them to one ExtratoTarefas.
 * Units are loaded first because both address loaders resolve each row's CODVOL through
 * wmsPicking.getUnidade. The picking-address query depends on the wave type and on whether
 * floating addresses are in use.
 */
package br.com.meldaria.mgewms.model.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.helpper.TipoOnda;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class ExtratoTarefaBuilder {
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbc;

    /**
     * Created once in the constructor and returned by every build call, so a second build adds its
     * items to the same object as the first.
     */
    private ExtratoTarefas extratoTarefas;
    private ExpedicaoMercadoriaHelper expedicaoHelper;

    public ExtratoTarefaBuilder(ExpedicaoMercadoriaHelper expedicaoHelper, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        this.dwfEntityFacade = dwfEntityFacade;
        this.jdbc = jdbc;
        extratoTarefas = new ExtratoTarefas();
        this.expedicaoHelper = expedicaoHelper;
    }

    public ExtratoTarefas build(ExtratoProdutos extratoProdutos) throws Exception {
        for (Map.Entry<ExtratoProdutos.ProdutoPedido, Collection<ExtratoProdutos.ItemPedido>> pedidosPorProduto : extratoProdutos.getExtrato().entrySet()) {
            ExtratoProdutos.ProdutoPedido produto = pedidosPorProduto.getKey();
            Collection<ExtratoProdutos.ItemPedido> pedidos = pedidosPorProduto.getValue();

            // This typed lookup is kept for buscarPulmoes, where its TIPCONTEST decides whether
            // the lot control filters the buffer stock.
            ProdutoVO produtoVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{produto.getCodProd()}, ProdutoVO.class);

            WMSPicking wmsPicking = buildWMSPicking(produto, produtoVO);
            // Items are added to extratoTarefas only after processar has run on this same
            // collection, so the recorded items are the ones the picking worked on.
            wmsPicking.processar(pedidos);

            extratoTarefas.addPedidosSeparacao(pedidos);
        }

        return extratoTarefas;
    }

    private WMSPicking buildWMSPicking(ExtratoProdutos.ProdutoPedido produto, ProdutoVO produtoVO) throws Exception {
        WMSPicking wmsPicking = new WMSPicking();

        // Must run before the two address loaders, since each address row looks up its unit by
        // CODVOL in wmsPicking.
        buscarUnidadesProduto(wmsPicking, produto);

        buscarEnderecosDePega(produto, wmsPicking);

        buscarPulmoes(produto, wmsPicking, produtoVO);

        return wmsPicking;
    }

    private void buscarUnidadesProduto(WMSPicking wmsPicking, ExtratoProdutos.ProdutoPedido produto) {
        for (WMSPicking.Unidade un: produto.getUnidadesProduto().values()) {
            wmsPicking.addUnidade(un);
        }
    }

    private void buscarPulmoes(ExtratoProdutos.ProdutoPedido produto, WMSPicking wmsPicking, ProdutoVO produtoVO) throws Exception
    {
        //Pega todos os estoques disponíveis do produto
        NativeSql sqlBuscaEstoquesDisponiveis = new NativeSql(jdbc);
        sqlBuscaEstoquesDisponiveis.loadSql(LoaderSql.class, "queBuscaEstoquesDisponiveis.sql");
        sqlBuscaEstoquesDisponiveis.removeSQLComment("$ESTOQUE_MENOR$");

        sqlBuscaEstoquesDisponiveis.setNamedParameter("CODPROD", produto.getCodProd());
        sqlBuscaEstoquesDisponiveis.setNamedParameter("CODEMP", produto.getCodEmp());
        sqlBuscaEstoquesDisponiveis.setNamedParameter("ORDEMPICKING", BigDecimal.ZERO);
        sqlBuscaEstoquesDisponiveis.setNamedParameter("PARAM_APENAS_EST_ATUAL", "S");

        // Only products with TIPCONTEST "L" filter buffer stock by the item's control. Any other
        // product, for example one with TIPCONTEST "N", is queried with CONTROLE set to a single
        // space, whatever produto.getControle() holds.
        if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
            sqlBuscaEstoquesDisponiveis.setNamedParameter("CONTROLE", produto.getControle());
        } else {
            sqlBuscaEstoquesDisponiveis.setNamedParameter("CONTROLE", " ");
        }

        ResultSet rsEstoquePulmao = sqlBuscaEstoquesDisponiveis.executeQuery();
        try {
            while (rsEstoquePulmao.next()) {
                // Each row becomes a buffer address. The address keeps the item's control even
                // when the query ran with the blank control.
                WMSPicking.EstoqueEndereco pulmao = new WMSPicking.EstoqueEndereco(rsEstoquePulmao.getLong("CODEND"), produto.getCodProd(), produto.getControle());
                pulmao.setUnidade(wmsPicking.getUnidade(rsEstoquePulmao.getString("CODVOL")));
                // Buffers get only current stock, while picking addresses also get max stock,
                // pending movements and a separation area.
                pulmao.setEstoqueAtual(rsEstoquePulmao.getDouble("ESTOQUEVOLEND"));
                wmsPicking.addPulmao(pulmao);
            }
        } finally {
            // Closed in finally, so the result set is released even if a row lookup throws.
            JdbcUtils.closeResultSet(rsEstoquePulmao);
        }
    }

    private void buscarEnderecosDePega(ExtratoProdutos.ProdutoPedido produtoAgrupado, WMSPicking wmsPicking) throws Exception {
        // Declared outside the try and set to null, because the lookup or the query may throw
        // before it is assigned and finally still refers to it.
        ResultSet rsEnderecoDisponivelProduto = null;
        try {
            // A second product lookup, as a DynamicVO, used only to read DIASEXPEDICAO.
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", produtoAgrupado.getCodProd());
            NativeSql queEnderecoDisponivelProduto = new NativeSql(jdbc);
            queEnderecoDisponivelProduto.setReuseStatements(true);

            // The standard query is used only when the wave is not REMESSA_GARANTIA and floating
            // addresses are off. Either condition switches to the garantia/flutuante query.
            if (!expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.REMESSA_GARANTIA) && !expedicaoHelper.utilizaEnderecoFlutuante()) {
                queEnderecoDisponivelProduto.loadSql(LoaderSql.class, "ExtratoTarefaBuilder_queEnderecoDisponivelProduto.sql");
                Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
                // A nonzero DIASEXPEDICAO moves DATATUAL that many days from now, for example 3
                // gives now plus three days. Zero keeps TimeUtils.getToday().
                if (produtoVO.asInt("DIASEXPEDICAO") != 0) {
                    // 5 = campo de dia (Calendar.DATE)
                    dtAtual = new Timestamp(TimeUtils.add(System.currentTimeMillis(), produtoVO.asInt("DIASEXPEDICAO"), 5));
                }
                queEnderecoDisponivelProduto.setNamedParameter("DATATUAL", dtAtual);
            } else {
                queEnderecoDisponivelProduto.loadSql(LoaderSql.class, "ExtratoTarefaBuilder_queEnderecoGarantiaFlutuanteDisponivelProduto.sql");
                // The markers are replaced in the loaded SQL text before execution. When both
                // conditions hold, both the garantia and the flutuante address filters are added,
                // and both extra columns are removed.
                if (expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.REMESSA_GARANTIA)) {
                    StringUtils.replaceString("/*GARANTIA*/", "AND EST.CODEND = EMP.WMSCODENDGAR", queEnderecoDisponivelProduto.getSqlBuf());
                    StringUtils.replaceString(",EMP_END_EXP.WMSCODENDGAR", "", queEnderecoDisponivelProduto.getSqlBuf());

                }
                if(expedicaoHelper.utilizaEnderecoFlutuante()){
                    StringUtils.replaceString("/*FLUTUANTE*/", " AND EST.CODEND = EMP.WMSCODENDFLUT ", queEnderecoDisponivelProduto.getSqlBuf());
                    StringUtils.replaceString(",EMP_END_EXP.WMSCODENDFLUT", "", queEnderecoDisponivelProduto.getSqlBuf());
                }
            }

            // Set on both query variants. Here CONTROLE is always the item's control, unlike
            // buscarPulmoes.
            queEnderecoDisponivelProduto.setNamedParameter("CODEMP", produtoAgrupado.getCodEmp());
            queEnderecoDisponivelProduto.setNamedParameter("CODPROD", produtoAgrupado.getCodProd());
            queEnderecoDisponivelProduto.setNamedParameter("CONTROLE", produtoAgrupado.getControle());

            rsEnderecoDisponivelProduto = queEnderecoDisponivelProduto.executeQuery();
            while (rsEnderecoDisponivelProduto.next()) {
                WMSPicking.EstoqueEndereco picking = new WMSPicking.EstoqueEndereco(rsEnderecoDisponivelProduto.getLong("CODEND"), produtoAgrupado.getCodProd(), produtoAgrupado.getControle());
                picking.setUnidade(wmsPicking.getUnidade(rsEnderecoDisponivelProduto.getString("CODVOL")));
                picking.setEstMax(rsEnderecoDisponivelProduto.getDouble("ESTMAX"));
                picking.setEstoqueAtual(rsEnderecoDisponivelProduto.getDouble("ESTOQUE"));
                picking.setEntradasPendentes(rsEnderecoDisponivelProduto.getDouble("ENTRADASPEND"));
                picking.setSaidasPendentes(rsEnderecoDisponivelProduto.getDouble("SAIDASPEND"));
                picking.setCodAreaSep(rsEnderecoDisponivelProduto.getBigDecimal("CODAREASEP"));
                // Each row becomes a picking address with its max stock, current stock, pending
                // entries and exits, and separation area.
                wmsPicking.addPicking(picking);
            }
        } finally {
            JdbcUtils.closeResultSet(rsEnderecoDisponivelProduto);
        }
    }

    /**
     * Replaces the facade that later build calls use for product lookups.
     */
    public void setDwfEntityFacade(EntityFacade dwfEntityFacade) {
        this.dwfEntityFacade = dwfEntityFacade;
    }
}
