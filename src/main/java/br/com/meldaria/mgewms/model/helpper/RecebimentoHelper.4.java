package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Element;

/**
 * Receipt conference operations: recording count differences and returns per item, effecting the
 * receipt, and building the recount map data.
 */
public class RecebimentoHelper {

    /**
     * Value of 'STATUSCONF': successful conference. It is written at the start of effectuation,
     * before the notes are confirmed.
     */
    private static final BigDecimal CONFERENCIA_SUCESSO = BigDecimal.ZERO;
    /**
     * Valor de 'STATUSCONF': problema na confirmação da nota.
     */
    private static final BigDecimal CONFERENCIA_PROBLEMA_CONFIRMACAO_NOTA = BigDecimalUtil.valueOf(2L);
    /**
     * Valor de 'STATUSCONF': aguardando recontagem.
     * Com esse valor o método efetivaRecebimento não efetiva o recebimento.
     */
    private static final BigDecimal CONFERENCIA_AGUARDANDO_RECONTAGEM = BigDecimalUtil.valueOf(3L);

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbc;

    /**
     * Builds the nested report data for the recount map. There is one map per receipt, keyed by
     * NURECEBIMENTO as a Long. Its SUBREP1_DATASOURCE lists address and UMA maps, and each of
     * those holds a SUBREP2_DATASOURCE of product maps with DESCRPROD and CODPROD.
     */
    private Collection<Map<String, Object>> buscaDadosMapaRecontagem(Map<BigDecimal, Set<BigDecimal>>
                                                                             produtosMapaRecontagem) throws Exception {
        ResultSet rsInfo = null;
        NativeSql queBuscaInfoMapaRecontagem = null;
        try {
            queBuscaInfoMapaRecontagem = new NativeSql(jdbc);
            queBuscaInfoMapaRecontagem.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaInfoMapaRecontagem.sql");
            queBuscaInfoMapaRecontagem.setReuseStatements(true);

            class InfoEnderecoProduto {
                long codend;
                String uma;
                String descrEnd;
                List<Map<String, Object>> produtos;

                public InfoEnderecoProduto(long codend, String uma, String descrEnd) {
                    super();
                    this.codend = codend;
                    this.uma = uma;
                    this.descrEnd = descrEnd;
                }

                void addProduto(Map<String, Object> mapProduto) {
                    if (produtos == null) {
                        produtos = new ArrayList<Map<String, Object>>();
                    }

                    produtos.add(mapProduto);
                }
            }

            Map<Long, List<InfoEnderecoProduto>> mapRecEndProd = new HashMap<Long, List<InfoEnderecoProduto>>();

            for (Map.Entry<BigDecimal, Set<BigDecimal>> entry : produtosMapaRecontagem.entrySet()) {
                BigDecimal nuRecebimento = entry.getKey();
                Set<BigDecimal> produtos = entry.getValue();
                queBuscaInfoMapaRecontagem.setNamedParameter("NURECEBIMENTO", nuRecebimento);
                StringUtils.replaceString("${produtos}", SQLUtils.buildINClauseByValues("ITT.CODPROD", produtos),
                        queBuscaInfoMapaRecontagem.getSqlBuf(), false);
                rsInfo = queBuscaInfoMapaRecontagem.executeQuery();
                InfoEnderecoProduto infoEndProd = null;
                List<InfoEnderecoProduto> listaInfoEndProd = new ArrayList<InfoEnderecoProduto>();
                // The receipt is registered before reading rows, so a receipt with no matching
                // rows still yields a map with an empty SUBREP1_DATASOURCE.
                mapRecEndProd.put(nuRecebimento.longValue(), listaInfoEndProd);
                while (rsInfo.next()) {
                    // A new address group starts only when CODEND or UMA differs from the previous
                    // row, so only consecutive rows are merged. Rows of one address that are not
                    // adjacent produce separate groups.
                    if (infoEndProd == null || infoEndProd.codend != rsInfo.getLong("CODEND")
                            || !StringUtils.getNullAsEmpty(infoEndProd.uma).equals(rsInfo.getString("UMA"))) {
                        infoEndProd = new InfoEnderecoProduto(rsInfo.getLong("CODEND"),
                                rsInfo.getString("UMA"), rsInfo.getString("DESCREND"));
                        listaInfoEndProd.add(infoEndProd);
                    }
                    Map<String, Object> mapProduto = new HashMap<String, Object>();
                    mapProduto.put("DESCRPROD", rsInfo.getString("DESCRPROD"));
                    mapProduto.put("CODPROD", rsInfo.getString("CODPROD"));
                    infoEndProd.addProduto(mapProduto);
                }
            }

            Collection<Map<String, Object>> dadosRecontagem = new ArrayList<Map<String, Object>>();
            // mapRecEndProd is a HashMap, so receipts are not guaranteed to come out in the order
            // of the input map.
            for (Map.Entry<Long, List<InfoEnderecoProduto>> entry : mapRecEndProd.entrySet()) {
                Map<String, Object> mapDadosMapaRecontagem = new HashMap<String, Object>();
                mapDadosMapaRecontagem.put("NURECEBIMENTO", entry.getKey());
                Collection<Map<String, Object>> dadosEndereco = new ArrayList<Map<String, Object>>();
                for (InfoEnderecoProduto infoProdEnd : entry.getValue()) {
                    Map<String, Object> mapDadosEndereco = new HashMap<String, Object>();
                    mapDadosEndereco.put("DESCREND", infoProdEnd.descrEnd);
                    mapDadosEndereco.put("UMA", infoProdEnd.uma);
                    Collection<Map<String, Object>> dadosProduto = new ArrayList<Map<String, Object>>();
                    // produtos is never null here, because every InfoEnderecoProduto gets its
                    // first product right after it is created.
                    dadosProduto.addAll(infoProdEnd.produtos);
                    mapDadosEndereco.put("SUBREP2_DATASOURCE", new JRMapCollectionDataSource(dadosProduto));
                    dadosEndereco.add(mapDadosEndereco);
                }
                mapDadosMapaRecontagem.put("SUBREP1_DATASOURCE", new JRMapCollectionDataSource(dadosEndereco));
                dadosRecontagem.add(mapDadosMapaRecontagem);
            }

            return dadosRecontagem;
        } finally {
            NativeSql.releaseResources(queBuscaInfoMapaRecontagem);
            JdbcUtils.closeResultSet(rsInfo);
        }
    }


