package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.DistribuidorLotes;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class RecebimentoHelper {
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbc;

    /**
     * Applies recounted quantities for a receipt. It updates or creates conference items, adjusts
     * task items and address stock to match, and clears the recount flags. If no record has
     * RECONTAGEM = 'S', nothing changes, including STATUSCONF.
     */
    public void finalizarRecontagem(BigDecimal nuRecebimento) throws Exception {
        StringBuffer whereRegistroConferencia = new StringBuffer();
        whereRegistroConferencia.append(" this.NURECEBIMENTO = ? ");
        whereRegistroConferencia.append(" AND this.RECONTAGEM = 'S' ");

        Collection<PersistentLocalEntity> registrosConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroConferencia", whereRegistroConferencia
                .toString(), new Object[]{nuRecebimento}));
        if (!registrosConferencia.isEmpty()) {
            PersistentLocalEntity recebimentoEntity = dwfEntityFacade.findEntityByPrimaryKey("Recebimento", nuRecebimento);
            DynamicVO recebimentoVO = (DynamicVO) recebimentoEntity.getValueObject();
            BigDecimal nuConferencia = recebimentoVO.asBigDecimal("NUCONFERENCIA");
            for (PersistentLocalEntity regConfEntity : registrosConferencia) {
                DynamicVO registroConfVO = (DynamicVO) regConfEntity.getValueObject();
                StringBuffer whereItensConf = new StringBuffer();
                whereItensConf.append("     this.NUCONFERENCIA = ? ");
                whereItensConf.append(" AND this.CODPROD = ? ");
                whereItensConf.append(" AND this.CODBARRA = ? ");
                whereItensConf.append(" AND this.CONTROLE = ? ");

                Object[] paramsItensConf = {nuConferencia, registroConfVO.asBigDecimal("CODPROD"), registroConfVO.asString("CODBARRA"), registroConfVO
                        .asString("CONTROLE")};

                FinderWrapper finder = new FinderWrapper("ItemConferencia", whereItensConf.toString(), paramsItensConf);
                Collection<PersistentLocalEntity> itensConferencia = dwfEntityFacade.findByDynamicFinder(finder);
                // No item for this product, barcode and lot yet, so one is created from the
                // recounted values.
                if (itensConferencia == null || itensConferencia.isEmpty()) {
                    ItemConferenciaVO itemConfVO = (ItemConferenciaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemConferencia", ItemConferenciaVO.class);
                    itemConfVO.setNUCONFERENCIA(nuConferencia);
                    itemConfVO.setCODBARRA(registroConfVO.asString("CODBARRA"));
                    itemConfVO.setQTDECONF(registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD"));
                    itemConfVO.setQTDAVARIA(registroConfVO.asBigDecimal("QTDAVARIAVOLPAD"));
                    itemConfVO.setCODPROD(registroConfVO.asBigDecimal("CODPROD"));
                    itemConfVO.setCODVOLUME(BigDecimal.ZERO);
                    itemConfVO.setCONTROLE(registroConfVO.asString("CONTROLE"));

                    itemConfVO.setDHALTER(new Timestamp(System.currentTimeMillis()));
                    itemConfVO.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
                    dwfEntityFacade.createEntity("ItemConferencia", itemConfVO);
                } else {
                    // Every matching item gets the same recounted quantities.
                    for (PersistentLocalEntity itemConfEntity : itensConferencia) {
                        ItemConferenciaVO itemConfVO = (ItemConferenciaVO) ((DynamicVO) itemConfEntity.getValueObject()).wrapInterface(ItemConferenciaVO.class);
                        itemConfVO.setQTDECONF(registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD"));
                        itemConfVO.setQTDAVARIA(registroConfVO.asBigDecimal("QTDAVARIAVOLPAD"));
                        itemConfVO.setDHALTER(new Timestamp(System.currentTimeMillis()));
                        itemConfVO.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
                        itemConfEntity.setValueObject(itemConfVO);

                    }
                }
                //Processo de recontagem

                StringBuffer whereItensTarefa = new StringBuffer();
                whereItensTarefa.append(" this.NUTAREFA = ? ");
                whereItensTarefa.append(" AND this.CODPROD = ? ");

                // The product for task items and conversions comes from the barcode, not from the
                // record's CODPROD.
                WmsHelper.CodProdCodVolPair produto = WmsHelper.buscaCodProdPorCodBarras(registroConfVO.asString("CODBARRA"), dwfEntityFacade);

                ProdutoVO produtoVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{produto.getCodProd()}, ProdutoVO.class);

                // The balance is kept in the product's standard unit (CODVOL), the unit used for
                // every comparison below.
                double qtdSaldoConferidoVolPad = registroConfVO.asDouble("QTDRECEBIDAVOLPAD");

                Object[] paramsItensTarefa = {registroConfVO.asBigDecimal("NUTAREFA"), produto.getCodProd()};
                FinderWrapper finderTarefas = new FinderWrapper("ItemTarefa", whereItensTarefa.toString(), paramsItensTarefa);
                Collection<PersistentLocalEntity> itensTarefa = dwfEntityFacade.findByDynamicFinder(finderTarefas);
                Iterator<PersistentLocalEntity> iterator = itensTarefa.iterator();
                while (iterator.hasNext()) {
                    boolean removeuItemTarefa = false;
                    PersistentLocalEntity itemTarefaEntity = iterator.next();
                    DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();

                    // A missing converted quantity counts as zero.
                    double qtdTarefaVolPad = BigDecimalUtil.getValueOrZero(WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDORIG"),
                            itemTarefaVO.asString("CODVOLORIG"), produtoVO.getCODVOL())).doubleValue();

                    // Running balance: recounted quantity minus every task item seen so far.
                    // Example: recount 10 with items of 4 and 3 leaves balance 6 after the first
                    // (kept as is) and 3 after the last, so the last becomes 3 + 3 = 6, and the
                    // items total 10.
                    qtdSaldoConferidoVolPad -= qtdTarefaVolPad;
                    // Surplus goes only to the last task item. While the balance is still positive
                    // and more items follow, the current item is skipped unchanged.
                    if (qtdSaldoConferidoVolPad > 0 && !iterator.hasNext()) {
                        BigDecimal novaQtdVolPad = BigDecimal.valueOf(qtdTarefaVolPad + qtdSaldoConferidoVolPad);
                        itemTarefaVO = atualizaQuantidadeItemTarefa(produtoVO, itemTarefaVO, novaQtdVolPad);
                        atualizaEstoquePorItemTarefa(produtoVO, itemTarefaVO, false);
                    } else if (qtdSaldoConferidoVolPad < 0) {
                        BigDecimal novaQtdVolPad = BigDecimal.valueOf(qtdTarefaVolPad + qtdSaldoConferidoVolPad);
                        if (novaQtdVolPad.doubleValue() > 0D) {
                            itemTarefaVO = atualizaQuantidadeItemTarefa(produtoVO, itemTarefaVO, novaQtdVolPad);
                            atualizaEstoquePorItemTarefa(produtoVO, itemTarefaVO, false);
                        } else {
                            limparEstoqueRecontagem(produtoVO, itemTarefaVO);
                            itemTarefaEntity.remove();
                            removeuItemTarefa = true;
                        }
                    } else {
                        continue;
                    }
                    // A removed entity must not be written back.
                    if (!removeuItemTarefa) {
                        itemTarefaEntity.setValueObject((EntityVO) itemTarefaVO);
                    }
                }
                // Cleared so a later call does not process this record again.
                registroConfVO.setProperty("RECONTAGEM", "N");
                regConfEntity.setValueObject((EntityVO) registroConfVO);
            }

            // Reset only after every recount record has been handled.
            recebimentoVO.setProperty("STATUSCONF", BigDecimal.ZERO);
            recebimentoEntity.setValueObject((EntityVO) recebimentoVO);
        }
    }

    /**
     * Reverses stock with the old quantities first, because the properties below overwrite QTDORIG
     * and QTDDEST. The caller then reapplies stock with the new values.
     */
    private DynamicVO atualizaQuantidadeItemTarefa(ProdutoVO produtoVO, DynamicVO itemTarefaVO, BigDecimal novaQtdVolPad) throws Exception {
        limparEstoqueRecontagem(produtoVO, itemTarefaVO);
        if (!produtoVO.getCODVOL().equals(itemTarefaVO.asString("CODVOLORIG"))) {
            BigDecimal novaQtdOrigem = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, novaQtdVolPad, produtoVO.getCODVOL(), itemTarefaVO.asString("CODVOLORIG"));
            // If the new quantity is not whole in the task's unit, the standard unit is stored
            // instead. Example: with 12 standard units per CODVOLORIG unit, 18 would be 1.5, so 18
            // is kept and CODVOLORIG switches to CODVOL.
            if (novaQtdOrigem.doubleValue() != novaQtdOrigem.longValue()) {
                itemTarefaVO.setProperty("QTDORIG", novaQtdVolPad);
                itemTarefaVO.setProperty("CODVOLORIG", produtoVO.getCODVOL());
            } else {
                itemTarefaVO.setProperty("QTDORIG", novaQtdOrigem);
            }
        } else {
            itemTarefaVO.setProperty("QTDORIG", novaQtdVolPad);
        }

        if (!produtoVO.getCODVOL().equals(itemTarefaVO.asString("CODVOLDEST"))) {
            BigDecimal novaQtdDestino = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, novaQtdVolPad, produtoVO.getCODVOL(), itemTarefaVO.asString("CODVOLDEST"));
            if (novaQtdDestino.doubleValue() != novaQtdDestino.longValue()) {
                itemTarefaVO.setProperty("QTDDEST", novaQtdVolPad);
                itemTarefaVO.setProperty("CODVOLDEST", produtoVO.getCODVOL());
            } else {
                itemTarefaVO.setProperty("QTDDEST", novaQtdDestino);
            }
        } else {
            itemTarefaVO.setProperty("QTDDEST", novaQtdVolPad);
        }
        return itemTarefaVO;
    }

    /**
     * Undoes what atualizaEstoquePorItemTarefa applied for this item. A closed task ("F") touches
     * only the destination stock. An open one touches the origin's stock and pending outflow, and
     * the destination's pending inflow.
     */
    private void limparEstoqueRecontagem(ProdutoVO produtoVO, DynamicVO itemTarefaVO) throws Exception {
        WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
        boolean tarefaFechada = "F".equals(itemTarefaVO.asString("SITUACAO"));

        BigDecimal qtdeOrigem = itemTarefaVO.asBigDecimalOrZero("QTDORIG");
        BigDecimal qtdOrigemVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdeOrigem, itemTarefaVO.asString("CODVOLORIG"), produtoVO.getCODVOL());

        if (tarefaFechada) {
            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndDestino(itemTarefaVO));
            atualizador.setEstoque(itemTarefaVO.asBigDecimal("QTDDEST"));
            atualizador.setEstVolPad(
                    WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDDEST"), itemTarefaVO.asString("CODVOLDEST"), produtoVO.getCODVOL()));
            atualizador.subtrairEstoque();
        } else {
            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO));
            // The updater comes from a shared cache, so reset clears values left by the previous
            // address before the new ones are set.
            atualizador.reset();
            atualizador.setEstoque(qtdeOrigem);
            atualizador.setEstVolPad(qtdOrigemVolPad);
            atualizador.setSaiPend(qtdeOrigem);
            atualizador.setSaiPendVolPad(qtdOrigemVolPad);
            atualizador.subtrairEstoque();
            BigDecimal qtdeDestino = itemTarefaVO.asBigDecimalOrZero("QTDDEST");
            BigDecimal qtdDestinoVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDDEST"), itemTarefaVO.asString("CODVOLDEST"),
                    produtoVO.getCODVOL());
            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndDestino(itemTarefaVO));
            atualizador.reset();
            atualizador.setEntPend(qtdeDestino);
            atualizador.setEntPendVolPad(qtdDestinoVolPad);
            atualizador.subtrairEstoque();
        }
    }

    private void atualizaEstoquePorItemTarefa(ProdutoVO produtoVO, DynamicVO itemTarefaVO, boolean subtrair) throws Exception {
        atualizaEstoquePorItemTarefa(produtoVO, itemTarefaVO, subtrair, false);
    }

    /**
     * With subtrair false this adds the item's quantities to stock, mirroring
     * limparEstoqueRecontagem. Each quantity is also converted to CODVOL.
     */
    private void atualizaEstoquePorItemTarefa(ProdutoVO produtoVO, DynamicVO itemTarefaVO, boolean subtrair, boolean ehDevoculao) throws Exception {
        boolean tarefaFechada = "F".equals(itemTarefaVO.asString("SITUACAO"));
        WmsHelper.AtualizadorEstoque atualizadorEstoque = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
        atualizadorEstoque.reset();
        if (tarefaFechada) {
            WmsHelper.EstoqueEnderecoPK estoquePK = new WmsHelper.EstoqueEnderecoPK(itemTarefaVO, false);
            atualizadorEstoque.setPK(estoquePK);
            atualizadorEstoque.setEstoque(itemTarefaVO.asBigDecimal("QTDDEST"));
            atualizadorEstoque.setEstVolPad(
                    WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDDEST"), itemTarefaVO.asString("CODVOLDEST"), produtoVO.getCODVOL()));
            if (subtrair) {
                atualizadorEstoque.subtrairEstoque();
            } else {
                atualizadorEstoque.adicionarEstoque();
            }
        } else {
            WmsHelper.EstoqueEnderecoPK estoquePK = new WmsHelper.EstoqueEnderecoPK(itemTarefaVO, true);
            atualizadorEstoque.setPK(estoquePK);
            BigDecimal qtdOrigem = itemTarefaVO.asBigDecimal("QTDORIG");
            BigDecimal qtdOrigemVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDORIG"), itemTarefaVO.asString("CODVOLORIG"),
                    produtoVO.getCODVOL());
            atualizadorEstoque.setSaiPend(qtdOrigem);
            atualizadorEstoque.setSaiPendVolPad(qtdOrigemVolPad);
            //Em devolução, no endereço de origem apenas a saída pendente é atualizada
            if (!ehDevoculao) {
                atualizadorEstoque.setEstoque(qtdOrigem);
                atualizadorEstoque.setEstVolPad(qtdOrigemVolPad);
            }

            if (subtrair) {
                atualizadorEstoque.subtrairEstoque();
            } else {
                atualizadorEstoque.adicionarEstoque();
            }
            // Clears origin values so the destination update carries only the pending inflow.
            atualizadorEstoque.reset();
            atualizadorEstoque.setCodEnd(itemTarefaVO.asBigDecimal("CODENDDESTINO"));
            atualizadorEstoque.setCodVol(itemTarefaVO.asString("CODVOLDEST"));
            atualizadorEstoque.setEntPend(itemTarefaVO.asBigDecimal("QTDDEST"));
            atualizadorEstoque.setEntPendVolPad(
                    WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDDEST"), itemTarefaVO.asString("CODVOLDEST"), produtoVO.getCODVOL()));
            if (subtrair) {
                atualizadorEstoque.subtrairEstoque();
            } else {
                atualizadorEstoque.adicionarEstoque();
            }
        }
    }

    /**
     * True when the receipt has at least one TGWRCON row. The statement is built once, cached
     * under a fixed key and rebound with the receipt number on each call.
     */
    private boolean utilizaRegistroConferencia(BigDecimal nuRecebimento) throws Exception {
        NativeSql queUtilizaRegistroConferencia = WmsHelper.CacheCenter.getInstance().getSQLFromCache("RecebimentoHelper_queUtilizaRegistroConferencia");
        ResultSet rsUtilizaRegistroConf = null;
        try {
            if (queUtilizaRegistroConferencia == null) {
                queUtilizaRegistroConferencia = new NativeSql(jdbc);
                queUtilizaRegistroConferencia.appendSql(" SELECT 1  ");
                queUtilizaRegistroConferencia.appendSql("   FROM TGWRCON RCON ");
                queUtilizaRegistroConferencia.appendSql("  WHERE RCON.NURECEBIMENTO = :NURECEBIMENTO");
                WmsHelper.CacheCenter.getInstance().putSQLOnCache("RecebimentoHelper_queUtilizaRegistroConferencia", queUtilizaRegistroConferencia);
            }
            queUtilizaRegistroConferencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
            rsUtilizaRegistroConf = queUtilizaRegistroConferencia.executeQuery();
            return rsUtilizaRegistroConf.next();
        } finally {
            // Closed even when the query or next() throws.
            JdbcUtils.closeResultSet(rsUtilizaRegistroConf);
        }
    }

    public static interface CallbackExplosaoLote {
        public void processarAjustesFalta() throws Exception;
    }

    public static class ProdutoRecebimento {

        public String controleConf;
        public BigDecimal codProd;
        public String descProd;
        public String codBarra;
        public BigDecimal sequencia;
        public String controle;
        public double qtdNota;
        public double qtdConferida;
        public double qtdAvaria;
        public String divergencia;
        public Double qtdDivergencia;
        public String dtVal;
        public String dtValMin;

    }

    /**
     * Holds a product code, an origin sequence and the ItemERP passed in. Fields are set only in
     * the constructor.
     */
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

}
