package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ConferenciaCegaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.DocaVO;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class RecebimentoHelper {

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;

	/**
	 * Runs partial-receipt processing for each receipt in turn. The same processor gathers items,
	 * divergences and the pending-storage flag for every receipt in the call, and it is what gets
	 * returned. With lancarErro false, receipts that cannot be processed are skipped; with true,
	 * the first one aborts the whole call.
	 */
	public ProcessadorRecebimentoParcial processaConferencia(Collection<BigDecimal> recebimentos, boolean lancarErro) throws Exception {
		ProcessadorRecebimentoParcial processadorRecParcial = new ProcessadorRecebimentoParcial();

		NativeSql queExisteRegistroSemArmazenagem = null;

		// Sinaliza na sessão que as notas estão sendo confirmadas pela conferência de entrada do WMS.
		JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.TRUE);

		try {
			for (BigDecimal nuRecebimento : recebimentos) {
				if (!utilizaRegistroConferencia(nuRecebimento)) {
					if (lancarErro) {
						throw new Exception("O recebimento " + nuRecebimento + " não possui registro de conferência.");
					}
					continue;
				}

				PersistentLocalEntity recebimentoEntity = dwfEntityFacade.findEntityByPrimaryKey("Recebimento", nuRecebimento);
				DynamicVO recebimentoVO = (DynamicVO) recebimentoEntity.getValueObject();

				// Recebimentos nas situações 0 ou 6 não podem ser processados.
				if (("0-6").indexOf(recebimentoVO.asBigDecimalOrZero("SITUACAO").toString()) > -1) {
					if (lancarErro) {
						throw new Exception("A situação atual do recebimento " + nuRecebimento + " não permite que seja realizado seu processamento.");
					}
					continue;
				}

				// Expected quantities per product and control come from the receipt's notes.
				// Conferred quantities are added below, so processarItens can compare the two.
				NativeSql queQtdRecebimento = new NativeSql(jdbc);
				queQtdRecebimento.setReuseStatements(true);
				queQtdRecebimento.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
				queQtdRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
				ResultSet rsQtdRecebimento = queQtdRecebimento.executeQuery();
				while (rsQtdRecebimento.next()) {
					ProcessadorRecebimentoParcial.ItemRecebimento itemRecebimento = new ProcessadorRecebimentoParcial.ItemRecebimento(rsQtdRecebimento.getLong("CODPROD"), "", WmsHelper.getControle(
							rsQtdRecebimento.getString("CONTROLE")));
					itemRecebimento.setQtdVolPad(rsQtdRecebimento.getDouble("QTDE"));
					processadorRecParcial.addItemRecebimento(itemRecebimento);
				}

				Collection<DynamicVO> itensConferidos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
						" this.NUCONFERENCIA = ? ", new Object[] { recebimentoVO.asBigDecimal("NUCONFERENCIA") }));
				for (DynamicVO itemConferidoVO : itensConferidos) {
					ProcessadorRecebimentoParcial.ItemRecebimento itemConferido = new ProcessadorRecebimentoParcial.ItemRecebimento(itemConferidoVO.asLong("CODPROD"), "",
							itemConferidoVO.asString("CONTROLE"));
					itemConferido.setQtdVolPad(itemConferidoVO.asDouble("QTDECONF"));
					processadorRecParcial.addItemConferido(itemConferido);
				}

				processadorRecParcial.processarItens(nuRecebimento);

				// Notes are confirmed and open registrations closed only when this receipt has no
				// divergence. A null list counts the same as an empty one.
				if ((processadorRecParcial.getItensDivergenciaPorRecebimento() == null) || (processadorRecParcial.getItensDivergenciaPorRecebimento()
						.isEmpty())) {
					// Destination addresses are unblocked before the notes are confirmed. If a
					// confirmation fails below, the exception leaves the loop after the unblocking
					// has already run.
					desbloquearEnderecosPorRecebimento(nuRecebimento);

					Collection<CabecalhoNotaVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
							"EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA)",
							new Object[] { recebimentoVO.asBigDecimal("NURECEBIMENTO") }), CabecalhoNotaVO.class);
					for (CabecalhoNotaVO notaVO : notas) {

						// Only notes not yet in status "L" are confirmed. After confirming, the
						// note is read again, because the status written by the confirmation is
						// what decides success.
						if (!"L".equals(notaVO.getSTATUSNOTA())) {
							BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml",
									AuthenticationInfo.getCurrent());
							ConfirmacaoNotaHelper.confirmarNota(notaVO.getNUNOTA(), barramento);

							notaVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaVO.getNUNOTA() },
									CabecalhoNotaVO.class);
							if (!"L".equals(notaVO.getSTATUSNOTA())) {
								// The rule messages are joined with no separator, so several
								// messages run together in the exception text.
								StringBuffer bufMensagem = new StringBuffer();
								for (String msg : barramento.getMensagens()) {
									bufMensagem.append(msg);
								}

								throw new Exception(bufMensagem.toString());

							}
						}
					}

					// Every open registration of this receipt (DHFIM null) is closed with the same
					// current timestamp.
					Collection<PersistentLocalEntity> registrosConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
							"RegistroConferencia", " this.NURECEBIMENTO = ? AND this.DHFIM IS NULL ", new Object[] { nuRecebimento }));
					for (PersistentLocalEntity registroConfEntity : registrosConferencia) {
						DynamicVO registroConfVO = (DynamicVO) registroConfEntity.getValueObject();
						registroConfVO.setProperty("DHFIM", TimeUtils.getNow());
						registroConfEntity.setValueObject((EntityVO) registroConfVO);
					}

					// The query is built once per call and reused for later receipts with only the
					// parameter changed. The finally block releases it.
					if (queExisteRegistroSemArmazenagem == null) {

						queExisteRegistroSemArmazenagem = new NativeSql(jdbc);
						queExisteRegistroSemArmazenagem.setReuseStatements(true);
						queExisteRegistroSemArmazenagem.appendSql(" SELECT 1 ");
						queExisteRegistroSemArmazenagem.appendSql("   FROM TGWRCON RCON ");
						queExisteRegistroSemArmazenagem.appendSql("  WHERE RCON.NURECEBIMENTO = :NURECEBIMENTO  ");
						queExisteRegistroSemArmazenagem.appendSql("    AND (RCON.NUTAREFA IS NULL OR EXISTS (SELECT 1 ");
						queExisteRegistroSemArmazenagem.appendSql("                                            FROM TGWITT ITT  ");
						queExisteRegistroSemArmazenagem.appendSql("\t\t\t\t\t\t\t\t\t\t\t  WHERE ITT.NUTAREFA = RCON.NUTAREFA ");
						queExisteRegistroSemArmazenagem
								.appendSql("\t\t\t\t\t\t\t\t\t\t\t\tAND SITUACAO NOT IN ('F','C') )) ");
					}

					queExisteRegistroSemArmazenagem.setNamedParameter("NURECEBIMENTO", nuRecebimento);

					// The query runs only while the flag is still false. The flag is only ever set
					// to true here, so once one receipt has pending storage it stays set for the
					// rest of the call.
					if ((!processadorRecParcial.isArmazenagemPendente()) && queExisteRegistroSemArmazenagem.executeQuery().next()) {
						processadorRecParcial.setArmazenagemPendente(true);
					}
				}

				// Situation rules: divergence leaves the situation as it is. Pending storage
				// without divergence moves situation 4 to 3. With neither, the receipt goes to 6
				// and its dock is released.
				if ((processadorRecParcial.isArmazenagemPendente()) || (processadorRecParcial.temDivergenciaPorRecebimento())) {
					if ((processadorRecParcial.isArmazenagemPendente()) && (!processadorRecParcial.temDivergenciaPorRecebimento())
							&& (recebimentoVO.asBigDecimalOrZero("SITUACAO").intValue() == 4)) {
						recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(3L));
						recebimentoEntity.setValueObject((EntityVO) recebimentoVO);
					}
				} else {
					recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(6L));
					recebimentoEntity.setValueObject((EntityVO) recebimentoVO);
					liberarDoca(recebimentoVO.asBigDecimal("CODENDDOCA"));
				}
			}
		} finally {
			NativeSql.releaseResources(queExisteRegistroSemArmazenagem);
		}

		return processadorRecParcial;
	}

	/**
	 * A null or zero receipt number returns without querying.
	 */
	private void desbloquearEnderecosPorRecebimento(BigDecimal nuRecebimento) throws Exception, SQLException, PersistenceException {
		if (BigDecimalUtil.getValueOrZero(nuRecebimento).longValue() == 0L) {
			return;
		}
		ResultSet rsEndDestino = null;
		NativeSql queBuscaEndDestinoTarefa = null;
		try {
			queBuscaEndDestinoTarefa = new NativeSql(jdbc);
			// The query selects blocked destination addresses of the receipt's tasks, leaving out
			// any address used as a company's CODENDARMINDEF. GROUP BY makes each address appear
			// once, so each one is updated a single time.
			queBuscaEndDestinoTarefa.appendSql("SELECT ITT.CODENDDESTINO AS CODEND ");
			queBuscaEndDestinoTarefa.appendSql("  FROM TGWITT ITT, TGWEND ED ");
			queBuscaEndDestinoTarefa.appendSql(" WHERE ITT.NUTAREFA IN (SELECT DISTINCT(RCON.NUTAREFA) FROM TGWRCON RCON WHERE RCON.NURECEBIMENTO = :NURECEBIMENTO) ");
			queBuscaEndDestinoTarefa.appendSql("   AND NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE EMP.CODENDARMINDEF = ED.CODEND) ");
			queBuscaEndDestinoTarefa.appendSql("   AND ED.CODEND = ITT.CODENDDESTINO ");
			queBuscaEndDestinoTarefa.appendSql("   AND ED.BLOQUEADO = 'S' ");
			queBuscaEndDestinoTarefa.appendSql(" GROUP BY ITT.CODENDDESTINO ");

			queBuscaEndDestinoTarefa.setNamedParameter("NURECEBIMENTO", nuRecebimento);
			rsEndDestino = queBuscaEndDestinoTarefa.executeQuery();

			while (rsEndDestino.next()) {
				PersistentLocalEntity entityEndereco = dwfEntityFacade.findEntityByPrimaryKey("EnderecoArmazenagem", rsEndDestino.getBigDecimal("CODEND"));
				DynamicVO enderecoVO = (DynamicVO) entityEndereco.getValueObject();
				enderecoVO.setProperty("BLOQUEADO", "N");
				entityEndereco.setValueObject((br.com.meldaria.jape.vo.EntityVO) enderecoVO);
			}
		} finally {
			NativeSql.releaseResources(queBuscaEndDestinoTarefa);
			JdbcUtils.closeResultSet(rsEndDestino);
		}
	}

	private void removerRegistrosConferencia(BigDecimal nuRecebimento) throws Exception {

		dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroConferencia", " this.NURECEBIMENTO = ? ", nuRecebimento));

	}

	/**
	 * Finds the dock by its normalized address barcode, marks it "O" and returns the conference
	 * for the first suitable receipt on it. It returns zero when every candidate has an open
	 * conference owned by another user.
	 */
	public BigDecimal buscaRecebimentoDoca(String endereco, BigDecimal codUsu) throws Exception {
		BigDecimal nuConferencia = BigDecimal.ZERO;

		String codBarrasEndereco = WmsHelper.getEnderecoNormalizado(endereco);

		// The lock key includes the normalized barcode, so calls for the same dock run one at a
		// time. Calls for different docks do not block each other.
		TXLock.getSingleton().lockResource("br.com.meldaria.mgewms.RecebimentoSPBean.buscaRecebimentoDoca." + codBarrasEndereco);

		StringBuffer whereDoca = new StringBuffer();
		whereDoca.append("EnderecoArmazenagem").append("->ENDERECO = ?");

		Collection docas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Doca", whereDoca.toString(), new Object[] { codBarrasEndereco }));

		// When several docks share the address, only the first one found is used.
		if (docas.isEmpty()) {
			throw new IllegalStateException("Nenhuma doca cadastrada para o código de barras do endereço: " + codBarrasEndereco);
		}
		PersistentLocalEntity docaEntity = (PersistentLocalEntity) docas.iterator().next();

		DocaVO docaVO = (DocaVO) ((DynamicVO) docaEntity.getValueObject()).wrapInterface(DocaVO.class);

		DynamicVO endVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", docaVO.getCODEND());

		RestricaoPermissaoEmpresa restrPermEmp = new RestricaoPermissaoEmpresa(jdbc, codUsu);
		// The user/company permission check runs before the dock's situation is changed.
		restrPermEmp.enderecoPermitidoUsuario(endVO);

		docaVO.setSITUACAO("O");

		docaEntity.setValueObject(docaVO);

		NativeSql queBuscaRecebimentoParcial = null;
		ResultSet rsRecParcial = null;
		try {
			queBuscaRecebimentoParcial = new NativeSql(jdbc);
			queBuscaRecebimentoParcial.appendSql(" SELECT REC.NURECEBIMENTO, ");
			queBuscaRecebimentoParcial.appendSql(" \t      REC.SITUACAO, ");
			queBuscaRecebimentoParcial.appendSql(" \t      REC.NUCONFERENCIA ");
			queBuscaRecebimentoParcial.appendSql("   FROM TGWREC REC ");
			queBuscaRecebimentoParcial.appendSql(" INNER JOIN  TGWRXN RXN ON (RXN.NURECEBIMENTO = REC.NURECEBIMENTO) ");
			queBuscaRecebimentoParcial.appendSql(" INNER JOIN  TGFCAB CAB ON (CAB.NUNOTA = RXN.NUNOTA) ");
			queBuscaRecebimentoParcial.appendSql(" INNER JOIN  TGFTOP TPO ON (TPO.CODTIPOPER = CAB.CODTIPOPER AND TPO.DHALTER = CAB.DHTIPOPER) ");
			queBuscaRecebimentoParcial.appendSql(" INNER JOIN  TGFEMP EMP ON (EMP.CODEMP = CAB.CODEMP) ");
			// Candidates are receipts on this dock in situation 0, 1, 3 or 5, with note status N,
			// where both the company and the operation type use partial receiving.
			queBuscaRecebimentoParcial.appendSql("  WHERE REC.CODDOCA = :CODDOCA ");
			queBuscaRecebimentoParcial.appendSql("    AND RXN.STATUSNOTA = 'N' ");
			queBuscaRecebimentoParcial.appendSql("    AND REC.SITUACAO IN (0, 1, 3, 5) ");
			queBuscaRecebimentoParcial.appendSql("    AND EMP.USARECPARCIAL = 'S' ");
			queBuscaRecebimentoParcial.appendSql("    AND TPO.USARECPARCIAL = 'S' ");

			queBuscaRecebimentoParcial.setNamedParameter("CODDOCA", docaVO.getCODDOCA());

			rsRecParcial = queBuscaRecebimentoParcial.executeQuery();

			if (rsRecParcial.next()) {
				do {
					PersistentLocalEntity entityRecebimento = this.dwfEntityFacade.findEntityByPrimaryKey("Recebimento",
							rsRecParcial.getBigDecimal("NURECEBIMENTO"));

					DynamicVO recVO = (DynamicVO) entityRecebimento.getValueObject();
					// A receipt that already has a conference reuses it only if that conference is
					// unfinished and belongs to the same user. Otherwise nuConferencia stays zero
					// and the loop moves on to the next receipt.
					if (recVO.asBigDecimalOrZero("NUCONFERENCIA").longValue() > 0L) {

						StringBuffer whereConfIniciada = new StringBuffer();
						whereConfIniciada.append("     this.NURECEBIMENTO = ? ");
						whereConfIniciada.append(" AND this.NUCONFERENCIA = ? ");
						whereConfIniciada.append(" AND this.DHFINALCONF IS NULL ");
						whereConfIniciada.append(" AND this.SITUACAO <> 'F' ");

						Object[] objParams = new Object[] { recVO.asBigDecimal("NURECEBIMENTO"), recVO.asBigDecimal("NUCONFERENCIA") };

						Collection<DynamicVO> conferenciasIniciadas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ConferenciaCega",
								whereConfIniciada.toString(), objParams));

						if (!conferenciasIniciadas.isEmpty()) {
							DynamicVO confVO = conferenciasIniciadas.iterator().next();
							if (codUsu.intValue() == confVO.asBigDecimalOrZero("CODUSU").intValue()) {

								NativeSql queConferenciaIniciadaSemRegistro = null;
								ResultSet rsConfIniciadaSemRegistro = null;
								try {
									queConferenciaIniciadaSemRegistro = new NativeSql(jdbc);
									// The query matches a conference that already has rows in
									// TGWCOI or TGWICC while the receipt has no TGWRCON row. That
									// means it was started outside the conference registration, so
									// it is refused.
									queConferenciaIniciadaSemRegistro.appendSql(" SELECT 1 FROM TGWCON CON ");
									queConferenciaIniciadaSemRegistro.appendSql(" WHERE CON.NUCONFERENCIA = :NUCONFERENCIA ");
									queConferenciaIniciadaSemRegistro.appendSql("   AND ( ");
									queConferenciaIniciadaSemRegistro.appendSql("         (EXISTS (SELECT 1 ");
									queConferenciaIniciadaSemRegistro.appendSql("                    FROM TGWCOI COI ");
									queConferenciaIniciadaSemRegistro.appendSql("                   WHERE COI.NUCONFERENCIA = CON.NUCONFERENCIA) ");
									queConferenciaIniciadaSemRegistro.appendSql("         ) ");
									queConferenciaIniciadaSemRegistro.appendSql("         OR ");
									queConferenciaIniciadaSemRegistro.appendSql("         (EXISTS (SELECT 1 ");
									queConferenciaIniciadaSemRegistro.appendSql("                    FROM TGWICC ICC ");
									queConferenciaIniciadaSemRegistro.appendSql("                   WHERE ICC.NUCONFERENCIA = CON.NUCONFERENCIA) ");
									queConferenciaIniciadaSemRegistro.appendSql("         ) ");
									queConferenciaIniciadaSemRegistro.appendSql("       ) AND NOT EXISTS(SELECT 1 ");
									queConferenciaIniciadaSemRegistro.appendSql("                          FROM TGWRCON RCON ");
									queConferenciaIniciadaSemRegistro.appendSql("                         WHERE RCON.NURECEBIMENTO = CON.NURECEBIMENTO) ");
									queConferenciaIniciadaSemRegistro.setNamedParameter("NUCONFERENCIA", confVO.asBigDecimal("NUCONFERENCIA"));
									rsConfIniciadaSemRegistro = queConferenciaIniciadaSemRegistro.executeQuery();

									if (rsConfIniciadaSemRegistro.next()) {
										throw new Exception("Recebimento já foi iniciado utilizando uma função diferente de 'Registro de Conferência'");
									}

									nuConferencia = confVO.asBigDecimal("NUCONFERENCIA");
								} finally {
									NativeSql.releaseResources(queConferenciaIniciadaSemRegistro);
									JdbcUtils.closeResultSet(rsConfIniciadaSemRegistro);
								}

							}
						}
					} else {
						// A receipt without a conference gets a new blind conference (situation E,
						// type R) owned by this user. The receipt is then set to
						// in-process-conference and linked to the generated number.
						ConferenciaCegaVO conferenciaVO = (ConferenciaCegaVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ConferenciaCega",
								ConferenciaCegaVO.class);
						conferenciaVO.setCODUSU(codUsu);
						conferenciaVO.setSITUACAO("E");
						conferenciaVO.setDHINICIOCONF(new Timestamp(System.currentTimeMillis()));
						conferenciaVO.setTIPCONF("R");
						conferenciaVO.setProperty("NURECEBIMENTO", recVO.asBigDecimal("NURECEBIMENTO"));
						PersistentLocalEntity entity = this.dwfEntityFacade.createEntity("ConferenciaCega", conferenciaVO);
						conferenciaVO = (ConferenciaCegaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(ConferenciaCegaVO.class);
						nuConferencia = conferenciaVO.getNUCONFERENCIA();
						recVO.setProperty("NUCONFERENCIA", nuConferencia);
						recVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.EM_PROCESSO_CONFERENCIA.getValue()));
						entityRecebimento.setValueObject((EntityVO) recVO);
					}

					// The first receipt that yields a conference number ends the search. Later
					// rows are not examined.
					if (nuConferencia.longValue() > 0L) {
						break;
					}
				} while (rsRecParcial.next());

			} else {
				// The error applies only when no candidate receipt exists at all. By this point
				// the dock has already been marked "O".
				throw new Exception("Nenhum recebimento encontrado para a doca " + docaVO.getDESCRICAO());
			}
		} finally {
			NativeSql.releaseResources(queBuscaRecebimentoParcial);
			JdbcUtils.closeResultSet(rsRecParcial);
		}

		return nuConferencia;
	}

	/**
	 * Delegates with the flag set to false.
	 */
	public void insereRegistroConferencia(Map<String, Object> infoConferencia) throws Exception {
		insereRegistroConferencia(infoConferencia, false);
	}
}
