package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class RecebimentoHelper {

	/**
	 * The message is resolved once, when the class is loaded, and is shared by every completed
	 * devolution.
	 */
	private static final String MSG_DEVOLUCAO_TOTAL = I18nServerSideBundle.getString("alertRecebimentoCocluidoAutomaticamenteDevolucaoTotalNota", RecebimentoHelper.class);

	private EntityFacade dwfEntityFacade;
	
	private WmsHelper wmsHelper;

	private JdbcWrapper jdbc;

	/**
	 * Note, item, company and location come from the devolution item, while product and lot come
	 * from the receiving item.
	 */
	private void criarEstoqueProduto(BigDecimal codEnd, JapeWrapper estoqueNotaProdutoWms, DynamicVO itemNotaRecebimentoVO, BigDecimal qtdLigacao, DynamicVO itemNotaDevolucaoVO, ProdutoVO prodVO)
			throws Exception {
		FluidCreateVO estoqueNotaProdutoCreate = estoqueNotaProdutoWms.create();
		estoqueNotaProdutoCreate.set("NUNOTA", itemNotaDevolucaoVO.asBigDecimal("NUNOTA"));
		estoqueNotaProdutoCreate.set("SEQUENCIA", itemNotaDevolucaoVO.asBigDecimal("SEQUENCIA"));
		estoqueNotaProdutoCreate.set("CODEMP", itemNotaDevolucaoVO.asBigDecimal("CODEMP"));
		estoqueNotaProdutoCreate.set("CODLOCAL", itemNotaDevolucaoVO.asBigDecimal("CODLOCALORIG"));
		estoqueNotaProdutoCreate.set("CODPROD", itemNotaRecebimentoVO.asBigDecimal("CODPROD"));
		estoqueNotaProdutoCreate.set("CONTROLE", itemNotaRecebimentoVO.asString("CONTROLE"));
		estoqueNotaProdutoCreate.set("CODEND", codEnd);
		estoqueNotaProdutoCreate.set("CODVOL", prodVO.getCODVOL());
		// Both quantities get the same value, stored in the product's default volume CODVOL.
		estoqueNotaProdutoCreate.set("ESTOQUE", qtdLigacao);
		estoqueNotaProdutoCreate.set("ESTOQUEVOLPAD", qtdLigacao);
		estoqueNotaProdutoCreate.set("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		estoqueNotaProdutoCreate.set("DHALTER", new Timestamp(System.currentTimeMillis()));
		estoqueNotaProdutoCreate.save();
	}

	private void tratarAjuste(BigDecimal nuConferencia, Map<BigDecimal, BigDecimal> mapProdutoNota) throws Exception {
		NativeSql sqlConsultaSobra = new NativeSql(jdbc);
		sqlConsultaSobra.loadSql(LoaderSql.class,"RecebimentoHelper_queBuscaItensConferidosAMaior.sql");
		sqlConsultaSobra.setNamedParameter("NUCONFERENCIA", nuConferencia);

		ResultSet rsSobraItens = null;

		try {
			rsSobraItens = sqlConsultaSobra.executeQuery();

			// If the conference has no over-counted rows, nothing is created and no header lookup
			// is done.
			if (!rsSobraItens.next()) {
				return;
			}

			JapeWrapper cabecalhoNotaWrapper = JapeFactory.dao("CabecalhoNota");
			Map<BigDecimal, DynamicVO> mapCabecalhoNota = new HashMap<>();

			DynamicVO empVO = null;
			DynamicVO topEntradaMercadoriaVO = null;

			// Every header is built and validated before any note is written. A missing note or a
			// wrong entry operation therefore aborts before anything is inserted.
			for (Map.Entry<BigDecimal, BigDecimal> entry : mapProdutoNota.entrySet()) {
				BigDecimal nuNota = entry.getValue();
				if (!mapCabecalhoNota.containsKey(nuNota)) {
					CabecalhoNotaVO cabNotaVO = null;
					try {

						cabNotaVO = (CabecalhoNotaVO) cabecalhoNotaWrapper.findByPK(new Object[] { nuNota }).
								wrapInterface(CabecalhoNotaVO.class);
					} catch (FinderException e) {
						throw new Exception(
								I18nServerSideBundle.getString("alertNotaRecebimentoNaoEncontrada", RecebimentoHelper.class));
					}

					// The company and its entry operation are read only from the first note found.
					// All new headers and every item's CODEMP use that company.
					if (empVO == null) {
						empVO = cabNotaVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
						if (empVO.asInt("TOPENTRADAWMS") == 0) {
							throw new Exception(I18nServerSideBundle.getString("alertTopEntradaMercadoriaNaoConfigurada", RecebimentoHelper.class));
						}

						topEntradaMercadoriaVO = empVO.asDymamicVO("TipoOperacaoEntrMerc");
					}

					if (topEntradaMercadoriaVO == null) {
						throw new Exception(I18nServerSideBundle.getString("alertTopEntradaMercadoriaWMSNaoEncontrada", RecebimentoHelper.class));
					}

					DynamicVO novaCabVO = WmsHelper.getNovoCabecalhoNota(cabNotaVO);

					// TIPMOV must occur within "C-O", such as C or O. Any other value aborts the
					// whole adjustment.
					if ("C-O".indexOf(topEntradaMercadoriaVO.asString("TIPMOV")) > -1) {
						novaCabVO.setProperty("CODTIPOPER", topEntradaMercadoriaVO.asBigDecimal("CODTIPOPER"));
						novaCabVO.setProperty("DHTIPOPER", topEntradaMercadoriaVO.asTimestamp("DHALTER"));
						novaCabVO.setProperty("TIPMOV", topEntradaMercadoriaVO.asString("TIPMOV"));
					} else {
						throw new Exception(
								I18nServerSideBundle.getString("alertTopAjusteSobraComTipMovErrado", RecebimentoHelper.class));
					}

					mapCabecalhoNota.put(nuNota, novaCabVO);
				}
			}

			Map<BigDecimal, Collection<PrePersistEntityState>> mapNotaItens = new HashMap<>();
			Collection<PrePersistEntityState> itensNota = null;

			// The cursor already sits on the first surplus row from the check above, so a do-while
			// is used to avoid skipping it. Each row becomes one item, grouped by the note that
			// mapProdutoNota gives for its CODPROD.
			do {
				DynamicVO itemVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itemVO.setProperty("CODPROD", rsSobraItens.getBigDecimal("CODPROD"));
				itemVO.setProperty("CODEMP", empVO.asBigDecimal("CODEMP"));
				itemVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(rsSobraItens.getString("CONTROLE")));
				itemVO.setProperty("QTDNEG", rsSobraItens.getBigDecimal("QTDEDIF"));

				BigDecimal nuNota = mapProdutoNota.get(rsSobraItens.getBigDecimal("CODPROD"));
				if (mapNotaItens.containsKey(nuNota)) {
					itensNota = mapNotaItens.get(nuNota);
					itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
					mapNotaItens.put(nuNota, itensNota);
				} else {
					itensNota = new ArrayList<>();
					itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
					mapNotaItens.put(nuNota, itensNota);
				}
			} while (rsSobraItens.next());

			CACHelper cacHelper = new CACHelper();
			for (Map.Entry<BigDecimal, Collection<PrePersistEntityState>> entry : mapNotaItens.entrySet()) {
				DynamicVO novaCabVO = mapCabecalhoNota.get(entry.getKey());
				Collection<PrePersistEntityState> itens = entry.getValue();
				// The header is included before its items. The items are then attached using the
				// NUNOTA read back from novaCabVO, which becomes zero if it is absent.
				BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(),
						PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
				cacHelper.incluirAlterarItem(novaCabVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(),
						itens, true);

				// Confirmation, totals and taxes run only when the operation has NAOINCCONF equal
				// to "N". Otherwise the notes stay unconfirmed.
				if ("N".equals(topEntradaMercadoriaVO.asString("NAOINCCONF"))) {
					cacHelper.confirmarNota(novaCabVO.asBigDecimalOrZero("NUNOTA"), barramento, false);

					ImpostosHelpper impostosHelper = new ImpostosHelpper();
					impostosHelper.totalizarNota(novaCabVO.asBigDecimalOrZero("NUNOTA"));
					impostosHelper.salvarNota();
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsSobraItens);
		}
	}

	private boolean existemItensAReceber(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlExisteItensRecebimento = new NativeSql(jdbc);
		sqlExisteItensRecebimento.loadSql(LoaderSql.class,"RecebimentoHelper_queItensAReceber.sql");
		sqlExisteItensRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		ResultSet rsItensRecebimento = null;

		try {
			rsItensRecebimento = sqlExisteItensRecebimento.executeQuery();

			// Rows are skipped until one has QTDE greater than zero. An empty result, or rows that
			// are all zero or negative, gives false.
			do {
				if (!rsItensRecebimento.next()) {
					return false;
				}
			} while (!(rsItensRecebimento.getDouble("QTDE") > 0.0D));

			return true;
		} finally {
			JdbcUtils.closeResultSet(rsItensRecebimento);
		}
	}

	public String devolverTudo(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlRecebimento = getSqlRecebimento(nuRecebimento);
		StringBuffer bufMensagens = new StringBuffer();
		ResultSet rsetRecebimento = null;

		try {
			rsetRecebimento = sqlRecebimento.executeQuery();

			if (!rsetRecebimento.next()) {
				throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoEncontrado", RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}

			// Partial-conference receipts are rejected before any quantity is zeroed or any note
			// is touched.
			if ("S".equals(rsetRecebimento.getString("USACONFPARCIAL"))) {
				throw new Exception(
						I18nServerSideBundle.getString("alertNaoDevolveMercadoriaComTopUtilizaConferenciaParcial", RecebimentoHelper.class));
			}

			JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
			Collection<Map<String, Object>> notasRecebimento = buscaNotasRecebimento(nuRecebimento);

			NativeSql updQTDConferida = new NativeSql(jdbc);
			updQTDConferida.setReuseStatements(true);
			updQTDConferida.appendSql(" UPDATE TGFITE SET QTDCONFERIDA = 0 WHERE NUNOTA = :NUNOTA ");

			NativeSql updQTDWMS = new NativeSql(jdbc);
			updQTDWMS.setReuseStatements(true);
			updQTDWMS.appendSql("UPDATE TGWITER SET QTDWMS = 0 WHERE NUNOTA = :NUNOTA");

			// This session flag is set before any confirmation in the loop and is not cleared in
			// this method.
			JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.TRUE);

			for (Map<String, Object> notaRecebimento : notasRecebimento) {
				BigDecimal nuNota = (BigDecimal) notaRecebimento.get("NUNOTA");
				// Conferred and WMS quantities are reset to zero before the note is confirmed and
				// its devolution is generated. Both statements are reused for every note.
				updQTDConferida.setNamedParameter("NUNOTA", nuNota);
				updQTDConferida.executeUpdate();

				updQTDWMS.setNamedParameter("NUNOTA", nuNota);
				updQTDWMS.executeUpdate();

				// Notes with status L are not confirmed again, but they still get a devolution.
				if (!"L".equals(notaRecebimento.get("STATUSNOTA"))) {
					BarramentoRegra regras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml",
							AuthenticationInfo.getCurrent());

					ConfirmacaoNotaHelper.confirmarNota(nuNota, regras);
				}

				Map<String, Object> mapDevolucoesMensagens = gerarNotaDevolucao(nuNota);
				Collection<BigDecimal> devolucoesGeradas = (Collection<BigDecimal>) mapDevolucoesMensagens.get("NOTASDEV");

				bufMensagens.append((StringBuffer) mapDevolucoesMensagens.get("MENSAGENS"));

				for (BigDecimal nuNotaDevolucao : devolucoesGeradas) {
					// The dock address comes from the single receipt row read above. It is the
					// same for every note.
					registraEstoqueNotaProduto(rsetRecebimento.getBigDecimal("CODENDDOCA"), nuNota, nuNotaDevolucao, nuRecebimento);
				}

				// This runs once per note, so the receipt is marked CONCLUIDO and the dock
				// released repeatedly when there are several notes.
				FluidUpdateVO recebimentoVO = recebimentoWrapper.prepareToUpdateByPK(new Object[] { nuRecebimento });

				BigDecimal situacao = BigDecimalUtil.valueOf(SituacaoRecebimentoEnum.CONCLUIDO.getValue());
				recebimentoVO.set("SITUACAO", situacao);
				recebimentoVO.set("OBSERVACAO", MSG_DEVOLUCAO_TOTAL);

				recebimentoVO.update();

				liberarDoca(rsetRecebimento.getBigDecimal("CODDOCA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetRecebimento);
		}

		return bufMensagens.toString();
	}

	private void validaCancelamentoRecebimento(BigDecimal nuRecebimento) throws Exception {
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(new Object[] { nuRecebimento });

		int situacaoRecebimento = recebimentoVO.asInt("SITUACAO");

		// The text is compared after trimming, and a null value counts as empty. A receipt
		// carrying this exact observation cannot be cancelled.
		if ("Recebimento gerado por Cancelamento/Exclus\u00e3o de Nota de Devolu\u00e7\u00e3o de Compra"
				.equals(StringUtils.getNullAsEmpty(recebimentoVO.asString("OBSERVACAO")).trim())) {
			throw new Exception(I18nServerSideBundle.getString("alertRecebimentoGeradoPorCancelamentoExcluisaoNotaDevolucaCompraWMS", RecebimentoHelper.class, new Object[] { nuRecebimento }));
		}

		boolean existeTarefaIniciada = existeTarefaIniciada(nuRecebimento);

		// Despite its name, this flag is true only when the situation is none of the four storage
		// or completion states and the receipt uses partial conference. In that case a started
		// task blocks cancellation.
		boolean recebimentoArmazenado = situacaoRecebimento != SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue()
				&& situacaoRecebimento != SituacaoRecebimentoEnum.ARMAZENADO.getValue()
				&& situacaoRecebimento != SituacaoRecebimentoEnum.ARMAZENADO_PARCIAL.getValue()
				&& situacaoRecebimento != SituacaoRecebimentoEnum.CONCLUIDO.getValue()
				&& recebimentoVO.asBoolean("USACONFPARCIAL");

		if (recebimentoArmazenado && existeTarefaIniciada) {
			throw new Exception(I18nServerSideBundle.getString("alertTarefaArmazenagemInciada", RecebimentoHelper.class, new Object[] { nuRecebimento }));
		}

		// Stored, partially stored and completed receipts can never be cancelled, whatever their
		// tasks.
		if (situacaoRecebimento == SituacaoRecebimentoEnum.ARMAZENADO.getValue()
				|| situacaoRecebimento == SituacaoRecebimentoEnum.ARMAZENADO_PARCIAL.getValue()
				|| situacaoRecebimento == SituacaoRecebimentoEnum.CONCLUIDO.getValue()) {
			throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoPodeSerCancelado", RecebimentoHelper.class, new Object[] { nuRecebimento }));
		}

		// A receipt sent to storage can be cancelled only if no task has started and no stock
		// transfer task exists.
		if (situacaoRecebimento == SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue()) {
			if (existeTarefaIniciada) {
				throw new Exception(I18nServerSideBundle.getString("alertTarefaArmazenagemInciada", RecebimentoHelper.class));
			}

			if (existeTarefaDeTransferencia(recebimentoVO.asBigDecimal("NURECEBIMENTO"))) {
				throw new Exception(I18nServerSideBundle.getString("alertExistemTarefasTransferenciaEstoqueDoca",
						RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}
		}
		
		// This blocks cancellation when any other receipt sharing a note with this one carries the
		// same generated observation text.
		NativeSql sqlBuscaCancelamento = new NativeSql(jdbc);
		sqlBuscaCancelamento.appendSql(" SELECT NURECEBIMENTO ");
		sqlBuscaCancelamento.appendSql(" \tFROM TGWREC ");
		sqlBuscaCancelamento.appendSql(" WHERE NURECEBIMENTO IN (SELECT NURECEBIMENTO ");
		sqlBuscaCancelamento.appendSql("                          \tFROM TGWRXN ");
		sqlBuscaCancelamento.appendSql("                        \tWHERE NUNOTA IN (SELECT DISTINCT NUNOTA FROM TGWRXN WHERE NURECEBIMENTO = :NURECEBIMENTO) ");
		sqlBuscaCancelamento.appendSql(" \t\t\t\t\t\t   \tAND NURECEBIMENTO <> :NURECEBIMENTO) ");
		sqlBuscaCancelamento.appendSql("   AND OBSERVACAO = 'Recebimento gerado por Cancelamento/Exclus\u00e3o de Nota de Devolu\u00e7\u00e3o de Compra' ");
		sqlBuscaCancelamento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		ResultSet rsBuscaCancelamento = null;
		try {
			rsBuscaCancelamento = sqlBuscaCancelamento.executeQuery();
			if (rsBuscaCancelamento.next()) {
				throw new Exception(I18nServerSideBundle.getString("alertExisteRecebimentoGeradoPorCancelamentoNaoPodeCancelarRecebimento", RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}
		} finally {
			JdbcUtils.closeResultSet(rsBuscaCancelamento);
		}
	}

}