    private boolean existeRegistroConferencia(BigDecimal nuRecebimento) throws Exception {
        Collection<?> registros = dwfEntityFacade.findByDynamicFilter("RegistroConferencia",
                " this.NURECEBIMENTO = " + nuRecebimento);
        // A null result and an empty result both mean there is no conference record.
        return ((registros != null) && !registros.isEmpty());
    }

    public void atualizaDiferencaItemConferencia(BigDecimal nuConferencia, boolean recebeAvaria, Element itemConferencia)
            throws Exception {
        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemConferencia, "CODPROD");
        String codBarra = XMLUtils.getAttributeAsString(itemConferencia, "CODBARRA");
        BigDecimal qtdNota = BigDecimalUtil.getValueOrZero(
                XMLUtils.getAttributeAsBigDecimal(itemConferencia, "QTDNOTA"));
        BigDecimal qtdContada = BigDecimalUtil.getValueOrZero(
                XMLUtils.getAttributeAsBigDecimal(itemConferencia, "QTDCONTADA"));
        String divergencia = XMLUtils.getAttributeAsString(itemConferencia, "DIVERGENCIA");

        // An uncounted product gets a new item with QTDECONF 0 and QTDEDIF equal to minus the note
        // quantity. With QTDNOTA 10, QTDEDIF is -10. The product REFERENCIA replaces the CODBARRA
        // sent in the XML.
        if ("NAO_CONTADO".equals(divergencia)) {
            // Produto não contado
            ProdutoVO produtoVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd, ProdutoVO.class);
            codBarra = produtoVO.getREFERENCIA();
            DynamicVO itemConferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemConferencia");
            itemConferenciaVO.setProperty("NUCONFERENCIA", nuConferencia);
            itemConferenciaVO.setProperty("CODPROD", codProd);
            itemConferenciaVO.setProperty("CODBARRA", codBarra);
            itemConferenciaVO.setProperty("QTDECONF", BigDecimal.ZERO);
            itemConferenciaVO.setProperty("QTDEDIF", qtdNota.negate());
            itemConferenciaVO.setProperty("ACEITARDIF", "S");
            itemConferenciaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
            itemConferenciaVO.setProperty("DHALTER", TimeUtils.getNow());
            dwfEntityFacade.createEntity("ItemConferencia", (EntityVO) itemConferenciaVO);
        } else {
            // Only items from the original count (RECONTAGEM = 'N') get the difference. Recount
            // rows are left untouched, and if nothing matches, nothing is updated.
            StringBuffer where = new StringBuffer();
            where.append(" this.NUCONFERENCIA = ? ");
            where.append(" AND this.CODPROD = ? ");
            where.append(" AND this.CODBARRA = ? ");
            where.append(" AND this.RECONTAGEM = 'N' ");
            final Object[] params = {nuConferencia, codProd, codBarra};
            Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade
                    .findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));

            for (PersistentLocalEntity itemConferenciaEntity : itensConferenciaEntity) {
                DynamicVO itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
                itemConferenciaVO.setProperty("ACEITARDIF", "S");
                itemConferenciaVO.setProperty("RECEBERAVARIA", recebeAvaria ? "S" : "N");
                // A missing QTDNOTA or QTDCONTADA counts as zero. With 8 counted against 10 on the
                // note, QTDEDIF is -2; with 12 counted, it is +2.
                itemConferenciaVO.setProperty("QTDEDIF", qtdContada.subtract(qtdNota));
                itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
                itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
            }
        }
    }

    public void atualizaDiferencaDevolucaoItem(BigDecimal nuConferencia, Element itemConferencia) throws Exception {
        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemConferencia, "CODPROD");

        String divergencia = XMLUtils.getAttributeAsString(itemConferencia, "DIVERGENCIA");

        String codBarra;
        // Uncounted items were stored with the product REFERENCIA as CODBARRA, so the lookup must
        // use the same value to find them. There is no RECONTAGEM filter here, so recount rows are
        // marked for return as well.
        if ("NAO_CONTADO".equals(divergencia)) {
            ProdutoVO produtoVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd, ProdutoVO.class);
            codBarra = produtoVO.getREFERENCIA();
        } else {
            codBarra = XMLUtils.getAttributeAsString(itemConferencia, "CODBARRA");
        }

        StringBuffer where = new StringBuffer();
        where.append(" this.NUCONFERENCIA = ? ");
        where.append(" AND this.CODPROD = ? ");
        where.append(" AND this.CODBARRA = ? ");
        final Object[] params = {nuConferencia, codProd, codBarra};
        Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));

        for (PersistentLocalEntity itemConferenciaEntity : itensConferenciaEntity) {
            DynamicVO itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
            itemConferenciaVO.setProperty("DEVOLVER", "S");
            itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
            itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
        }

    }

    /**
     * Returns the number of DevolucaoWMS rows created, which is one per notaPedido of each item,
     * not one per item.
     */
    public int registraDevolucao(BigDecimal nuConferencia, BigDecimal nuRecebimento,Boolean utilizaExplosaoLote,Collection<Element> listaDevolucao
    ) throws Exception {
        int qtdDevolucaoRegistrada = 0;
        for (Element itemDevolucao : listaDevolucao) {
            // Each item must have a notasPedidos child and a CODACAO attribute.
            // utilizaExplosaoLote is unboxed, so it must not be null.
            Element notasPedidosElem = itemDevolucao.getChild("notasPedidos");
            List<Element> notas = notasPedidosElem.getChildren("notaPedido");
            int acao = XMLUtils.getAttributeAsBigDecimal(itemDevolucao, "CODACAO").intValue();

            // With lot explosion on and action 4, an item handled by
            // processaExplosaoLoteRecebimento is skipped entirely. It gets no difference update,
            // no devolution rows, and adds nothing to the count.
            if (utilizaExplosaoLote && acao ==4) {

                BigDecimal codProdutoExplosaoLote = XMLUtils.getAttributeAsBigDecimal(itemDevolucao, "CODPROD");

                if (processaExplosaoLoteRecebimento(nuConferencia,nuRecebimento,AuthenticationInfo.getCurrent().getUserID(),codProdutoExplosaoLote,jdbc,dwfEntityFacade)){
                    continue;
                }
            }

            for (Element nota : notas) {
                BigDecimal qtdDevolver = XMLUtils.getRequiredContentChildAsBigDecimal(nota, "QTDDEV");
                BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(nota, "NUNOTA");
                BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(nota, "SEQUENCIA");

                // Action 4 marks the item to receive the damaged goods, and action 3 also flags it
                // for return.
                boolean recebeAvaria = (acao == 4);
                // Called once per nota, so an item with several notes has its difference written
                // each time.
                atualizaDiferencaItemConferencia(nuConferencia, recebeAvaria, itemDevolucao);
                if (acao == 3) {
                    atualizaDiferencaDevolucaoItem(nuConferencia, itemDevolucao);
                }

                DynamicVO devolucaoWMSVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DevolucaoWMS");
                devolucaoWMSVO.setProperty("NUNOTA", nuNota);
                devolucaoWMSVO.setProperty("NUCONFERENCIA", nuConferencia);
                devolucaoWMSVO.setProperty("QTDDEVOLVER", qtdDevolver);
                devolucaoWMSVO.setProperty("SEQUENCIA", sequencia);
                devolucaoWMSVO.setProperty("DHDEV", TimeUtils.getNow());
                devolucaoWMSVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                dwfEntityFacade.createEntity("DevolucaoWMS", (EntityVO) devolucaoWMSVO);
                qtdDevolucaoRegistrada++;
            }
        }

        return qtdDevolucaoRegistrada;
    }



    public String efetivaRecebimento(BigDecimal nuRecebimento,
                                     Map<BigDecimal, BigDecimal> mapProdutoNota,
                                     int qtdDevolucaoRegistrada,boolean utilizaExplosaoLote)
            throws Exception, PersistenceException {
        JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
        DynamicVO recebimentoVO = recebimentoWrapper
                .findByPK(new Object[]{nuRecebimento});
        String msgRetorno = "";

        // While awaiting recount, the method returns an empty message and STATUSCONF is left
        // unchanged. Otherwise STATUSCONF is set to success first and lowered to
        // problem-confirming-note below only if some note fails.
        if (recebimentoVO.asInt("STATUSCONF") == CONFERENCIA_AGUARDANDO_RECONTAGEM.intValue()) {
            // Recebimento aguardando recontagem: nada é efetivado
            return msgRetorno;
        }

        ((FluidUpdateVO) recebimentoWrapper.prepareToUpdateByPK(new Object[]{nuRecebimento}).set("STATUSCONF",
                CONFERENCIA_SUCESSO)).update();

        NativeSql sqlRecebimento = getSqlRecebimento(nuRecebimento);
        ResultSet recebimentoRset = null;
        try {
            recebimentoRset = sqlRecebimento.executeQuery();
            // With no receipt row, a localized exception carrying nuRecebimento is thrown.
            if (!recebimentoRset.next()) {
                throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoEncontrado",
                        RecebimentoHelper.class, new Object[]{nuRecebimento}));
            }

            BigDecimal codEmpWMS = recebimentoRset.getBigDecimal("CODEMPWMS");
            BigDecimal nuConferencia = recebimentoRset.getBigDecimal("NUCONFERENCIA");
            BigDecimal codDoca = recebimentoRset.getBigDecimal("CODDOCA");
            BigDecimal codEndDoca = recebimentoRset.getBigDecimal("CODENDDOCA");
            String atualizacaoDtRecebimento = recebimentoRset.getString("ATUALDATRECWMS");
            String usaConfParcial = recebimentoRset.getString("USACONFPARCIAL");
            boolean ehConfFinal = "S".equals(recebimentoRset.getString("CONFFINAL"));

            // The WMS entry runs only while no RegistroConferencia exists for the receipt, so
            // running the effectuation again does not repeat it.
            if (!existeRegistroConferencia(nuRecebimento)) {
                efetuaEntradaWMS(codEmpWMS, nuConferencia, codEndDoca, atualizacaoDtRecebimento, usaConfParcial);
            }

            // Set before the notes are handled, and replaced by CONCLUIDO further down only when
            // no items remain to receive.
            atualizaSituacaoRecebimento(nuRecebimento, SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM);

            Collection<Map<String, Object>> notasDoRecebimento = buscaNotasRecebimento(nuRecebimento);

            // Se for conferência final confirma as notas
            if (ehConfFinal) {

                // The lot explosion runs before any note is confirmed, and only on the final
                // conference.
                if (utilizaExplosaoLote) {
                    processaExplosaoLoteRecebimento(nuConferencia,nuRecebimento,AuthenticationInfo.getCurrent().getUserID(),jdbc,dwfEntityFacade);
                }

                // Counts both exceptions and notes that stayed unconfirmed. A single one sets
                // STATUSCONF to problem-confirming-note.
                int qtdNotasErroConfirmacao = 0;
                for (Map<String, Object> notaDoRecebimento : notasDoRecebimento) {
                    String statusNota = (String) notaDoRecebimento.get("STATUSNOTA");
                    String tipMov = (String) notaDoRecebimento.get("TIPMOV");
                    BigDecimal nuNota = (BigDecimal) notaDoRecebimento.get("NUNOTA");

                    // The flag is set on every iteration, including notes that are skipped, and it
                    // is not cleared in this method.
                    JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms",
                            Boolean.TRUE);
                    // Confirma somente notas não liberadas e com tipo de movimento diferente de 'F'
                    if (!"L".equals(statusNota) && !"F".equals(tipMov)) {
                        try {
                            // Executa regras de confirmação da nota
                            BarramentoRegra regras = BarramentoRegra.build(
                                    CACHelper.class,
                                    "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
                            ConfirmacaoNotaHelper.confirmarNota(nuNota, regras);

                            // Verifica se a nota foi realmente confirmada
                            DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                    .findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            // confirmarNota may return without confirming, so the note is read
                            // again, and anything not 'L' counts as an error.
                            if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
                                qtdNotasErroConfirmacao++;
                            }
                        } catch (Exception e) {
                            qtdNotasErroConfirmacao++;
                            e.printStackTrace();

                            // Somente gera exceção se foi registrada devolução
                            if (qtdDevolucaoRegistrada == 0) {
                                continue;
                            }

                            throw new Exception(e.getMessage());
                        }
                    }
                }

                // Problema na confirmação de notas
                if (qtdNotasErroConfirmacao > 0) {
                    ((FluidUpdateVO) recebimentoWrapper.prepareToUpdateByPK(new Object[]{nuRecebimento})
                            .set("STATUSCONF", CONFERENCIA_PROBLEMA_CONFIRMACAO_NOTA)).update();
                }
            }

            processaNotaAjusteExplosaoLote();

            // The returned message comes only from devolution handling.
            msgRetorno = tratarDevolucao(nuRecebimento, nuConferencia, codEndDoca, qtdDevolucaoRegistrada,
                    notasDoRecebimento);

            tratarAjuste(nuConferencia, mapProdutoNota);
            // Only when nothing remains to receive is the receipt marked CONCLUIDO with the
            // automatic observation and its dock released. Otherwise it stays
            // AGUARDANDO_ARMAZENAGEM.
            if (!existemItensAReceber(nuRecebimento)) {
                // The update is based on the VO read at the start of the method, not on the
                // STATUSCONF updates made since.
                FluidUpdateVO recebimentoUpdateVO = recebimentoWrapper.prepareToUpdate(recebimentoVO);
                BigDecimal situacao = BigDecimalUtil.valueOf(SituacaoRecebimentoEnum.CONCLUIDO.getValue());
                recebimentoUpdateVO.set("SITUACAO", situacao);
                recebimentoUpdateVO.set("OBSERVACAO",
                        I18nServerSideBundle.getString("msgRecebimentoConcluidoAutomaticamente",
                                RecebimentoHelper.class));
                recebimentoUpdateVO.update();

                liberarDoca(codDoca);
            }
        } finally {
            JdbcUtils.closeResultSet(recebimentoRset);
        }

        return msgRetorno;
    }

    
}
