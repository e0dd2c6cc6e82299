package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.queue.GeradorTarefaArmazenagemQueue;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Receiving-conference operations: accumulating scanned quantities per UMA and closing a UMA into
 * conference items, dock stock and the storage task queue.
 */
public class RecebimentoHelper {
	
	private EntityFacade dwfEntityFacade;
	
	/**
	 * Records one scan on the RegistroConferencia row keyed by UMA, product, barcode, CONTROLE and
	 * NURECEBIMENTO. A recount replaces the stored quantities; otherwise they are added to them.
	 */
	public void insereRegistroConferencia(Map<String, Object> infoConferencia, boolean isRecontagem)
			throws Exception {
		BigDecimal codUsu = (BigDecimal) infoConferencia.get("CODUSU");
		BigDecimal nuConferencia = (BigDecimal) infoConferencia.get("NUCONFERENCIA");
		BigDecimal nuRecebimento = (BigDecimal) infoConferencia.get("NURECEBIMENTO");
		BigDecimal qtdConferida = (BigDecimal) infoConferencia.get("QTDCONFERIDA");
		BigDecimal qtdAvariada = (BigDecimal) infoConferencia.get("QTDAVARIADA");
		// String.valueOf turns a missing entry into the text "null", which then becomes part of
		// the record key.
		String codBarras = String.valueOf(infoConferencia.get("CODBARRAS"));
		String controle = String.valueOf(infoConferencia.get("CONTROLE"));
		String uma = String.valueOf(infoConferencia.get("UMA"));

		WmsHelper.CodProdCodVolPair produto = WmsHelper.buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);

		if ((produto == null) || (produto.getCodProd() == null)) {
			throw new IllegalStateException("Não há produto cadastrado para este código de barras '" + codBarras + "'");
		}

		ProdutoVO prodVO = (ProdutoVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				produto.getCodProd(), ProdutoVO.class);

		// The scanned quantity is in the barcode's volume. Stored totals are always in the
		// product's standard volume (VOLPAD), so both quantities are converted first.
		BigDecimal qtdConferidaUNPad = WmsHelper.converteQuantidadePorUnidadeVolume(prodVO, qtdConferida,
				produto.getCodVol(), prodVO.getCODVOL());
		BigDecimal qtdAvariadaUNPad = WmsHelper.converteQuantidadePorUnidadeVolume(prodVO, qtdAvariada,
				produto.getCodVol(), prodVO.getCODVOL());

		DynamicVO registroConfVO = null;

