package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.exceptions.ExplosaoLoteException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lot explosion for WMS receipts. Lotless note items are split into items per conferred lot, and
 * their origin links are rebuilt to match.
 */
public class RecebimentoHelper {
	
	/**
	 * Deferred generation of shortage adjustments, set only when the explosion runs for a single
	 * product.
	 */
	public interface CallbackExplosaoLote {
		public void processarAjustesFalta() throws Exception;
	}
	
	private static CallbackExplosaoLote callbackExplosaoLote;
	private static final Map<Long, List<InfoItemAjuste>> finalMapListLotesAjusteFalta = new HashMap<>();
	
	/**
	 * One adjustment item. seqOrigem is the note sequence of an altered item, or 0 for a new one.
	 */
	public static class InfoItemAjuste {
		private long codProd;
		private long seqOrigem;
		private br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP;
		
		public InfoItemAjuste(long codProd, long seqOrigem, br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP) {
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

		public br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP getItemERP() {
			return itemERP;
		}
	}
	
	/**
	 * Returns true only if an existing note item was changed. codProdExplosaoLote narrows the run
	 * to one product and defers the shortage adjustments. When it is null, codUsu filters the
	 * conferred rows instead.
	 */
	public static boolean processaExplosaoLoteRecebimento(BigDecimal nuConferencia, BigDecimal nuRecebimento, BigDecimal codUsu, BigDecimal codProdExplosaoLote, JdbcWrapper jdbc, final EntityFacade dwfEntityFacade) throws Exception {
		boolean efetuouExplosaoLote = false;
		
		BigDecimal nuNotaInfo = BigDecimal.ZERO;
		
		// Without a receipt, nothing is read or changed.
		if (nuRecebimento == null) {
			return false;
	
		}

		// Set for the whole run and removed in the finally block. The early return above comes
		// before it, so nothing is left set on that path.
		br.com.meldaria.jape.util.JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

		String loteDivergencia = "AJUSTE";
		NativeSql queBuscaConferencias = null;
		ResultSet rsItemConf = null;
		NativeSql queBuscaItensNotaRec = null;
		ResultSet rsItensNotaRec = null;

		try {
			Map<Long, br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS> mapItensConferencia = new HashMap<>();

			queBuscaConferencias = new NativeSql(jdbc);
			queBuscaConferencias.setReuseStatements(true);
			queBuscaConferencias.appendSql(" SELECT COI.CODPROD, ");
			queBuscaConferencias.appendSql("        COI.CONTROLE, ");
			queBuscaConferencias.appendSql("        COI.QTDECONF, ");
			// The window sum repeats the product's total conferred quantity on every row. Only the
			// first row of each product is read for it.
			queBuscaConferencias.appendSql("        SUM(COI.QTDECONF) OVER(PARTITION BY COI.CODPROD) AS QTDTOTALCONF ");
			queBuscaConferencias.appendSql("   FROM TGWCOI COI ");
			queBuscaConferencias.appendSql("  WHERE COI.RECONTAGEM = 'N' ");
			queBuscaConferencias.appendSql("    AND COI.CONTROLE IS NOT NULL ");
			queBuscaConferencias.appendSql("    AND COI.CONTROLE <> ' ' ");
			queBuscaConferencias.appendSql("    AND COI.NUCONFERENCIA = :NUCONFERENCIA ");
			// With a product, rows of that product from any user are taken. Otherwise only rows
			// conferred by codUsu are taken.
			if (codProdExplosaoLote != null) {
				queBuscaConferencias.appendSql("    AND COI.CODPROD = :CODPROD ");
				queBuscaConferencias.setNamedParameter("CODPROD", codProdExplosaoLote);
			} else {
				queBuscaConferencias.appendSql("    AND COI.CODUSU = :CODUSU ");
				queBuscaConferencias.setNamedParameter("CODUSU", codUsu);
			}
			// Lots already present on a note item of a receipt tied to this conference are
			// skipped, so a rerun does not distribute the same lot again.
			queBuscaConferencias.appendSql("    AND NOT EXISTS (SELECT 1 ");
			queBuscaConferencias.appendSql("                      FROM TGFITE ITE ");
			queBuscaConferencias.appendSql("                     INNER JOIN TGWITER TER ON (TER.NUNOTA = ITE.NUNOTA AND TER.SEQNOTA = ITE.SEQUENCIA) ");
			queBuscaConferencias.appendSql("                     INNER JOIN TGWREC REC ON (REC.NURECEBIMENTO = TER.NURECEBIMENTO) ");
			queBuscaConferencias.appendSql("                          WHERE REC.NUCONFERENCIA = COI.NUCONFERENCIA ");
			queBuscaConferencias.appendSql("                            AND ITE.CONTROLE = COI.CONTROLE ");
			queBuscaConferencias.appendSql("                            AND ITE.CODPROD = COI.CODPROD) ");
			queBuscaConferencias.setNamedParameter("NUCONFERENCIA", nuConferencia);

			rsItemConf = queBuscaConferencias.executeQuery();

			while (rsItemConf.next()) {
				br.com.meldaria.modelcore.comercial.DistribuidorLotes.LoteWMS loteWMS = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.LoteWMS(rsItemConf.getString("CONTROLE"), rsItemConf.getDouble("QTDECONF"));

				if (mapItensConferencia.containsKey(rsItemConf.getLong("CODPROD"))) {
					mapItensConferencia.get(rsItemConf.getLong("CODPROD")).addLote(loteWMS);
				} else {
					br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS itemWMS = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS(rsItemConf.getLong("CODPROD"), rsItemConf.getDouble("QTDTOTALCONF"));
					itemWMS.addLote(loteWMS);

					mapItensConferencia.put(itemWMS.getCodProd(), itemWMS);
				}
			}

			Map<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> mapItensAlterar = new HashMap<>();
			Map<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> mapItensIncluir = new HashMap<>();
			Map<Long, List<InfoItemAjuste>> mapListLotesAjusteFalta = new HashMap<>();
			Map<Long, List<InfoItemAjuste>> mapListLotesAjusteSobra = new HashMap<>();

			for (Map.Entry<Long, br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS> entry : mapItensConferencia.entrySet()) {
				Long codProd = entry.getKey();
				br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS itemWMS = entry.getValue();

				// Built once and rerun with new parameters for each product.
				if (queBuscaItensNotaRec == null) {
					queBuscaItensNotaRec = new NativeSql(jdbc);
					queBuscaItensNotaRec.setReuseStatements(true);
					queBuscaItensNotaRec.appendSql(" SELECT TER.NUNOTA, ");
					queBuscaItensNotaRec.appendSql("        TER.SEQNOTA, ");
					queBuscaItensNotaRec.appendSql("        TER.SEQUENCIA, ");
					queBuscaItensNotaRec.appendSql("        ITE.QTDNEG, ");
					queBuscaItensNotaRec.appendSql("        ITE.VLRUNIT, ");
					queBuscaItensNotaRec.appendSql("        ITE.PERCDESC, ");
					queBuscaItensNotaRec.appendSql("        ITE.CODLOCALORIG, ");
					queBuscaItensNotaRec.appendSql("        ITE.CODVOL, ");
					queBuscaItensNotaRec.appendSql("        PRO.DECVLR, ");
					queBuscaItensNotaRec.appendSql("        PRO.DESCRPROD ");
					queBuscaItensNotaRec.appendSql("   FROM TGWITER TER  ");
					queBuscaItensNotaRec.appendSql("   INNER JOIN TGFITE ITE ON (ITE.NUNOTA = TER.NUNOTA AND ITE.SEQUENCIA = TER.SEQNOTA) ");
					queBuscaItensNotaRec.appendSql("   INNER JOIN TGFPRO PRO ON (ITE.CODPROD = PRO.CODPROD) ");
					queBuscaItensNotaRec.appendSql("  WHERE ITE.CODPROD = :CODPROD ");
					queBuscaItensNotaRec.appendSql("    AND TER.NURECEBIMENTO = :NURECEBIMENTO ");
					// Candidates are only items still without a lot, for products lot-controlled
					// both in WMS and in stock.
					queBuscaItensNotaRec.appendSql("    AND nullValue(ITE.CONTROLE, ' ') = ' ' ");
					queBuscaItensNotaRec.appendSql("    AND PRO.TIPCONTESTWMS = 'S' ");
					queBuscaItensNotaRec.appendSql("    AND PRO.TIPCONTEST = 'L' ");
					queBuscaItensNotaRec.appendSql("  GROUP BY TER.NUNOTA, TER.SEQNOTA, TER.SEQUENCIA, ITE.QTDNEG, ITE.VLRUNIT, ITE.PERCDESC, ITE.CODLOCALORIG, ITE.CODVOL, PRO.DECVLR, PRO.DESCRPROD ");
					// Ordering by NUNOTA keeps the rows of one note together. The loop below
					// starts a new CabERP whenever the note number changes, so without this order
					// one note could yield several CabERP entries.
					queBuscaItensNotaRec.appendSql("  ORDER BY TER.NUNOTA, TER.SEQNOTA ASC ");
				}

				queBuscaItensNotaRec.setNamedParameter("CODPROD", codProd);
				queBuscaItensNotaRec.setNamedParameter("NURECEBIMENTO", nuRecebimento);

				rsItensNotaRec = queBuscaItensNotaRec.executeQuery();
				// A product with no lotless item in this receipt gets no distribution and no
				// surplus entries.
				if (rsItensNotaRec.next()) {
					List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS> itensWMS = new ArrayList<>();
					itensWMS.add(itemWMS);

					List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP> listCabERP = new ArrayList<>();
					br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP cab = null;

					do {
						if (cab == null || cab.getNunota() != rsItensNotaRec.getLong("NUNOTA")) {
							nuNotaInfo = rsItensNotaRec.getBigDecimal("NUNOTA");
							cab = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP(rsItensNotaRec.getLong("NUNOTA"), -1);
							listCabERP.add(cab);
						}

						br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP(rsItensNotaRec.getLong("SEQNOTA"), codProd,rsItensNotaRec.getString("DESCRPROD"));
						itemERP.setQtdNeg(rsItensNotaRec.getDouble("QTDNEG"));
						itemERP.setPercDesc(rsItensNotaRec.getDouble("PERCDESC"));
						itemERP.setCodLocal(rsItensNotaRec.getLong("CODLOCALORIG"));
						// The unit value is rounded to the product's DECVLR decimals; for example,
						// DECVLR 2 keeps two places.
						itemERP.setVlrUnit(BigDecimalUtil.getRoundedDouble(rsItensNotaRec.getDouble("VLRUNIT"), rsItensNotaRec.getInt("DECVLR")));

						cab.addItem(itemERP);
					} while (rsItensNotaRec.next());

					for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP cabERP : listCabERP) {
						nuNotaInfo = BigDecimal.valueOf(cabERP.getNunota());
						
						br.com.meldaria.modelcore.comercial.DistribuidorLotes ds = new br.com.meldaria.modelcore.comercial.DistribuidorLotes();
						ds.setLoteDivergencia(loteDivergencia);
						ds.setAceitaSobraEntradas(true);
						ds.setAceitaFaltaEntradas(true);
						ds.removeLoteSemSaldo(itensWMS);

						// The same itensWMS list goes to every note of this product. Whatever
						// processaEntrada leaves on its lots carries into the next note and into
						// the surplus pass below.
						ds.processaEntrada(cabERP, itensWMS);

						if (mapItensAlterar.containsKey(cabERP.getNunota())) {
							mapItensAlterar.get(cabERP.getNunota()).addAll(cabERP.todosItens(br.com.meldaria.modelcore.comercial.DistribuidorLotes.FILTER_IS_DONE));
						} else {

							mapItensAlterar.put(cabERP.getNunota(), cabERP.todosItens(br.com.meldaria.modelcore.comercial.DistribuidorLotes.FILTER_IS_DONE));
						}

						if (mapItensIncluir.containsKey(cabERP.getNunota())) {
							mapItensIncluir.get(cabERP.getNunota()).addAll(cabERP.todosItens(br.com.meldaria.modelcore.comercial.DistribuidorLotes.FILTER_IS_NEW));
						} else {
							mapItensIncluir.put(cabERP.getNunota(), cabERP.todosItens(br.com.meldaria.modelcore.comercial.DistribuidorLotes.FILTER_IS_NEW));
						}

					}

					for (Map.Entry<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> entryItensAlterar : mapItensAlterar.entrySet()) {
						Long nuNota = entryItensAlterar.getKey();

						for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP : entryItensAlterar.getValue()) {
							// Items filled with the divergence lot become shortage adjustments;
							// altered items keep their note sequence.
							if (loteDivergencia.equals(itemERP.getControle())) {
								InfoItemAjuste infoItemAjuste = new InfoItemAjuste(codProd, itemERP.getSequencia(), itemERP);
								if (mapListLotesAjusteFalta.containsKey(nuNota)) {
									mapListLotesAjusteFalta.get(nuNota).add(infoItemAjuste);
								} else {
									List<InfoItemAjuste> itensInfoAjuste = new ArrayList<>();
									itensInfoAjuste.add(infoItemAjuste);
									mapListLotesAjusteFalta.put(nuNota, itensInfoAjuste);
								}
							}
						}
					}

					for (Map.Entry<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> entryItensIncluir : mapItensIncluir.entrySet()) {
						Long nuNota = entryItensIncluir.getKey();

						for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP : entryItensIncluir.getValue()) {
							if (loteDivergencia.equals(itemERP.getControle())) {
								// Included items have no sequence yet, so 0 is stored as their
								// origin.
								InfoItemAjuste infoItemAjuste = new InfoItemAjuste(codProd, 0, itemERP);
								if (mapListLotesAjusteFalta.containsKey(nuNota)) {
									mapListLotesAjusteFalta.get(nuNota).add(infoItemAjuste);
								} else {
									List<InfoItemAjuste> itensInfoAjuste = new ArrayList<>();
									itensInfoAjuste.add(infoItemAjuste);
									mapListLotesAjusteFalta.put(nuNota, itensInfoAjuste);
								}
							}
						}
					}

					// Lots with remaining balance become surplus adjustment items
					for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.LoteWMS lote : itemWMS.getLotes()) {
						// Only lots with a positive balance after distribution become surplus
						// items, with sequence 0 and no description.
						if (lote.getSaldo() > 0) {
							br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP(0, codProd, "");
							itemERP.setQtdNeg(lote.getSaldo());
							itemERP.setControle(lote.getNumLote());

							InfoItemAjuste infoItemAjuste = new InfoItemAjuste(codProd, itemERP.getSequencia(), itemERP);

							// cab is the last note read for this product, which under the ORDER BY
							// is the highest NUNOTA. Every surplus lot of the product is filed
							// under it.
							if (mapListLotesAjusteSobra.containsKey(cab.getNunota())) {
								mapListLotesAjusteSobra.get(cab.getNunota()).add(infoItemAjuste);
							} else {
								List<InfoItemAjuste> itensInfoAjuste = new ArrayList<>();
								itensInfoAjuste.add(infoItemAjuste);
								mapListLotesAjusteSobra.put(cab.getNunota(), itensInfoAjuste);
							}
						}
					}
				}
			}

			ResultSet rsBuscaTGFVAR = null;
			NativeSql queBuscaTGFVAR = null;
			Map<BigDecimal, List<Map<String, Object>>> mapNotaSequenciaTGFVAR = new HashMap<>();
			
			CentralItemNota cin;

			cin = new CentralItemNota();
			CACHelper cacHelper;

			cacHelper = new CACHelper();

			try {
				queBuscaTGFVAR = new NativeSql(jdbc);
				queBuscaTGFVAR.appendSql(" SELECT VAR.QTDATENDIDA, ");
				queBuscaTGFVAR.appendSql("        VAR.NUNOTAORIG, ");
				queBuscaTGFVAR.appendSql("        VAR.SEQUENCIAORIG, ");
				queBuscaTGFVAR.appendSql("        VAR.STATUSNOTA ");
				queBuscaTGFVAR.appendSql("   FROM TGFVAR VAR ");
				queBuscaTGFVAR.appendSql("  WHERE VAR.NUNOTA = :NUNOTA ");
				queBuscaTGFVAR.appendSql("    AND VAR.SEQUENCIA = :SEQUENCIA ");

				queBuscaTGFVAR.setReuseStatements(true);

				for (Map.Entry<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> entryItensAlterar : mapItensAlterar.entrySet()) {
					BigDecimal nuNota = BigDecimal.valueOf(entryItensAlterar.getKey());
					nuNotaInfo = nuNota;
					
					ArrayList<DynamicVO> itensNotaAlterados = new ArrayList<DynamicVO>();

					for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP : entryItensAlterar.getValue()) {
						DynamicVO itemNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, BigDecimal.valueOf(itemERP.getSequencia()) });
						itemNotaVO.setProperty("QTDNEG", BigDecimal.valueOf(itemERP.getQtdNeg()));
						itemNotaVO.setProperty("CONTROLE", itemERP.getControle());
						itemNotaVO.setProperty("VLRTOT", BigDecimal.valueOf(itemERP.getVlrTotal()));

						queBuscaTGFVAR.setNamedParameter("NUNOTA", nuNota);
						queBuscaTGFVAR.setNamedParameter("SEQUENCIA", itemERP.getSequencia());

						rsBuscaTGFVAR = queBuscaTGFVAR.executeQuery();

						// Only the first link read for an item is flagged as principal. The flag
						// is checked when links are matched to newly included items.
						boolean marcaVarComoPrincipal = true;

						while (rsBuscaTGFVAR.next()) {
							Map<String, Object> mapTGFVAR = new HashMap<>();
							mapTGFVAR.put("NUNOTA", nuNota);
							mapTGFVAR.put("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
							mapTGFVAR.put("NUNOTAORIG", rsBuscaTGFVAR.getBigDecimal("NUNOTAORIG"));
							mapTGFVAR.put("SEQUENCIAORIG", rsBuscaTGFVAR.getBigDecimal("SEQUENCIAORIG"));
							mapTGFVAR.put("QTDATENDIDA", rsBuscaTGFVAR.getBigDecimal("QTDATENDIDA"));
							mapTGFVAR.put("QTDCONFERIDA", itemNotaVO.asBigDecimal("QTDNEG"));
							mapTGFVAR.put("STATUSNOTA", rsBuscaTGFVAR.getString("STATUSNOTA"));
							mapTGFVAR.put("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
							mapTGFVAR.put("VARPRINCIPAL", marcaVarComoPrincipal);																																			

							Object[] key = { nuNota, itemNotaVO.asBigDecimal("SEQUENCIA"), rsBuscaTGFVAR.getBigDecimal("NUNOTAORIG"), rsBuscaTGFVAR.getBigDecimal("SEQUENCIAORIG") };
							// Each link is deleted here and survives only in
							// mapNotaSequenciaTGFVAR until the passes below rewrite it. That map
							// must therefore carry every field those passes read.
							dwfEntityFacade.removeEntity("CompraVendavariosPedido", key);

							if (mapNotaSequenciaTGFVAR.containsKey(nuNota)) {
								mapNotaSequenciaTGFVAR.get(nuNota).add(mapTGFVAR);
							} else {
								List<Map<String, Object>> listVAR = new ArrayList<>();
								listVAR.add(mapTGFVAR);
								mapNotaSequenciaTGFVAR.put(nuNota, listVAR);
							}
							
							marcaVarComoPrincipal = false;
						}
						
						// Unit conversion runs first, so the recalculation sees the converted
						// item.
						UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemNotaVO);
						cin.recalcularValores("QTDNEG", itemNotaVO.asBigDecimalOrZero("QTDNEG").toString(), itemNotaVO, nuNota); 
						
						itensNotaAlterados.add(itemNotaVO);
					}

					if (!itensNotaAlterados.isEmpty()) { 
						cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensNotaAlterados);
						// The result reports only changes to existing items; inclusions alone
						// leave it false.
						efetuouExplosaoLote = true;
						
					}
				}
			} finally {
				NativeSql.releaseResources(queBuscaTGFVAR);
				JdbcUtils.closeResultSet(rsBuscaTGFVAR);
			}

			Map<BigDecimal, List<PrePersistEntityState>> mapItensExplodidos = new HashMap<>();

			// Included items are saved per note before the links are rebuilt. The link passes read
			// their SEQUENCIA and QTDNEG from getNewVO.
			for (Map.Entry<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> entryItensIncluir : mapItensIncluir.entrySet()) {
				BigDecimal nuNota = BigDecimal.valueOf(entryItensIncluir.getKey());
				nuNotaInfo = nuNota;

				List<PrePersistEntityState> itensNotaIncluir = new ArrayList<>();

				for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP : entryItensIncluir.getValue()) {
					DynamicVO itemNotaIncluirVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
					itemNotaIncluirVO.setProperty("CODPROD", BigDecimal.valueOf(itemERP.getCodProd()));
					itemNotaIncluirVO.setProperty("QTDNEG", BigDecimal.valueOf(itemERP.getQtdNeg()));
					itemNotaIncluirVO.setProperty("CONTROLE", itemERP.getControle());
					itemNotaIncluirVO.setProperty("VLRTOT", BigDecimal.valueOf(itemERP.getVlrTotal()));
					itemNotaIncluirVO.setProperty("VLRUNIT", BigDecimal.valueOf(itemERP.getVlrUnit()));
					itemNotaIncluirVO.setProperty("PERCDESC", BigDecimal.valueOf(itemERP.getPercDesc()));
					itemNotaIncluirVO.setProperty("CODLOCALORIG", BigDecimal.valueOf(itemERP.getCodLocal()));
					// Items carrying the divergence lot get a fixed note text; all others get an
					// empty one.
					itemNotaIncluirVO.setProperty("OBSERVACAO", (loteDivergencia.equals(itemERP.getControle())) ? "Item gerado apenas para ajuste da nota." : "");

					cin.recalcularValores("QTDNEG", itemNotaIncluirVO.asBigDecimalOrZero("QTDNEG").toString(), itemNotaIncluirVO, nuNota); 
					itensNotaIncluir.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemNotaIncluirVO, null, null));
				}

				if (!itensNotaIncluir.isEmpty()) {

					cacHelper.incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itensNotaIncluir, true); 
					mapItensExplodidos.put(nuNota, itensNotaIncluir);

					PrePersistEntityState pre = itensNotaIncluir.iterator().next();
					

					for (PrePersistEntityState prePersist : itensNotaIncluir) {
						DynamicVO newItemVO = prePersist.getNewVO();

						if (mapNotaSequenciaTGFVAR.containsKey(nuNota)) {
							for (Map<String, Object> mapTGFVAR : mapNotaSequenciaTGFVAR.get(nuNota)) {
								if (!(Boolean) mapTGFVAR.get("VARPRINCIPAL") && (((BigDecimal) mapTGFVAR.get("CODPROD")).longValue() == newItemVO.asLong("CODPROD")) && (((BigDecimal) mapTGFVAR.get("QTDCONFERIDA")).longValue() != newItemVO.asLong("SEQUENCIA"))) {
									mapTGFVAR.put("QTDCONFERIDA", newItemVO.asBigDecimal("QTDNEG"));
									mapTGFVAR.put("SEQUENCIA", newItemVO.asBigDecimal("SEQUENCIA"));
								}
							}
						}
					}
				}
			}


			

			// Rebuilds the removed origin links one note at a time. The balance and shortage maps
			// are created fresh for each note, so quantity freed on one note never covers another.
			// Example for one product: link A originally attended 10 and its item now holds 6, so
			// A is rewritten with 6 and 4 stays as balance on A's origin. Link B has 5 conferred
			// and 5 originally attended. It first takes the 4 from A's origin, leaving 1, then its
			// own origin is written with 1 and keeps a balance of 4.
			for (Map.Entry<BigDecimal, List<Map<String, Object>>> notaTGFVAREntry : mapNotaSequenciaTGFVAR.entrySet()) {
				BigDecimal nuNota = notaTGFVAREntry.getKey();
				nuNotaInfo = nuNota;

				class SaldoTGFVAR {
					BigDecimal saldo;
					BigDecimal nuNotaOrigem;
					BigDecimal sequenciaOrigem;

					SaldoTGFVAR(BigDecimal saldo, BigDecimal nuNotaOrigem, BigDecimal sequenciaOrigem) {
						this.saldo = saldo;
						this.nuNotaOrigem = nuNotaOrigem;
						this.sequenciaOrigem = sequenciaOrigem;
					}
				}

				Map<BigDecimal, List<SaldoTGFVAR>> mapProdutoSaldo = new HashMap<>();

				class FaltaTGFVAR {
					BigDecimal falta;
					BigDecimal sequencia;

					FaltaTGFVAR(BigDecimal falta, BigDecimal sequencia) {
						this.falta = falta;
						this.sequencia = sequencia;
					}
				}

				Map<BigDecimal, List<FaltaTGFVAR>> mapProdutoFalta = new HashMap<>();

				// Links are walked in stored order. Each one first consumes balance freed by
				// earlier links of the same product, then attends its own origin with what is
				// still conferred.
				for (Map<String, Object> mapTGFVAR : notaTGFVAREntry.getValue()) {
					BigDecimal qtdAtendida = BigDecimal.ZERO;
					BigDecimal sequencia = (BigDecimal) mapTGFVAR.get("SEQUENCIA");
					BigDecimal nuNotaOrig = (BigDecimal) mapTGFVAR.get("NUNOTAORIG");
					BigDecimal sequenciaOrig = (BigDecimal) mapTGFVAR.get("SEQUENCIAORIG");
					String statusNota = (String) mapTGFVAR.get("STATUSNOTA");
					BigDecimal codProd = (BigDecimal) mapTGFVAR.get("CODPROD");
					BigDecimal qtdAtendidaInical = BigDecimalUtil.getValueOrZero((BigDecimal) mapTGFVAR.get("QTDATENDIDA"));
					BigDecimal qtdConferida = BigDecimalUtil.getValueOrZero((BigDecimal) mapTGFVAR.get("QTDCONFERIDA"));

					if (mapProdutoSaldo.containsKey(codProd)) {

						for (SaldoTGFVAR saldoTGFVAR : mapProdutoSaldo.get(codProd)) {
							if (saldoTGFVAR.saldo.doubleValue() > 0) {
								// Takes the smaller of balance and remaining quantity. For
								// example, a balance of 3 against 5 conferred writes 3 and leaves
								// 2 to cover.
								BigDecimal diferencaSaldo = saldoTGFVAR.saldo.subtract(qtdConferida);
								BigDecimal qtdAtendidaNovaVar = ((diferencaSaldo.doubleValue() >= 0) ? qtdConferida : saldoTGFVAR.saldo);

								incluirAlterarTGFVAR(nuNota, sequencia, saldoTGFVAR.nuNotaOrigem, saldoTGFVAR.sequenciaOrigem, statusNota, qtdAtendidaNovaVar);

								qtdConferida = qtdConferida.subtract(qtdAtendidaNovaVar);

								if (diferencaSaldo.doubleValue() > 0) {
									saldoTGFVAR.saldo = diferencaSaldo;
								} else if (diferencaSaldo.doubleValue() <= 0) {
									saldoTGFVAR.saldo = BigDecimal.ZERO;
								}

								if (qtdConferida.doubleValue() <= 0) {
									break;
								}
							}
						}
					}

					// If the link originally attended more than is still conferred, the excess
					// becomes balance on its origin. Otherwise the gap is recorded as a shortage.
					// A difference of exactly zero is recorded as a shortage of 0.
					BigDecimal diferenca = qtdAtendidaInical.subtract(qtdConferida);
					if (diferenca.doubleValue() <= 0) {
						qtdAtendida = qtdAtendidaInical;
					} else {
						qtdAtendida = qtdConferida;
					}

					incluirAlterarTGFVAR(nuNota, sequencia, nuNotaOrig, sequenciaOrig, statusNota, qtdAtendida);

					if (diferenca.doubleValue() > 0) {
						SaldoTGFVAR saldoVAR = new SaldoTGFVAR(diferenca, nuNotaOrig, sequenciaOrig);

						if (mapProdutoSaldo.containsKey(codProd)) {
							mapProdutoSaldo.get(codProd).add(saldoVAR);
						} else {
							List<SaldoTGFVAR> listSaldo = new ArrayList<>();
							listSaldo.add(saldoVAR);
							mapProdutoSaldo.put(codProd, listSaldo);
						}
					} else {
						FaltaTGFVAR faltaVAR = new FaltaTGFVAR(diferenca.abs(), sequencia);

						if (mapProdutoFalta.containsKey(codProd)) {
							mapProdutoFalta.get(codProd).add(faltaVAR);
						} else {
							List<FaltaTGFVAR> listFalta = new ArrayList<>();
							listFalta.add(faltaVAR);
							mapProdutoFalta.put(codProd, listFalta);
						}
					}

				}

				// Shortages are filled only after every link of the note has been seen, from
				// balance still left, and always with status P.
				if (!mapProdutoFalta.isEmpty()) {

					for (Map.Entry<BigDecimal, List<FaltaTGFVAR>> entry : mapProdutoFalta.entrySet()) {
						BigDecimal codProd = entry.getKey();
						for (FaltaTGFVAR faltaTGFVAR : entry.getValue()) {
							BigDecimal qtdFalta = faltaTGFVAR.falta;
							BigDecimal sequencia = faltaTGFVAR.sequencia;

							if (mapProdutoSaldo.containsKey(codProd)) {

								for (SaldoTGFVAR saldoTGFVAR : mapProdutoSaldo.get(codProd)) {
									if (saldoTGFVAR.saldo.doubleValue() > 0) {
										BigDecimal diferencaSaldo = saldoTGFVAR.saldo.subtract(qtdFalta);
										BigDecimal qtdAtendidaNovaVar = ((diferencaSaldo.doubleValue() >= 0) ? qtdFalta : saldoTGFVAR.saldo);

										incluirAlterarTGFVAR(nuNota, sequencia, saldoTGFVAR.nuNotaOrigem, saldoTGFVAR.sequenciaOrigem, "P", qtdAtendidaNovaVar);

										if (diferencaSaldo.doubleValue() > 0) {
											saldoTGFVAR.saldo = diferencaSaldo;
										} else if (diferencaSaldo.doubleValue() <= 0) {
											saldoTGFVAR.saldo = BigDecimal.ZERO;
										}

										qtdFalta = qtdFalta.subtract(qtdAtendidaNovaVar);

										if (qtdFalta.doubleValue() <= 0) {
											break;
										}
									}
								}
							}
						}
					}
				}

				// Balance left after the shortages goes to the items included by the explosion, in
				// list order, each taking up to its QTDNEG.
				if (mapItensExplodidos.containsKey(nuNota)) {

					for (PrePersistEntityState persistentEntity : mapItensExplodidos.get(nuNota)) {
						DynamicVO itemVO = persistentEntity.getNewVO();
						BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
						BigDecimal qtdNeg = itemVO.asBigDecimal("QTDNEG");
						BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");

						if (mapProdutoSaldo.containsKey(codProd)) {

							for (SaldoTGFVAR saldoTGFVAR : mapProdutoSaldo.get(codProd)) {
								if (saldoTGFVAR.saldo.doubleValue() > 0) {
									BigDecimal diferencaSaldo = saldoTGFVAR.saldo.subtract(qtdNeg);
									BigDecimal qtdAtendidaNovaVar = ((diferencaSaldo.doubleValue() >= 0) ? qtdNeg : saldoTGFVAR.saldo);

									incluirAlterarTGFVAR(nuNota, sequencia, saldoTGFVAR.nuNotaOrigem, saldoTGFVAR.sequenciaOrigem, "P", qtdAtendidaNovaVar);

									if (diferencaSaldo.doubleValue() > 0) {
										saldoTGFVAR.saldo = diferencaSaldo;
									} else if (diferencaSaldo.doubleValue() <= 0) {
										saldoTGFVAR.saldo = BigDecimal.ZERO;
									}

									qtdNeg = qtdNeg.subtract(qtdAtendidaNovaVar);

									if (qtdNeg.doubleValue() <= 0) {
										break;
									}
								}
							}
						}
					}
				}
			}

			ajustarQtdItemRecebimentoWms(nuRecebimento, dwfEntityFacade, jdbc);

			// With a single product, shortage adjustments are not generated here. They are merged
			// into the static map, and a static callback is left for processarAjustesFalta to run
			// later. That map is shared by all calls, and putAll replaces the list of a note
			// already present. Without a product, they are generated right away.
			if (codProdExplosaoLote != null) {
				finalMapListLotesAjusteFalta.putAll(mapListLotesAjusteFalta);
				
				callbackExplosaoLote = new CallbackExplosaoLote() {
					@Override
					public void processarAjustesFalta() throws Exception {
						gerarNotaAjusteExplosaoLoteNovo(finalMapListLotesAjusteFalta, true, dwfEntityFacade);
					}
				};

			} else {
				gerarNotaAjusteExplosaoLoteNovo(mapListLotesAjusteFalta, true, dwfEntityFacade);
			}

			// Surplus adjustments are always generated within this call, whatever
			// codProdExplosaoLote is.
			gerarNotaAjusteExplosaoLoteNovo(mapListLotesAjusteSobra, false, dwfEntityFacade);

			
			return efetuouExplosaoLote;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExplosaoLoteException("Problemas na explos\u00e3o de lote: " + e.getMessage(), nuNotaInfo);

		} finally {
			NativeSql.releaseResources(queBuscaConferencias);
			JdbcUtils.closeResultSet(rsItemConf);

			NativeSql.releaseResources(queBuscaItensNotaRec);
			JdbcUtils.closeResultSet(rsItensNotaRec);

			br.com.meldaria.jape.util.JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}
	}
	
	
}
