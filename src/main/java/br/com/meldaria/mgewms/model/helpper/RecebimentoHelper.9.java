package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.DistribuidorLotes;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class RecebimentoHelper {

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbc;

    private static CallbackExplosaoLote callbackExplosaoLote;

    /**
     * Static and shared by every caller. It is emptied only by processaNotaAjusteExplosaoLote.
     */
    private static final Map<Long, List<InfoItemAjuste>> finalMapListLotesAjusteFalta = new HashMap<>();

    public static class InfoItemAjuste {
        private long codProd;
        private long seqOrigem;
        private DistribuidorLotes.ItemERP itemERP;

        public InfoItemAjuste(long codProd, long seqOrigem, DistribuidorLotes.ItemERP itemERP) {
            this.codProd = codProd;
            this.seqOrigem = seqOrigem;
            this.itemERP = itemERP;
        }

        public long getCodProd() {
            return codProd;
        }

        public long getSeqOrigem() {
            return seqOrigem;
        }

        public DistribuidorLotes.ItemERP getItemERP() {
            return itemERP;
        }
    }

    /**
     * Runs the pending shortfall callback once, then clears the shared static state. If the
     * callback throws, the callback and map are kept.
     */
    public static void processaNotaAjusteExplosaoLote() throws Exception {
        if (callbackExplosaoLote != null) {
            callbackExplosaoLote.processarAjustesFalta();
        }
        callbackExplosaoLote = null;
        finalMapListLotesAjusteFalta.clear();
    }

    private static void incluirAlterarTGFVAR(BigDecimal nunota,
                                             BigDecimal sequencia,
                                             BigDecimal nunotaOrig,
                                             BigDecimal sequenciaOrig,
                                             String statusNota,
                                             BigDecimal qtdAtendida) throws Exception {
        // Does nothing unless both sequences and the quantity are positive. intValue truncates, so
        // a sequence of 0.9 counts as 0.
        if(sequencia.intValue() > 0 && sequenciaOrig.intValue() > 0 && qtdAtendida.doubleValue() > 0) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity variosPedidosEntity = null;
            DynamicVO variosPedidosVO = null;

            try {
                variosPedidosEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nunota, sequencia, nunotaOrig, sequenciaOrig});
                variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
                // An existing link accumulates: 5 already served plus 3 gives 8. A new link starts
                // at qtdAtendida.
                variosPedidosVO.setProperty("QTDATENDIDA", variosPedidosVO.asBigDecimal("QTDATENDIDA").add(qtdAtendida));

                variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);

            } catch (FinderException e) {
                variosPedidosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

                variosPedidosVO.setProperty("NUNOTA", nunota);
                variosPedidosVO.setProperty("SEQUENCIA", sequencia);
                variosPedidosVO.setProperty("NUNOTAORIG", nunotaOrig);
                variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
                variosPedidosVO.setProperty("QTDATENDIDA", qtdAtendida);
            }

            // STATUSNOTA is overwritten on both the update and the create path.
            variosPedidosVO.setProperty("STATUSNOTA", statusNota);

            if (variosPedidosEntity != null)
                variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
            else {
                variosPedidosEntity = dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
            }
        }
    }

    /**
     * nuRecebimento feeds both the query and the lookup of existing WMS items.
     */
    private static void ajustarQtdItemRecebimentoWms(BigDecimal nuRecebimento, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        NativeSql queBuscaItensNota = new NativeSql(jdbc);
        queBuscaItensNota.loadSql(LoaderSql.class, "MgeWmsSPBean_queBuscaItensNotaRecebimento.sql");
        queBuscaItensNota.setNamedParameter("NURECEBIMENTO", nuRecebimento);

        ResultSet rsBuscaItens = null;

        try {
            rsBuscaItens = queBuscaItensNota.executeQuery();

            while (rsBuscaItens.next()) {
                Object[] paramsIteNota = {nuRecebimento, rsBuscaItens.getBigDecimal("NUNOTA"), rsBuscaItens.getBigDecimal("SEQUENCIA")};
                FinderWrapper itensNotaWmsFinder = new FinderWrapper("ItemNotaRecebimento", "this.NURECEBIMENTO = ? AND this.NUNOTA = ? AND this.SEQNOTA = ?", paramsIteNota);

                Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(itensNotaWmsFinder);

                // getDouble returns 0 for SQL NULL, so a null QTDNEG removes the WMS item, as zero
                // does.
                double novaQtdWms = rsBuscaItens.getDouble("QTDNEG");

                // Keeps ItemNotaRecebimento in step with the note: create when absent and quantity
                // > 0, update QTDWMS when present, delete when quantity <= 0. Only the first match
                // is touched.
                if (itensNotaWms.isEmpty()) {
                    if (novaQtdWms > 0) {

                        DynamicVO iteNotaWMS = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
                        iteNotaWMS.setProperty("NUNOTA", rsBuscaItens.getBigDecimal("NUNOTA"));
                        iteNotaWMS.setProperty("NURECEBIMENTO", nuRecebimento);
                        iteNotaWMS.setProperty("SEQNOTA", rsBuscaItens.getBigDecimal("SEQUENCIA"));
                        iteNotaWMS.setProperty("QTDWMS", BigDecimal.valueOf(novaQtdWms));

                        dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) iteNotaWMS);
                    }
                } else {
                    PersistentLocalEntity iteNotaWMSEntity = (PersistentLocalEntity) itensNotaWms.iterator().next();

                    if (novaQtdWms > 0) {
                        DynamicVO iteNotaWmsVO = (DynamicVO) iteNotaWMSEntity.getValueObject();
                        iteNotaWmsVO.setProperty("QTDWMS", BigDecimal.valueOf(novaQtdWms));

                        iteNotaWMSEntity.setValueObject((EntityVO) iteNotaWmsVO);
                    } else {
                        iteNotaWMSEntity.remove();
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsBuscaItens);
            NativeSql.releaseResources(queBuscaItensNota);
        }
    }

    /**
     * Builds one adjustment note per origin NUNOTA key. saida selects the return operation and the
     * WMS return series with TIPMOV "E"; otherwise it uses the entry operation, an empty series
     * and TIPMOV "C".
     */
    private static void gerarNotaAjusteExplosaoLoteNovo(Map<Long, List<InfoItemAjuste>> mapListLotesAjuste, boolean saida, EntityFacade dwfEntityFacade) throws Exception {
        for (Map.Entry<Long, List<InfoItemAjuste>> entry : mapListLotesAjuste.entrySet()) {
            BigDecimal nuNota = BigDecimal.valueOf(entry.getKey());
            List<InfoItemAjuste> itens = entry.getValue();

            CabecalhoNotaVO cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota, CabecalhoNotaVO.class);
            DynamicVO novaCabVO = WmsHelper.getNovoCabecalhoNota(cabVO);
            DynamicVO topDiferencaVO = cabVO.getEmpresa().asDymamicVO("EmpresaFinanceiro").asDymamicVO(saida ? "TipoOperacaoDevMerc" : "TipoOperacaoEntrMerc");
            String serieTopDif = "";

            if (saida) {
                serieTopDif = cabVO.getEmpresa().asDymamicVO("EmpresaFinanceiro").asString("SERIEDEVWMS");
            }

            if (topDiferencaVO != null) {
                novaCabVO.setProperty("CODTIPOPER", topDiferencaVO.asBigDecimal("CODTIPOPER"));
                novaCabVO.setProperty("DHTIPOPER", topDiferencaVO.asTimestamp("DHALTER"));
                novaCabVO.setProperty("SERIENOTA", serieTopDif);
                novaCabVO.setProperty("TIPMOV", (saida ? "E" : "C"));

                CACHelper cacHelper = new CACHelper();

                // The header is included before the items because the items are attached to its
                // NUNOTA.
                BarramentoRegra bRegras = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
                Collection<PrePersistEntityState> itensNota = new ArrayList<>();

                for (InfoItemAjuste itemAjuste : itens) {
                    DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

                    itemVO.setProperty("CODPROD", BigDecimal.valueOf(itemAjuste.getCodProd()));
                    itemVO.setProperty("QTDNEG", BigDecimal.valueOf(itemAjuste.getItemERP().getQtdNeg()));
                    itemVO.setProperty("CONTROLE", itemAjuste.getItemERP().getControle());
                    itemVO.setProperty("VLRTOT", BigDecimal.valueOf(itemAjuste.getItemERP().getVlrTotal()));
                    itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(itemAjuste.getItemERP().getVlrUnit()));
                    itemVO.setProperty("PERCDESC", BigDecimal.valueOf(itemAjuste.getItemERP().getPercDesc()));
                    itemVO.setProperty("CODLOCALORIG", BigDecimal.valueOf(itemAjuste.getItemERP().getCodLocal()));

                    itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
                }

                cacHelper.incluirAlterarItem(novaCabVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(), itensNota, true);

                for (PrePersistEntityState persistentEntity : itensNota) {
                    DynamicVO itemNotaVO = persistentEntity.getNewVO();

                    // Each inserted line is linked to its origin line through TGFVAR. A zero
                    // origin sequence leaves the line unlinked.
                    geraLigacaoTGFVAR(itemNotaVO, cabVO, novaCabVO, buscaSequenciaOrigem(dwfEntityFacade, nuNota, itemNotaVO.asBigDecimal("QTDNEG"), itemNotaVO.asString("CONTROLE")));
                }

                // Only entry notes are confirmed, and only when NAOINCCONF is exactly "N"; null
                // skips confirmation.
                if (!saida && "N".equals(topDiferencaVO.asString("NAOINCCONF")))
                    ConfirmacaoNotaHelper.confirmarNota(novaCabVO.asBigDecimalOrZero("NUNOTA"), bRegras);

            } else {
                // Raised at the first origin note whose company has no operation configured. Notes
                // produced for earlier entries of the map are not undone here.
                throw new Exception("Empresa configurada para permitir explosão de lote sem TOP configurada na empresa. \nNão foram geradas as notas de ajuste.");
            }
        }
    }

    /**
     * Returns the SEQUENCIA of the first origin item with enough quantity, matching CONTROLE when
     * possible. It returns zero when none is found, and zero makes geraLigacaoTGFVAR skip the
     * link.
     */
    private static BigDecimal buscaSequenciaOrigem(EntityFacade dwfEntityFacade, BigDecimal nuNota, BigDecimal qtdNeg, String controle) throws Exception {
        BigDecimal sequenciaOrigem = BigDecimal.ZERO;
        Collection<DynamicVO> itensNota;
        StringBuffer where = new StringBuffer();
        where.append("     this.NUNOTA = ? ");
        where.append(" AND this.QTDNEG >= ? ");
        where.append(" AND this.CONTROLE = ? ");

        itensNota = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota", where.toString(), new Object[]{nuNota, qtdNeg, controle}));

        if (!itensNota.isEmpty()) {
            sequenciaOrigem = itensNota.iterator().next().asBigDecimal("SEQUENCIA");
        } else {
            // Sem item no mesmo controle: busca ignorando o controle
            where = new StringBuffer(StringUtils.replaceString(where.toString(), "AND this.CONTROLE = ?", ""));

            itensNota = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ItemNota", where.toString(), new Object[]{nuNota, qtdNeg}));

            if (!itensNota.isEmpty()) {
                sequenciaOrigem = itensNota.iterator().next().asBigDecimal("SEQUENCIA");
            }
        }
        return sequenciaOrigem;
    }

    /**
     * Copies the given items into a new adjustment note per origin note, with the same operation,
     * series and confirmation rules as gerarNotaAjusteExplosaoLoteNovo.
     */
    private static void gerarNotaAjusteExplosaoLote
            (Map<BigDecimal, Collection<DynamicVO>> itensNotasAjuste, boolean saida, Map<BigDecimal, BigDecimal> mapSequenciaOrig, EntityFacade dwfEntityFacade) throws Exception {

        for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : itensNotasAjuste.entrySet()) {
            Collection<DynamicVO> itens = entry.getValue();

            CabecalhoNotaVO cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", entry.getKey(), CabecalhoNotaVO.class);
            DynamicVO novaCabVO = WmsHelper.getNovoCabecalhoNota(cabVO);
            DynamicVO topDiferencaVO = cabVO.getEmpresa().asDymamicVO("EmpresaFinanceiro").asDymamicVO(saida ? "TipoOperacaoDevMerc" : "TipoOperacaoEntrMerc");
            String serieTopDif = "";

            if (saida) {
                serieTopDif = cabVO.getEmpresa().asDymamicVO("EmpresaFinanceiro").asString("SERIEDEVWMS");
            }

            if (topDiferencaVO != null) {
                novaCabVO.setProperty("CODTIPOPER", topDiferencaVO.asBigDecimal("CODTIPOPER"));
                novaCabVO.setProperty("DHTIPOPER", topDiferencaVO.asTimestamp("DHALTER"));
                novaCabVO.setProperty("SERIENOTA", serieTopDif);
                novaCabVO.setProperty("TIPMOV", (saida ? "E" : "C"));

                CACHelper cacHelper = new CACHelper();

                BarramentoRegra bRegras = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
                Collection<PrePersistEntityState> itensNota = new ArrayList<>();

                for (DynamicVO itemVO : itens) {
                    // Clearing the key, NUNOTA and SEQUENCIA makes each item insert as a new line
                    // of the adjustment note instead of updating the original; the caller's VOs
                    // are changed in place.
                    itemVO.setPrimaryKey(null);
                    itemVO.setProperty("NUNOTA", null);
                    itemVO.setProperty("SEQUENCIA", null);

                    itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
                }

                cacHelper.incluirAlterarItem(novaCabVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(), itensNota, false);
                // Items are read back from the new header so their generated NUNOTA and SEQUENCIA
                // can be used for the link.
                itens = novaCabVO.asCollection("ItemNota");

                for (DynamicVO itemNotaVO : itens) {
                    // The origin sequence is looked up by CODPROD, so two items of the same
                    // product link to the same origin line. A product missing from the map yields
                    // null, and no link is written.
                    geraLigacaoTGFVAR(itemNotaVO, cabVO, novaCabVO, mapSequenciaOrig.get(itemNotaVO.asBigDecimal("CODPROD")));
                }

                if (!saida && "N".equals(topDiferencaVO.asString("NAOINCCONF")))
                    ConfirmacaoNotaHelper.confirmarNota(novaCabVO.asBigDecimalOrZero("NUNOTA"), bRegras);

            } else {
                throw new Exception("Empresa configurada para permitir explosão de lote sem TOP configurada na empresa. \nNão foram geradas as notas de ajuste.");
            }
        }
    }

    /**
     * Creates a link only for a positive origin sequence. Null counts as zero and is skipped.
     */
    private static void geraLigacaoTGFVAR(DynamicVO itemNotaVO, DynamicVO cabVO, DynamicVO novaCabVO, BigDecimal sequenciaOrig) throws Exception {
        if (BigDecimalUtil.getValueOrZero(sequenciaOrig).intValue() > 0) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            DynamicVO tgfvarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

            tgfvarVO.setProperty("NUNOTA", itemNotaVO.asBigDecimalOrZero("NUNOTA"));
            tgfvarVO.setProperty("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
            tgfvarVO.setProperty("NUNOTAORIG", cabVO.asBigDecimalOrZero("NUNOTA"));
            tgfvarVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
            tgfvarVO.setProperty("STATUSNOTA", novaCabVO.asString("STATUSNOTA"));

            dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
        }
    }

    public boolean permiteProdutoVinculado(DynamicVO produtoVO, BigDecimal codEnd) throws Exception {
        NativeSql sqlBuscaVinculoProduto = WmsHelper.CacheCenter.getInstance()
                .getSQLFromCache("GeradorTarefasArmazenamento_queBuscaVinculoProduto.sql");

        ResultSet rsBuscaVinculo = null;

        try {

            // The statement is shared through the cache and built once with this instance's jdbc.
            // Every call resets all four parameters, and only the result set is closed here so the
            // statement can be reused.
            if (sqlBuscaVinculoProduto == null) {
                sqlBuscaVinculoProduto = new NativeSql(jdbc);
                sqlBuscaVinculoProduto.loadSql(LoaderSql.class, "GeradorTarefasArmazenamento_queBuscaVinculoProduto.sql");
                sqlBuscaVinculoProduto.setReuseStatements(true);

                WmsHelper.CacheCenter.getInstance().putSQLOnCache("GeradorTarefasArmazenamento_queBuscaVinculoProduto.sql", sqlBuscaVinculoProduto);
            }
            sqlBuscaVinculoProduto.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
            sqlBuscaVinculoProduto.setNamedParameter("MARCA", produtoVO.asString("MARCA"));
            sqlBuscaVinculoProduto.setNamedParameter("CODGRUPOPROD", produtoVO.asBigDecimal("CODGRUPOPROD"));
            sqlBuscaVinculoProduto.setNamedParameter("CODEND", codEnd);

            rsBuscaVinculo = sqlBuscaVinculoProduto.executeQuery();

            // No matching rule for the product at the address means it is allowed.
            if (!rsBuscaVinculo.next()) {
                return true;
            }

            int qtdMaxProdutosPermitidos = rsBuscaVinculo.getInt("NROMAXPROD");
            int qtdProdutosUtilizadas = rsBuscaVinculo.getInt("QTDPRODUTO");
            boolean temProdutoEstocado = "S".equals(rsBuscaVinculo.getString("TEMESTOQUE"));

            // A maximum of zero or less means no limit.
            if (qtdMaxProdutosPermitidos <= 0) {
                return true;
            }

            if (temProdutoEstocado) {
                return true;
            }

            // Reached only with no stock at the address. For example, max 3 and used 3 refuses,
            // while max 3 and used 2 allows only when TIPO is "P".
            if (qtdMaxProdutosPermitidos <= 0 || qtdProdutosUtilizadas >= qtdMaxProdutosPermitidos) {
                return false;
            }

            return "P".equals(rsBuscaVinculo.getString("TIPO"));

        } finally {
            JdbcUtils.closeResultSet(rsBuscaVinculo);
        }

    }

    public ProcessadorRecebimentoParcial processaConferencia(Collection<BigDecimal> recebimentos) throws Exception {
        return this.processaConferencia(recebimentos, true);
    }
}