		// The caller may omit the receipt number; it is then read from the blind conference.
		if (nuRecebimento == null) {
			DynamicVO confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
					nuConferencia);
			nuRecebimento = confVO.asBigDecimal("NURECEBIMENTO");
		}

		Object[] paramKey = { uma, produto.getCodProd(), codBarras, controle, nuRecebimento };

		// Any exception from the lookup or the update, not only a missing row, leads to creating a
		// new record with the converted quantities.
		try {
			PersistentLocalEntity entityRegistroConferencia = this.dwfEntityFacade
					.findEntityByPrimaryKey("RegistroConferencia", paramKey);
			registroConfVO = (DynamicVO) entityRegistroConferencia.getValueObject();
			registroConfVO.setProperty("QTDRECEBIDAVOLPAD", isRecontagem ? qtdConferidaUNPad
					: registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD").add(qtdConferidaUNPad));
			registroConfVO.setProperty("QTDAVARIAVOLPAD", isRecontagem ? qtdAvariadaUNPad
					: registroConfVO.asBigDecimal("QTDAVARIAVOLPAD").add(qtdAvariadaUNPad));
			entityRegistroConferencia.setValueObject((EntityVO) registroConfVO);
		} catch (Exception ignored) {
			registroConfVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("RegistroConferencia");
			registroConfVO.setProperty("UMA", paramKey[0]);
			registroConfVO.setProperty("CODPROD", paramKey[1]);
			registroConfVO.setProperty("CODBARRA", paramKey[2]);
			registroConfVO.setProperty("CONTROLE", paramKey[3]);
			registroConfVO.setProperty("NURECEBIMENTO", paramKey[4]);
			registroConfVO.setProperty("QTDRECEBIDAVOLPAD", qtdConferidaUNPad);
			registroConfVO.setProperty("QTDAVARIAVOLPAD", qtdAvariadaUNPad);
			registroConfVO.setProperty("DHINI", TimeUtils.getNow());
			registroConfVO.setProperty("CODUSUCONF", codUsu);
			this.dwfEntityFacade.createEntity("RegistroConferencia", (EntityVO) registroConfVO);
		}
	}

	/**
	 * Closes every open record of this UMA, user and conference. Its totals go into
	 * ItemConferencia and into the stock at the receipt's dock address, the record is marked
	 * FECHADO = 'S', and a storage task is queued. When no open record matches, nothing at all
	 * changes.
	 */
	public void fecharRegistroVolume(BigDecimal nuConferencia, String uma, BigDecimal codUsu) throws Exception {
		StringBuffer whereRegistroConferencia = new StringBuffer();
		whereRegistroConferencia.append(" this.UMA = ? AND this.DHFIM IS NULL AND this.CODUSUCONF = ? ");
		whereRegistroConferencia.append(" AND this.FECHADO = 'N' ");
		whereRegistroConferencia.append(" AND this.NURECEBIMENTO IN (SELECT REC.NURECEBIMENTO ");
		whereRegistroConferencia.append(" \t\t\t\t   \t\t       FROM TGWREC REC ");
		whereRegistroConferencia.append(" \t\t\t\t   \t\t      WHERE REC.NUCONFERENCIA = ? ");
		whereRegistroConferencia.append(" \t\t\t\t   \t    \t) ");

		Collection<PersistentLocalEntity> registrosConferencia = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"RegistroConferencia", whereRegistroConferencia.toString(), new Object[] { uma, codUsu, nuConferencia }));
		if (!registrosConferencia.isEmpty()) {
			// Uses the first receipt of the conference. If there is none, next() throws
			// NoSuchElementException.
			PersistentLocalEntity persistentRecEntity = (PersistentLocalEntity) this.dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("Recebimento", " this.NUCONFERENCIA = ? ",
							nuConferencia)).iterator().next();
			DynamicVO recVO = (DynamicVO) persistentRecEntity.getValueObject();
			if (recVO == null) {
				throw new Exception("Recebimento não encontrado para a conferência atual.");
			}
			Collection<CabecalhoNotaVO> notas = this.dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("CabecalhoNota",
							"EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA)",
							new Object[] { recVO.asBigDecimal("NURECEBIMENTO") }), CabecalhoNotaVO.class);

			if (notas.isEmpty()) {
				throw new Exception(
						"Não foi possível encontrar qualquer nota vinculada ao recebimento " + recVO.asBigDecimal(
								"NURECEBIMENTO") + ".");
			}
			// The company comes from the first linked note. When that note's operation type has
			// TRANSFWMS = 'D', the negotiation company is used instead.
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) notas.iterator().next();
			DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.getTipoOperacao();
			BigDecimal codEmp;
			if ((tipoOperacaoVO != null) && ("D".equals(tipoOperacaoVO.getProperty("TRANSFWMS")))) {
				codEmp = cabVO.getCODEMPNEGOC();
			} else {
				codEmp = cabVO.getCODEMP();
			}

			// One queue item covers the whole UMA; each closed record appends one product to it.
			GeradorTarefaArmazenagemQueue.QueueItem queueItem = new GeradorTarefaArmazenagemQueue.QueueItem(
					recVO.asLong("NURECEBIMENTO"), nuConferencia.longValue(),
					SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue(), uma);
			for (PersistentLocalEntity regConfEntity : registrosConferencia) {
				DynamicVO registroConfVO = (DynamicVO) regConfEntity.getValueObject();

				ItemConferenciaVO itemConfVO = null;
				try {
					Object[] paramKey = { nuConferencia, registroConfVO.asBigDecimal("CODPROD"),
							registroConfVO.asString("CODBARRA"), BigDecimal.ONE, "N", BigDecimal.ZERO,
							registroConfVO.asString("CONTROLE") };

					PersistentLocalEntity itemConfEntity = this.dwfEntityFacade.findEntityByPrimaryKey(
							"ItemConferencia", paramKey);
					itemConfVO = (ItemConferenciaVO) ((DynamicVO) itemConfEntity.getValueObject())
							.wrapInterface(ItemConferenciaVO.class);

					itemConfVO.setQTDECONF(
							itemConfVO.getQTDECONF().add(registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD")));

					itemConfVO.setQTDAVARIA(
							itemConfVO.getQTDAVARIA().add(registroConfVO.asBigDecimal("QTDAVARIAVOLPAD")));
					itemConfVO.setDHALTER(new Timestamp(System.currentTimeMillis()));

					itemConfEntity.setValueObject(itemConfVO);
				}
				catch (Exception e) {
					itemConfVO = (ItemConferenciaVO) this.dwfEntityFacade.getDefaultValueObjectInstance(
							"ItemConferencia", ItemConferenciaVO.class);
					itemConfVO.setNUCONFERENCIA(nuConferencia);
					itemConfVO.setCODBARRA(registroConfVO.asString("CODBARRA"));
					itemConfVO.setQTDECONF(registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD"));
					itemConfVO.setQTDAVARIA(registroConfVO.asBigDecimal("QTDAVARIAVOLPAD"));
					itemConfVO.setCODPROD(registroConfVO.asBigDecimal("CODPROD"));
					itemConfVO.setCODVOLUME(BigDecimal.ZERO);
					itemConfVO.setCONTROLE(registroConfVO.asString("CONTROLE"));
					itemConfVO.setDHALTER(new Timestamp(System.currentTimeMillis()));
					itemConfVO.setCODUSU(codUsu);

					this.dwfEntityFacade.createEntity("ItemConferencia", itemConfVO);
				}
				WmsHelper.CodProdCodVolPair prodPair = WmsHelper.buscaCodProdPorCodBarras(
						registroConfVO.asString("CODBARRA"), dwfEntityFacade);

				// The stock key is company, the barcode's local, CONTROLE, the dock address,
				// product, the barcode's volume and CODPARC zero.
				EntityPrimaryKey estoquePK = 
						new EntityPrimaryKey(
								new Object[] { codEmp, prodPair.getCodLocal(), registroConfVO.asString("CONTROLE"), 
										recVO.asBigDecimal("CODENDDOCA"), itemConfVO.getCODPROD(), prodPair.getCodVol(), BigDecimal.valueOf(0L) });
				PersistentLocalEntity estoque = null;
				EstoqueEnderecoVO estoqueVO = null;
				// Only FinderException means "no stock row yet"; other failures propagate.
				try {
					estoque = this.dwfEntityFacade.findEntityByPrimaryKey("EstoqueEndereco", estoquePK);
				} catch (FinderException e) {
					estoqueVO = (EstoqueEnderecoVO) this.dwfEntityFacade.getDefaultValueObjectInstance(
							"EstoqueEndereco", EstoqueEnderecoVO.class);
					Object[] valores = estoquePK.getValues();

					estoqueVO.setCODEMP((BigDecimal) valores[0]);
					estoqueVO.setCODLOCAL((BigDecimal) valores[1]);
					estoqueVO.setCONTROLE((String) valores[2]);
					estoqueVO.setCODEND((BigDecimal) valores[3]);
					estoqueVO.setCODPROD((BigDecimal) valores[4]);
					estoqueVO.setCODVOL((String) valores[5]);
					estoqueVO.setCODPARC((BigDecimal) valores[6]);
					estoqueVO.setESTOQUE(BigDecimal.ZERO);
					estoqueVO.setESTOQUEVOLPAD(BigDecimal.ZERO);
				}
				if (estoqueVO == null) {
					estoqueVO = (EstoqueEnderecoVO) ((DynamicVO) estoque.getValueObject()).wrapInterface(EstoqueEnderecoVO.class);
				}
				ProdutoVO produtoVO = (ProdutoVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoqueVO.getCODPROD(), ProdutoVO.class);
				
				// ESTOQUE is kept in the stock row's volume, while ESTOQUEVOLPAD receives the
				// unconverted standard-volume amount.
				BigDecimal quantidadeVolEst = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO,
							registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD"), produtoVO.getCODVOL(), estoqueVO.getCODVOL());
				BigDecimal quantidadeVolPad = registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD");
				
				// Rounding mode 4 is HALF_UP, so 2.33335 becomes 2.3334.
				estoqueVO.setESTOQUE(estoqueVO.getESTOQUE().add(quantidadeVolEst).setScale(4, 4));
				estoqueVO.setESTOQUEVOLPAD(estoqueVO.getESTOQUEVOLPAD().add(quantidadeVolPad).setScale(4, 4));

				// A new row is created only when the resulting stock is nonzero. An existing row
				// is deleted once stock, pending entries and pending exits are all zero.
				if (estoque == null) {
					if (estoqueVO.getESTOQUE().doubleValue() != 0.0D) {
						estoque = this.dwfEntityFacade.createEntity("EstoqueEndereco",
								estoqueVO);
					}
				} else  if (BigDecimalUtil.getValueOrZero(estoqueVO.getESTOQUE()).doubleValue() == 0.0D &&
						BigDecimalUtil.getValueOrZero(estoqueVO.getENTRADASPEND()).doubleValue() == 0.0D &&
						BigDecimalUtil.getValueOrZero(estoqueVO.getSAIDASPEND()).doubleValue() == 0.0D) {
					estoque.remove();
				} else {
					estoque.setValueObject(estoqueVO);
				}

				GeradorTarefaArmazenagemQueue.ItemProduto itemProduto = new GeradorTarefaArmazenagemQueue.ItemProduto();
				itemProduto.setCodprod(prodPair.getCodProd().longValue());
				itemProduto.setCodVol(prodPair.getCodVol());
				itemProduto.setControle(registroConfVO.asString("CONTROLE"));
				itemProduto.setQtdArmazenar(quantidadeVolEst.doubleValue());

				registroConfVO.setProperty("FECHADO", "S");
				regConfEntity.setValueObject((EntityVO) registroConfVO);

				queueItem.addItemProduto(itemProduto);
			}
			// The situation only moves forward; a receipt already at 3 or higher keeps its value.
			if (recVO.asInt("SITUACAO") < 3) {
				recVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue()));
				persistentRecEntity.setValueObject((EntityVO) recVO);
			}
			

			// The item is queued only when the transaction succeeds, so a rollback never leaves a
			// storage task for rows that were not saved.
			TXManagerUtil.addOnSucessListener(new Runnable() {
				public void run() {
					GeradorTarefaArmazenagemQueue.addToQueue(queueItem);
				}
			});
		}
	}

}
