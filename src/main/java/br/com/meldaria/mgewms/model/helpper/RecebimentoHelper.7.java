package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RecebimentoHelper {
    private JdbcWrapper jdbc;
    private EntityFacade dwfEntityFacade;

    private NativeSql sqlDocaUtilizadaRecebimento;

	public void cancelarRecebimento(BigDecimal nuRecebimento) throws Exception {
		this.validaCancelamentoRecebimento(nuRecebimento);

		JapeWrapper itemNotaRecebimentoWrapper = JapeFactory.dao("ItemNotaRecebimento");
		JapeWrapper notasRecebimentoWrapper = JapeFactory.dao("NotasRecebimento");
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		JapeWrapper paleteNotaWrapper = JapeFactory.dao("PaleteNota");
		JapeWrapper registroPaleteWrapper = JapeFactory.dao("RegistroPalete");

		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(nuRecebimento);
		int situacaoRecebimento = recebimentoVO.asInt("SITUACAO");
        boolean existeRegistroConferencia = this.existeRegistroConferencia(nuRecebimento);
        // Conference data must be undone when the receipt has left AGUARDANDO_CONFERENCIA, uses
        // partial conference, or already has conference records. Only a receipt still waiting with
        // none of these skips this block.
        if (situacaoRecebimento != SituacaoRecebimentoEnum.AGUARDANDO_CONFERENCIA.getValue() || recebimentoVO.asBoolean("USACONFPARCIAL") || existeRegistroConferencia) {
			BigDecimal nuConferencia = recebimentoVO.asBigDecimal("NUCONFERENCIA");
			if (nuConferencia == null) {
				throw new Exception(I18nServerSideBundle.getString("conferenciaNaoEncontrada", RecebimentoHelper.class));
			}

			((FluidUpdateVO) recebimentoWrapper.prepareToUpdateByPK(nuRecebimento).set("NUCONFERENCIA", null)).update();

			this.desbloquearEnderecosPorRecebimento(nuRecebimento);
			// Task items are reversed only when the receipt was sent to storage or has conference
			// records, because only then can tasks with pending stock exist.
			if (situacaoRecebimento == SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue() || existeRegistroConferencia) {
			    this.excluirTarefas(recebimentoVO, recebimentoWrapper);
			}
			this.removerRegistrosConferencia(nuRecebimento);
			if (situacaoRecebimento == SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue()
					|| situacaoRecebimento == SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue()
					|| recebimentoVO.asBoolean("USACONFPARCIAL")
					|| existeRegistroConferencia) {
				JapeWrapper estoquePaleteWrapper = JapeFactory.dao("EstoquePalete");
				JapeWrapper estoqueEnderecoWrapper = JapeFactory.dao("EstoqueEndereco");

				// Stock left at the dock address by the conference is removed. EstoquePalete goes
				// first, before EstoqueEndereco.
				estoquePaleteWrapper.deleteByCriteria("this.CODEND = ? ", recebimentoVO.asBigDecimal("CODENDDOCA"));
				estoqueEnderecoWrapper.deleteByCriteria("this.CODEND = ? ", recebimentoVO.asBigDecimal("CODENDDOCA"));
			}

			// Passing true for usaConferenciaParcial here means every ConferenciaCega of the
			// receipt is removed, not only the one in NUCONFERENCIA.
			this.excluirConferenciaWMS(recebimentoVO.asBigDecimal("NURECEBIMENTO"), nuConferencia, true);
		}

		itemNotaRecebimentoWrapper.deleteByCriteria("this.NURECEBIMENTO = ? ", nuRecebimento);

		Collection<Map<String, Object>> notasRecebimento = this.buscaNotasRecebimento(nuRecebimento);

		for (Map<String, Object> notaRecebimento : notasRecebimento) {
			// paletesVO is read before any delete. Each IDPALETE still gets its RegistroPalete
			// removed even though the first pass already deletes every PaleteNota row of the note.
			Collection<DynamicVO> paletesVO = paleteNotaWrapper.find("this.NUNOTA = ? ", notaRecebimento.get("NUNOTA"));

			for (DynamicVO paleteVO : paletesVO) {
				paleteNotaWrapper.deleteByCriteria("this.NUNOTA = ? ", notaRecebimento.get("NUNOTA"));

				registroPaleteWrapper.deleteByCriteria("this.IDPALETE = ? ", paleteVO.asBigDecimal("IDPALETE"));
			}
		}

		notasRecebimentoWrapper.deleteByCriteria("this.NURECEBIMENTO = ? ", nuRecebimento);

		recebimentoWrapper.delete(nuRecebimento);

		// recebimentoVO was loaded before the delete, so CODDOCA is still available here.
		BigDecimal codDoca = recebimentoVO.asBigDecimal("CODDOCA");
        DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
		// The dock is freed only when its address holds no stock and no other receipt uses it.
		if (!this.existeEstoqueNoEndereco(docaVO.asBigDecimal("CODEND")) && !ehDocaReutilizada(codDoca, nuRecebimento)) {
			this.liberarDoca(codDoca);
		}
	}

    /**
     * Reverses the stock effects of every task item linked to the receipt through TGWREC, TGWTRA
     * or TGWRCON. At the origin address it subtracts stock and pending outflow. At the destination
     * it subtracts pending inflow. Removal then goes items, then the receipt's NUTAREFA, then
     * TransferenciaWMS, then Tarefa, so children go before parents.
     */
    private void excluirTarefas(DynamicVO recebimentoVO, JapeWrapper recebimentoWrapper) throws Exception {
        BigDecimal nuRecebimento = recebimentoVO.asBigDecimalOrZero("NURECEBIMENTO");
        StringBuffer where = new StringBuffer();

        where.append(" ( ");
        where.append(" \t\tEXISTS (SELECT 1 FROM TGWREC REC WHERE REC.NURECEBIMENTO = ? AND REC.NUTAREFA = this.NUTAREFA) ");
        where.append(" \t\tOR ");
        where.append(" \t\tEXISTS (SELECT 1 FROM TGWTRA TRA WHERE TRA.NURECEBIMENTO = ? AND TRA.NUTAREFA = this.NUTAREFA) ");
        where.append(" \t\tOR ");
        where.append(" \t\tEXISTS (SELECT 1 FROM TGWRCON RCON WHERE RCON.NURECEBIMENTO = ? AND RCON.NUTAREFA = this.NUTAREFA) ");
        where.append(" ) ");

        Object[] params = new Object[]{nuRecebimento, nuRecebimento, nuRecebimento};
        Collection<DynamicVO> itensTarefaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", where.toString(), params));

        WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
        ProdutoVO produtoVO = null;
        // A Set, so a task with several items is removed only once.
        Set<BigDecimal> listNutarefa = new HashSet<>();

        for (DynamicVO itemTarefaVO : itensTarefaVO) {
            // Product is reloaded only when CODPROD changes from the previous item, so items
            // grouped by product share one lookup.
            if (produtoVO == null || produtoVO.getCODPROD().intValue() != itemTarefaVO.asBigDecimal("CODPROD").intValue()) {
                produtoVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaVO.asBigDecimal("CODPROD"))).wrapInterface(ProdutoVO.class);
            }
            BigDecimal qtdeOrigem = itemTarefaVO.asBigDecimalOrZero("QTDORIG");
            // The origin quantity is converted from CODVOLORIG to the product's standard volume
            // unit for the *VolPad counters.
            BigDecimal qtdOrigemVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdeOrigem, itemTarefaVO.asString("CODVOLORIG"), produtoVO.getCODVOL());

            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO));
            // reset() is called after setPK and before the setters, so values from the previous
            // address do not carry over.
            atualizador.reset();
            atualizador.setEstoque(qtdeOrigem);
            atualizador.setEstVolPad(qtdOrigemVolPad);
            atualizador.setSaiPend(qtdeOrigem);
            atualizador.setSaiPendVolPad(qtdOrigemVolPad);
            atualizador.subtrairEstoque();

            BigDecimal qtdeDestino = itemTarefaVO.asBigDecimalOrZero("QTDDEST");
            BigDecimal qtdDestinoVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDDEST"), itemTarefaVO.asString("CODVOLDEST"), produtoVO.getCODVOL());

            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndDestino(itemTarefaVO));
            atualizador.reset();
            atualizador.setEntPend(qtdeDestino);
            atualizador.setEntPendVolPad(qtdDestinoVolPad);
            atualizador.subtrairEstoque();

            dwfEntityFacade.removeEntity("ItemTarefa", new Object[]{itemTarefaVO.asBigDecimal("NUTAREFA"), itemTarefaVO.asBigDecimal("SEQUENCIA")});
            listNutarefa.add(itemTarefaVO.asBigDecimal("NUTAREFA"));
        }

        ((FluidUpdateVO) recebimentoWrapper.prepareToUpdateByPK(nuRecebimento).set("NUTAREFA", null)).update();
        for (BigDecimal nuTarefaRemove : listNutarefa) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("TransferenciaWMS", " this.NUTAREFA = ? ", nuTarefaRemove));
        }
        for (BigDecimal nuTarefaRemove : listNutarefa) {
            dwfEntityFacade.removeEntity("Tarefa", new Object[]{nuTarefaRemove});
        }
    }

    /**
     * Deletes the conference's tasks with their items, then the conference itself. When the flag
     * is set, it also deletes every blind conference of the receipt, and finally the receipt's
     * conference records.
     */
    private void excluirConferenciaWMS(BigDecimal nuRecebimento, BigDecimal nuConferencia, boolean usaConferenciaParcial) throws Exception {
		JapeWrapper tarefaWrapper = JapeFactory.dao("Tarefa");
		JapeWrapper itemTarefaWrapper = JapeFactory.dao("ItemTarefa");
		JapeWrapper conferenciaCegaWrapper = JapeFactory.dao("ConferenciaCega");
		JapeWrapper registroConferenciaWrapper = JapeFactory.dao("RegistroConferencia");

		Collection<DynamicVO> tarefasVO = tarefaWrapper.find(" this.NUCONFERENCIA = ? ", nuConferencia);
        for (DynamicVO tarefaVO : tarefasVO) {
            BigDecimal nuTarefa = tarefaVO.asBigDecimal("NUTAREFA");

            itemTarefaWrapper.deleteByCriteria("this.NUTAREFA = ? ", nuTarefa);
            tarefaWrapper.delete(nuTarefa);
        }

        this.deletaConferencia(nuConferencia);

        if (usaConferenciaParcial) {
            Collection<DynamicVO> conferenciasVO = conferenciaCegaWrapper.find("this.NURECEBIMENTO = ?", nuRecebimento);

            for (DynamicVO conferenciaVO : conferenciasVO) {
                this.deletaConferencia(conferenciaVO.asBigDecimal("NUCONFERENCIA"));
            }
        }

        registroConferenciaWrapper.deleteByCriteria(" this.NURECEBIMENTO = ? ", nuRecebimento);
	}

	/**
	 * Collector items and conference items are deleted before the ConferenciaCega header that owns
	 * them.
	 */
	private void deletaConferencia(BigDecimal nuConferencia) throws Exception {
	    JapeWrapper itemConferidoColetorWrapper = JapeFactory.dao("ItemConferidoColetor");
	    JapeWrapper itemConferenciaWrapper = JapeFactory.dao("ItemConferencia");
	    JapeWrapper conferenciaCegaWrapper = JapeFactory.dao("ConferenciaCega");

        itemConferidoColetorWrapper.deleteByCriteria(" this.NUCONFERENCIA = ? ", nuConferencia);
        itemConferenciaWrapper.deleteByCriteria(" this.NUCONFERENCIA = ? ", nuConferencia);

        conferenciaCegaWrapper.delete(nuConferencia);
    }

    private boolean ehDocaReutilizada(BigDecimal codDoca, BigDecimal nuRecebimento) throws Exception {
        // The statement is built once per helper instance and reused with new parameters on later
        // calls.
        if (sqlDocaUtilizadaRecebimento == null) {
            sqlDocaUtilizadaRecebimento = new NativeSql(this.jdbc);
            this.sqlDocaUtilizadaRecebimento.loadSql(LoaderSql.class, "RecebimentoHelper_queDocaReutilizada.sql");
            this.sqlDocaUtilizadaRecebimento.setReuseStatements(true);
        }

        this.sqlDocaUtilizadaRecebimento.setNamedParameter("CODDOCA", codDoca);
        this.sqlDocaUtilizadaRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
        ResultSet rsDocaRecebimento = null;
        try {
            rsDocaRecebimento = this.sqlDocaUtilizadaRecebimento.executeQuery();

            // Any returned row counts as the dock being reused.
            if (rsDocaRecebimento.next()) {
                return true;
            }
        } finally {
            JdbcUtils.closeResultSet(rsDocaRecebimento);
        }
        return false;
    }

    /**
     * Checks every receipt on the dock that is not in situation 6 and has at least one note with
     * STATUSNOTA other than 'C'. All blocking receipts are collected into one message and thrown
     * together. A situation-5 receipt with no blocker is marked CONCLUIDO as soon as it is met,
     * even if another receipt makes the call throw afterwards. Situations outside 0 to 5 are
     * ignored.
     */
    public void validaSituacaoDoca(BigDecimal codDoca, BigDecimal codEndDoca) throws Exception {
		StringBuffer erroMsgBuff = new StringBuffer();

		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");

		Collection<DynamicVO> recebimentosDocaVO = recebimentoWrapper.find(
				"this.CODDOCA = ? AND SITUACAO <> 6 AND EXISTS (SELECT RXN.NURECEBIMENTO FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = this.NURECEBIMENTO AND RXN.STATUSNOTA <> 'C')",
				codDoca);

		for (DynamicVO recebimentoVO : recebimentosDocaVO) {
			BigDecimal nuRecebimento = recebimentoVO.asBigDecimal("NURECEBIMENTO");
			switch (recebimentoVO.asInt("SITUACAO")) {
			case 0:
				this.concatMsgErro(erroMsgBuff,
						I18nServerSideBundle.getString("alertRecebimentoAguardandoConferencia", RecebimentoHelper.class, nuRecebimento));
				break;
			case 1:
				this.concatMsgErro(erroMsgBuff,
						I18nServerSideBundle.getString("alertRecebimentoEmProcessoConferencia", RecebimentoHelper.class, nuRecebimento));
				break;
			case 2:
				this.concatMsgErro(erroMsgBuff,
						I18nServerSideBundle.getString("alertRecebimentoNaoFinalizado", RecebimentoHelper.class, nuRecebimento));
				break;
			case 3:
				this.concatMsgErro(erroMsgBuff,
						I18nServerSideBundle.getString("alertRecebimentoAguardandoArmazenagem", RecebimentoHelper.class, nuRecebimento));
				break;
			case 4:
				this.concatMsgErro(erroMsgBuff,
						I18nServerSideBundle.getString("alertRecebimentoArmazenagemNaoConcluida", RecebimentoHelper.class, nuRecebimento));
				break;
			case 5:
				if (recebimentoVO.asBoolean("USACONFPARCIAL") && !recebimentoVO.asBoolean("CONFFINAL")) {
					this.concatMsgErro(erroMsgBuff,
							I18nServerSideBundle.getString("alertExisteConferenciaPendente", RecebimentoHelper.class, nuRecebimento));
				} else if (existeEstoqueNoEndereco(codEndDoca)) {
					this.concatMsgErro(erroMsgBuff, I18nServerSideBundle.getString("alertDocaComProdutosArmazenados", RecebimentoHelper.class));
				} else if (this.existeRegistroConferenciaPendente(nuRecebimento, recebimentoVO.asBigDecimal("NUTAREFA"))) {
					this.concatMsgErro(erroMsgBuff, "Recebimento ainda possui registro de conferência pendente.");
				} else {
					this.atualizaSituacaoRecebimento(nuRecebimento, SituacaoRecebimentoEnum.CONCLUIDO);
				}
				break;
			}
		}
		if (erroMsgBuff.length() > 0) {
			throw new Exception(I18nServerSideBundle.getString("alertDocaNaoLiberada", RecebimentoHelper.class, erroMsgBuff.toString()));
		}
	}

	/**
	 * Returns true only when the receipt has conference records and some destination address of
	 * the task is blocked ('S').
	 */
	private boolean existeRegistroConferenciaPendente(BigDecimal nuRecebimento, BigDecimal nuTarefa) throws Exception {
	    if (this.existeRegistroConferencia(nuRecebimento)) {
            ResultSet rsEndBloqueado = null;
            NativeSql queBuscaEndBloqueado = null;
            try {
                queBuscaEndBloqueado = new NativeSql(this.jdbc);
                queBuscaEndBloqueado.appendSql("SELECT 1 ");
                queBuscaEndBloqueado.appendSql("  FROM TGWITT ITT ");
                queBuscaEndBloqueado.appendSql(" INNER JOIN TGWEND ED ON (ED.CODEND = ITT.CODENDDESTINO) ");
                queBuscaEndBloqueado.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA ");
                queBuscaEndBloqueado.appendSql("   AND ED.BLOQUEADO = 'S' ");
                queBuscaEndBloqueado.setNamedParameter("NUTAREFA", nuTarefa);
                rsEndBloqueado = queBuscaEndBloqueado.executeQuery();
                return rsEndBloqueado.next();
            } finally {
                NativeSql.releaseResources(queBuscaEndBloqueado);
                JdbcUtils.closeResultSet(rsEndBloqueado);
            }
        }
        return false;
    }

    private void concatMsgErro(StringBuffer erroMsgBuff, String msg) {
		// Messages are separated by a newline, with none before the first.
		if (erroMsgBuff.length() > 0) {
			erroMsgBuff.append("\n");
		}

		erroMsgBuff.append(msg);
	}

	public void liberarDocaRecebimento(BigDecimal codDoca) throws Exception {
		// Zero and the configured undefined-dock code mean there is no real dock to release.
		if (codDoca.intValue() == 0 || codDoca.intValue() == MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida")) {
			return;
		}
        DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
		BigDecimal codEndDoca = docaVO.asBigDecimal("CODEND");
		String tipoDoca = docaVO.asString("TIPDOCA");

		// Any exception, including the validation error from validaSituacaoDoca, is swallowed, so
		// the dock simply stays unreleased.
		try {
			// True when TIPDOCA is "E" or "A", or any other substring of "E-A". A null TIPDOCA
			// throws and ends in the catch below.
			if ("E-A".indexOf(tipoDoca) > -1) {
				this.validaSituacaoDoca(codDoca, codEndDoca);

				if (this.existeEstoqueNoEndereco(codEndDoca)) {
					return;
				}
			}

			// A dock whose address still has open tasks is not released.
			if (this.existeTarefaEmAberto(codEndDoca)) {
				return;
			}

			this.liberarDoca(codDoca);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sets SITUACAO to 'L' through the persistent entity so the change is written to the Doca
	 * record.
	 */
	public void liberarDoca(BigDecimal codDoca) throws Exception {
        PersistentLocalEntity persistentEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
        DynamicVO docaVO = (DynamicVO) persistentEntity.getValueObject();
        docaVO.setProperty("SITUACAO", "L");
        persistentEntity.setValueObject((EntityVO) docaVO);
	}

	public boolean temNotasNaoConfirmada(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlBuscaNotasNaoConfirmadas = new NativeSql(this.jdbc);
		sqlBuscaNotasNaoConfirmadas.appendSql(" SELECT 1 ");
		sqlBuscaNotasNaoConfirmadas.appendSql(" \t  FROM TGWRXN RXN, TGFCAB CAB ");
		sqlBuscaNotasNaoConfirmadas.appendSql(" \tWHERE RXN.NURECEBIMENTO = :NURECEBIMENTO ");
		sqlBuscaNotasNaoConfirmadas.appendSql(" \t  AND RXN.NUNOTA = CAB.NUNOTA ");
		// Any note of the receipt whose header status is not 'L' counts as unconfirmed.
		sqlBuscaNotasNaoConfirmadas.appendSql(" \t  AND CAB.STATUSNOTA <> 'L' ");
		sqlBuscaNotasNaoConfirmadas.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		ResultSet rsNotasConfirmadas = null;
		try {
			rsNotasConfirmadas = sqlBuscaNotasNaoConfirmadas.executeQuery();

			if (rsNotasConfirmadas.next()) {
				return true;
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotasConfirmadas);
		}
		return false;
	}

    public boolean existeProdutoPesoVariavel(BigDecimal nuRecebimento) throws Exception {
		boolean ret = false;
        NativeSql sqlProdutoPesoVariavel = new NativeSql(this.jdbc);
        sqlProdutoPesoVariavel.appendSql(" SELECT 1 FROM TGWPPV PPV ");
        sqlProdutoPesoVariavel.appendSql("  WHERE PPV.NURECEBIMENTO = :NURECEBIMENTO");

        sqlProdutoPesoVariavel.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		ResultSet rsProdutoPesoVariavel = null;
		try {
            rsProdutoPesoVariavel = sqlProdutoPesoVariavel.executeQuery();

            ret = rsProdutoPesoVariavel.next();
        } finally {
            JdbcUtils.closeResultSet(rsProdutoPesoVariavel);
		}
		return ret;
	}

	public static boolean processaExplosaoLoteRecebimento(BigDecimal nuConferencia, BigDecimal nuRecebimento, BigDecimal codUsu, JdbcWrapper jdbc, EntityFacade dwfEntityFacade)
			throws Exception {
		// Delegates to the fuller overload with null in the extra fourth argument.
		return processaExplosaoLoteRecebimento(nuConferencia, nuRecebimento, codUsu, null, jdbc, dwfEntityFacade);
	}

}
