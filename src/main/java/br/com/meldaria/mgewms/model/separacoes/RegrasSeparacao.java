/*
 * Base for WMS picking (separation) generation: subclasses implement gerarSeparacao and call the
 * protected helpers here to write a separation header, order links, per-order-line pick
 * quantities, a task header and task items. persistirSeparacaoTGWSEP and persistirTarefaTGWTAR
 * return the keys assigned on creation, which the link, line and task-item methods take as
 * parameters. Writing a task item also confirms pending replenishments for the picking address,
 * books the stock movement through WmsHelper, and links the item to pending inbound tasks when
 * origin stock is short. Several NativeSql statements are built lazily on first use and kept in
 * fields, so an instance carries state between calls.
 */
package br.com.meldaria.mgewms.model.separacoes;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.builders.WMSPicking;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelper;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelperNew;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Subclasses supply the separation algorithm; the collaborators passed to the constructor are
 * shared by every helper, so all writes go through the same EntityFacade and JdbcWrapper.
 */
public abstract class RegrasSeparacao {
	/**
	 * Column and named-parameter names shared by the SQL text and the VO property keys, so a
	 * query's parameter name and the property it fills cannot drift apart.
	 */
	private static final String SITUACAO = "SITUACAO";
	private static final String SEQUENCIA = "SEQUENCIA";
	private static final String NUTAREFA = "NUTAREFA";
	private static final String NUNOTA = "NUNOTA";
	private static final String CONTROLE = "CONTROLE";
	private static final String CODPROD = "CODPROD";
	private static final String NUSEPARACAO = "NUSEPARACAO";
	protected static final String CODAREASEP = "CODAREASEP";
	protected static final String CODAREACONF = "CODAREACONF";
	protected static final String QTDORIG = "QTDORIG";

	protected final ExtratoTarefas extratoTarefas ;
	protected final EntityFacade dwfEntityFacade ;
	protected final JdbcWrapper jdbc ;
	protected final ExpedicaoMercadoriaHelper expedicaoHelper;

	/**
	 * Written as CODTAREFA on every task header created by persistirTarefaTGWTAR.
	 */
	protected static final BigDecimal SEPARACAO = BigDecimal.valueOf(3);

	/**
	 * Bound to the user authenticated at construction and used for every stock movement this
	 * instance books.
	 */
	private WmsHelper wmsHelper ;
	/**
	 * These four statements stay null until their method first runs; afterwards the same statement
	 * is rebound with new parameters on each call.
	 */
	private NativeSql sqlProximaSeqIte;
	private NativeSql sqlTarefasEntradasPendentes;
	private NativeSql queEndAreaConf;
	private NativeSql queExisteNotaSeparacao;

	/**
	 * Requires an authenticated context, since AuthenticationInfo.getCurrent() is read here to
	 * build the WmsHelper.
	 */
	public RegrasSeparacao(ExpedicaoMercadoriaHelper expedicaoHelper, ExtratoTarefas extratoTarefas, EntityFacade dwfEntityFacade,
			JdbcWrapper jdbc) throws Exception {
		this.expedicaoHelper = expedicaoHelper;
		this.extratoTarefas = extratoTarefas;
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		this.wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
	}

	abstract void gerarSeparacao() throws Exception;

	/**
	 * Creates the Separacao entity with default values: the helper's separation date or today at
	 * midnight, situation zero, the helper's wave code and the current user. Entries in params are
	 * applied afterwards, so any key there, even SITUACAO or DTSEPARACAO, overrides the defaults.
	 */
	protected BigDecimal persistirSeparacaoTGWSEP(Map<String, Object> params) throws Exception{


		DynamicVO separacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Separacao");

		// A null date from the helper falls back to the current timestamp with its time part
		// cleared.
		separacaoVO.setProperty("DTSEPARACAO", expedicaoHelper.getDtSeparacao() != null ? expedicaoHelper.getDtSeparacao() : TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
		separacaoVO.setProperty("SITUACAO", BigDecimal.ZERO);
		separacaoVO.setProperty("DTALTER", TimeUtils.getNow());

		separacaoVO.setProperty("CODONDA", expedicaoHelper.getCODONDA());
		separacaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		separacaoVO.setProperty("SITUACAO", BigDecimal.ZERO);

		for (Map.Entry<String, Object> e : params.entrySet()) {
			separacaoVO.setProperty(e.getKey(), e.getValue());
		}

		dwfEntityFacade.createEntity("Separacao", (EntityVO) separacaoVO);
		
		// NUSEPARACAO is read after createEntity because the key is filled in by the creation.
		return separacaoVO.asBigDecimal(NUSEPARACAO);

	}

	/**
	 * Writes at most one NotaSeparacao row per (separation, order) pair by checking TGWSXN first,
	 * so calling it once per item of the same order is harmless. Any failure is rethrown unchecked
	 * as a RuntimeException.
	 */
	protected void persistirPedidoSeparacaoTGWSXN(BigDecimal nuSeparacao, ExtratoProdutos.ItemPedido itemPedido) {
		try {
			
			if (queExisteNotaSeparacao == null) {
				queExisteNotaSeparacao = new NativeSql(jdbc);
				queExisteNotaSeparacao.setReuseStatements(true);
				queExisteNotaSeparacao.appendSql(" SELECT 1 FROM TGWSXN SXN WHERE SXN."+NUSEPARACAO+" = :NUSEPARACAO AND SXN."+NUNOTA+" = :NUNOTA ");
			}
			queExisteNotaSeparacao.setNamedParameter(NUSEPARACAO, nuSeparacao);
			queExisteNotaSeparacao.setNamedParameter(NUNOTA, BigDecimal.valueOf(itemPedido.getNuNota()));
			
			ResultSet rs = queExisteNotaSeparacao.executeQuery();
			
			// No existing link for this pair, so one is created.
			if (!rs.next()) {
				DynamicVO notaSeparacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotaSeparacao");
				notaSeparacaoVO.setProperty(NUSEPARACAO, nuSeparacao);
				notaSeparacaoVO.setProperty(NUNOTA, BigDecimal.valueOf(itemPedido.getNuNota()));
			
				dwfEntityFacade.createEntity("NotaSeparacao", (EntityVO) notaSeparacaoVO);
			}

			JdbcUtils.closeResultSet(rs);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Distributes one pick over the matching order lines (same order, product and control) and
	 * writes an ItemNotaWMS row per line covered. The pega's registered quantity is the running
	 * total, so later calls with the same pega only get what remains. Example: pick of 12 in the
	 * order unit, 5 already registered; line A with QTD 10 and QTDWMS 6 gets min(7, 4) = 4
	 * (registered 9), line B with 10 pending gets min(3, 10) = 3 (registered 12), and later lines
	 * get nothing.
	 */
	protected void persistirItemPedidosSeparacaoTGWITE(BigDecimal nuSeparacao, ExtratoProdutos.ItemPedido itemPedido, WMSPicking.PegaPorEndereco pega) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.setIdStatementFromCache("persistirTGWITE");
		sql.appendSql(" SELECT ");
		sql.appendSql("    ITE.SEQUENCIA, ");
		sql.appendSql("    ITE.QTDWMS, ");
		// Pending quantity of the order line: negotiated minus delivered minus checked, with null
		// treated as 0.
		sql.appendSql("    nullvalue ( (ITE.QTDNEG - ITE.QTDENTREGUE - ITE.QTDCONFERIDA), 0) AS QTD ");
		sql.appendSql("   FROM TGFITE ITE, TGFCAB CAB, TGFTOP TPO ");
		sql.appendSql("   WHERE CAB.NUNOTA = :NUNOTA ");
		sql.appendSql("     AND ITE.NUNOTA = CAB.NUNOTA ");
		sql.appendSql("     AND ITE.CODPROD = :CODPROD ");
		sql.appendSql("     AND ITE.CONTROLE = :CONTROLE ");
		sql.appendSql("     AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
		sql.appendSql("     AND CAB.DHTIPOPER = TPO.DHALTER ");
		// Non-transfer movements use lines with positive sequence; transfers use positive lines
		// when TRANSFWMS is 'O' and negative lines when it is 'D'.
		sql.appendSql("     AND (((CAB.TIPMOV <> 'T') AND (ITE.SEQUENCIA > 0)) ");
		sql.appendSql("            OR");
		sql.appendSql("          ((CAB.TIPMOV  = 'T') AND (TPO.TRANSFWMS = 'O') AND (ITE.SEQUENCIA > 0)) ");
		sql.appendSql("      \t   OR");
		sql.appendSql("          ((CAB.TIPMOV  = 'T') AND (TPO.TRANSFWMS = 'D') AND (ITE.SEQUENCIA < 0)) ");
		sql.appendSql("         ) ");
		sql.setReuseStatements(true);

		sql.setNamedParameter("NUNOTA", itemPedido.getNuNota());
		sql.setNamedParameter("CODPROD", ( itemPedido.getCodprod()));
		sql.setNamedParameter("CONTROLE", (itemPedido.getControle()));

		ResultSet rset = sql.executeQuery();
		try {

		double qtdAEnviar;
		double qtdPegaUnPad;
		double qtdWms;
		while (rset.next()) {
			// The amount already sent to the WMS is subtracted, so a line that is fully registered
			// yields zero or less and is skipped.
			qtdAEnviar = rset.getDouble("QTD") - rset.getDouble("QTDWMS");
			// The pick quantity is converted from the picking address unit to the order line's
			// unit before it is compared with the line quantities.
			qtdPegaUnPad = pega.getPicking().getUnidade().buildQuantidade(pega.getQtd()).convertTo(itemPedido.getQuantidade().getUn()).getQtd();
			qtdWms = Math.min(qtdPegaUnPad - pega.getQtdRegistrado(), qtdAEnviar);

			// Both the amount for this line and the unregistered remainder of the pick must be
			// positive, which stops over-registered lines or an exhausted pick from writing rows.
			if ((qtdWms > 0) && ((qtdPegaUnPad - pega.getQtdRegistrado()) > 0)) {
				DynamicVO itemNotaWMSVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaWMS");

				itemNotaWMSVO.setProperty(NUSEPARACAO, nuSeparacao);				
				itemNotaWMSVO.setProperty(NUNOTA, BigDecimal.valueOf(itemPedido.getNuNota()));
				itemNotaWMSVO.setProperty("SEQNOTA", rset.getBigDecimal(SEQUENCIA));
				itemNotaWMSVO.setProperty("QTDWMS", BigDecimal.valueOf(qtdWms));

				// Sequence is MAX+1 within the separation, queried before each insert, so rows
				// created in this loop get consecutive numbers.
				BigDecimal sequenciaWMS = proximaSequenciaItemNotaWMS(itemNotaWMSVO.asBigDecimal(NUSEPARACAO));
				
				itemNotaWMSVO.setProperty(SEQUENCIA, sequenciaWMS);

				dwfEntityFacade.createEntity("ItemNotaWMS", (EntityVO) itemNotaWMSVO);

				// Adds to the pega's running total, which the next row and any later call read.
				pega.setQtdRegistrado(pega.getQtdRegistrado() + qtdWms);
			}
		}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Creates an open ("A") task header of the SEPARACAO kind for the current user and returns the
	 * NUTAREFA filled in on creation.
	 */
	protected BigDecimal persistirTarefaTGWTAR() throws Exception {
		DynamicVO tarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
		tarefaVO.setProperty("CODTAREFA", SEPARACAO);
		tarefaVO.setProperty(SITUACAO, "A");
		tarefaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		tarefaVO.setProperty("DTALTER", TimeUtils.getNow());
		tarefaVO.setProperty("DTTAREFA", TimeUtils.getNow());
		dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarefaVO);
		
		return tarefaVO.asBigDecimal(NUTAREFA);
		
	}  
	
	/**
	 * Creates one open task item that moves the pega's quantity from its picking address to
	 * codEndDestino, then runs in order: replenishment confirmation for that picking address, the
	 * stock movement for this item, and dependency links to pending inbound tasks. The caller
	 * supplies sequencia, so keeping it unique within nuTarefa is the caller's job.
	 */
	protected void persistirItensTarefaTGWITT(WMSPicking.PegaPorEndereco pega, BigDecimal nuTarefa, BigDecimal codEndDestino, BigDecimal codEmp,
			int sequencia) throws Exception {
		ItemTarefaVO itemTarefaSepVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);

		// Quantity expressed through the picking address unit; origin and destination both get
		// this value rounded to 4 decimals, while QTDVOLPAD keeps the raw pega quantity.
		double qtdVolPicking = pega.getPicking().getUnidade().buildQuantidade(pega.getQtd()).getQtd();

		itemTarefaSepVO.setCODEMP(codEmp);
		itemTarefaSepVO.setNUTAREFA(nuTarefa);
		itemTarefaSepVO.setSEQUENCIA(BigDecimal.valueOf(sequencia));
		itemTarefaSepVO.setCODENDDESTINO(codEndDestino);
		itemTarefaSepVO.setCODPROD(pega.getPicking().getCodProd());
		itemTarefaSepVO.setCONTROLE(pega.getPicking().getControle());
		itemTarefaSepVO.setCODENDORIGEM(BigDecimal.valueOf(pega.getPicking().getCodEnd()));
		itemTarefaSepVO.setQTDORIG(BigDecimalUtil.getRounded(BigDecimal.valueOf(qtdVolPicking), 4));
		itemTarefaSepVO.setCODVOLORIG(pega.getPicking().getUnidade().getDescricao());
		itemTarefaSepVO.setQTDDEST(BigDecimalUtil.getRounded(BigDecimal.valueOf(qtdVolPicking), 4));
		itemTarefaSepVO.setCODVOLDEST(pega.getPicking().getUnidade().getDescricao());
		itemTarefaSepVO.setCODLOCAL(BigDecimal.ZERO);
		itemTarefaSepVO.setSITUACAO("A");
		itemTarefaSepVO.setTIPTAREFA("A");
		itemTarefaSepVO.setProperty("QTDVOLPAD", BigDecimal.valueOf(pega.getQtd()));

		dwfEntityFacade.createEntity("ItemTarefa", itemTarefaSepVO);

		this.persistirRessuprimento(pega.getPicking(), codEmp);
		this.persistirMovimentoEstoqueWMS(itemTarefaSepVO);
		this.persistirDependentesTGWTDP(itemTarefaSepVO);
	}

	/**
	 * Builds one task-item VO per pending refill of the picking address, from the buffer address
	 * in the buffer's unit to the picking address with QTDDEST converted to the picking unit, at
	 * priority 1. The VOs are not created here; they are passed as a batch to the helper chosen by
	 * the parameter.
	 */
	private void persistirRessuprimento(WMSPicking.EstoqueEndereco picking, BigDecimal codEmp) throws Exception {
		Collection<ItemTarefaVO> itensRessuprimento = new ArrayList<ItemTarefaVO>();

		Collection<WMSPicking.ItemReabastecimento> reabastecimentos = picking.getReabastecimentos();
		ItemTarefaVO itemRessuprimentoVO ;
		if (!reabastecimentos.isEmpty()) {			
			WMSPicking.EstoqueEndereco pulmao ;
			
			for (WMSPicking.ItemReabastecimento ir : reabastecimentos) {
				pulmao = ir.getPulmao();

				itemRessuprimentoVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
				itemRessuprimentoVO.setAceptTransientProperties(true);

				itemRessuprimentoVO.setProperty("CODENDORIGEM", BigDecimal.valueOf(pulmao.getCodEnd()));
				itemRessuprimentoVO.setProperty("CODENDDESTINO", BigDecimal.valueOf(picking.getCodEnd()));
				itemRessuprimentoVO.setProperty("CODPROD", picking.getCodProd());
				itemRessuprimentoVO.setProperty(QTDORIG, BigDecimalUtil.getRounded(BigDecimal.valueOf(ir.getQtdReab().getQtd()), 4));
				itemRessuprimentoVO.setProperty("CODVOLORIG", pulmao.getUnidade().getDescricao());
				itemRessuprimentoVO.setProperty("QTDDEST", BigDecimalUtil.getRounded(BigDecimal.valueOf(ir.getQtdReab().convertTo(picking.getUnidade()).getQtd()), 4));
				itemRessuprimentoVO.setProperty("CODVOLDEST", picking.getUnidade().getDescricao());
				itemRessuprimentoVO.setProperty(SITUACAO, "A");
				itemRessuprimentoVO.setProperty("CODEMP", codEmp);
				itemRessuprimentoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
				itemRessuprimentoVO.setProperty("CONTROLE", picking.getControle());
				itemRessuprimentoVO.setProperty("PRIORIDADE", BigDecimal.ONE);

				itensRessuprimento.add(itemRessuprimentoVO);
			}
		}

		// Confirmation runs only when at least one refill was collected.
		if (!itensRessuprimento.isEmpty()) {

			// O Parâmetro mgewms.habilita.nova.rotina.ressuprimento poderá ser utilizado para
			// chamar respectivamente as nova versão do ressuprimento do
			// próprio MGE.
			if (MGECoreParameter.getParameterAsBoolean("mgewms.habilita.nova.rotina.ressuprimento")) {
				RessuprimentoHelperNew resHelper = new RessuprimentoHelperNew(dwfEntityFacade, jdbc);
				resHelper.confirmarTarefasRessuprimento(itensRessuprimento, AuthenticationInfo.getCurrent().getUserID(), false, true);
			} else {
				RessuprimentoHelper resHelper = new RessuprimentoHelper();
				resHelper.setRessuprimentoCorretivo(true);
				resHelper.confirmarTarefasRessuprimento(itensRessuprimento, AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade, jdbc);
			}
		}

		// Cleared even when nothing was confirmed, so a later pick from the same address object
		// cannot confirm the same refills again.
		picking.getReabastecimentos().clear();
	}

	/**
	 * Loads origin stock by company, local, control, address, product, unit and a zero final key
	 * part; available = ESTOQUE minus SAIDASPEND. When that is below QTDORIG, the item is linked
	 * to every pending inbound task returned for its origin, with QTDDEP set to that task's
	 * QTDVOLPAD. Example: ESTOQUE 10, SAIDASPEND 8, QTDORIG 5 gives 2 < 5, so links are written;
	 * with QTDORIG 2 none are.
	 */
	protected void persistirDependentesTGWTDP(ItemTarefaVO itemTarefaVO) throws Exception {
		DynamicVO estoqueAtualVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco", new Object[] { itemTarefaVO.getCODEMP(), itemTarefaVO.getCODLOCAL(),
				itemTarefaVO.getCONTROLE(), itemTarefaVO.getCODENDORIGEM(), itemTarefaVO.getCODPROD(), itemTarefaVO.getCODVOLORIG(), BigDecimal.ZERO });
		BigDecimal qtdEstoqueAtual = estoqueAtualVO.asBigDecimal("ESTOQUE").subtract(estoqueAtualVO.asBigDecimal("SAIDASPEND"));

		if (qtdEstoqueAtual.doubleValue() < itemTarefaVO.asDouble(QTDORIG)) {
			Collection<TarefaEntradaEstoque> tarefasEntradaEstoque = this.getTarefasEntradasPendentes(itemTarefaVO);

			for (TarefaEntradaEstoque tarefaEntradaEstoque : tarefasEntradaEstoque) {
				DynamicVO tarefaDependenteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente");
				tarefaDependenteVO.setProperty("NUTAREFADEP", itemTarefaVO.getNUTAREFA());
				tarefaDependenteVO.setProperty("SEQUENCIADEP", itemTarefaVO.getSEQUENCIA());
				tarefaDependenteVO.setProperty(NUTAREFA, tarefaEntradaEstoque.getNuTarefa());
				tarefaDependenteVO.setProperty(SEQUENCIA, tarefaEntradaEstoque.getSequencia());
				tarefaDependenteVO.setProperty("QTDDEP", tarefaEntradaEstoque.getQtdDestino());

				dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) tarefaDependenteVO);
			}
		}
	}

	/**
	 * Books the movement with the item's own origin and destination quantities; the last argument
	 * is passed as null.
	 */
	protected void persistirMovimentoEstoqueWMS(DynamicVO itemTarefaVO) throws Exception {
		wmsHelper.atualizaEstoqueTarefa(itemTarefaVO, itemTarefaVO.asBigDecimal(QTDORIG), itemTarefaVO.asBigDecimal("QTDDEST"), null);
	}

	/**
	 * Returns MAX(SEQUENCIA)+1 for the separation, 1 when it has no rows yet, and zero only if the
	 * query returns no row at all.
	 */
	private BigDecimal proximaSequenciaItemNotaWMS(BigDecimal nuSeparacao) throws Exception {
		ResultSet rsetProximaSeqIte = null;
		BigDecimal proximaSequencia = BigDecimal.ZERO;

		try {
			if (sqlProximaSeqIte == null) {
				sqlProximaSeqIte = new NativeSql(jdbc);
				sqlProximaSeqIte.appendSql("SELECT nullValue(MAX(SEQUENCIA) + 1, 1) FROM TGWITE WHERE NUSEPARACAO = :NUSEPARACAO");
				sqlProximaSeqIte.setReuseStatements(true);
			}

			sqlProximaSeqIte.setNamedParameter(NUSEPARACAO, nuSeparacao);

			rsetProximaSeqIte = sqlProximaSeqIte.executeQuery();
			if (rsetProximaSeqIte.next()) {
				proximaSequencia = BigDecimalUtil.getValueOrZero(rsetProximaSeqIte.getBigDecimal(1));
			}

		} finally {
			JdbcUtils.closeResultSet(rsetProximaSeqIte);
		}

		return proximaSequencia;
	}

	/**
	 * Lists open task items (situation not 'F' or 'C') whose destination is the given item's
	 * origin address and whose product matches, restricted to task codes 4 or 15, or 5 with no
	 * TGWTRA row tied to a receipt. Each row becomes a TarefaEntradaEstoque carrying task number,
	 * sequence and QTDVOLPAD.
	 */
	private Collection<TarefaEntradaEstoque> getTarefasEntradasPendentes(ItemTarefaVO itemTarefaVO) throws Exception {
		Collection<TarefaEntradaEstoque> tarefasEntradaEstoque = new ArrayList<TarefaEntradaEstoque>();
		ResultSet rsetTarefasEntradasPendentes = null;
		TarefaEntradaEstoque tarefaEntradaPicking ;

		try {
			if (sqlTarefasEntradasPendentes == null) {
				sqlTarefasEntradasPendentes = new NativeSql(jdbc);
				sqlTarefasEntradasPendentes.appendSql(" SELECT ITT.NUTAREFA, ITT.SEQUENCIA, ITT.QTDVOLPAD");
				sqlTarefasEntradasPendentes.appendSql(" FROM TGWITT ITT, TGWTAR TAR ");
				sqlTarefasEntradasPendentes.appendSql(" WHERE ITT.NUTAREFA = TAR.NUTAREFA ");
				sqlTarefasEntradasPendentes.appendSql("   AND (TAR.CODTAREFA IN (4, 15) OR (TAR.CODTAREFA = '5' AND NOT EXISTS (SELECT 1 FROM TGWTRA TRA WHERE TRA.NUTAREFA = TAR.NUTAREFA AND NURECEBIMENTO IS NOT NULL))) ");
				sqlTarefasEntradasPendentes.appendSql("   AND ITT.CODENDDESTINO = :CODENDDESTINO ");
				sqlTarefasEntradasPendentes.appendSql("   AND ITT.CODPROD = :CODPROD ");
				// Binding a single space makes the first test true and drops the control filter,
				// which is how the else branch below matches any control.
				sqlTarefasEntradasPendentes.appendSql("   AND (:CONTROLE = ' ' OR ITT.CONTROLE = :CONTROLE) ");
				sqlTarefasEntradasPendentes.appendSql("\t  AND ITT.SITUACAO NOT IN ('F', 'C') ");
				sqlTarefasEntradasPendentes.setReuseStatements(true);
			}

			sqlTarefasEntradasPendentes.setNamedParameter("CODENDDESTINO", itemTarefaVO.getCODENDORIGEM());
			sqlTarefasEntradasPendentes.setNamedParameter("CODPROD", itemTarefaVO.getCODPROD());
			
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemTarefaVO.getCODPROD() });

			// Control filters only when the item has one and the product's TIPCONTEST is not "L";
			// otherwise the space sentinel is bound.
			if (StringUtils.isNotEmpty(itemTarefaVO.getCONTROLE()) && !"L".equals(produtoVO.asString("TIPCONTEST"))) {
				sqlTarefasEntradasPendentes.setNamedParameter(CONTROLE, itemTarefaVO.getCONTROLE());
			} else {
				sqlTarefasEntradasPendentes.setNamedParameter(CONTROLE, " ");
			}

			rsetTarefasEntradasPendentes = sqlTarefasEntradasPendentes.executeQuery();
			while (rsetTarefasEntradasPendentes.next()) {
				tarefaEntradaPicking = new TarefaEntradaEstoque();
				tarefaEntradaPicking.nuTarefa = rsetTarefasEntradasPendentes.getBigDecimal(NUTAREFA);
				tarefaEntradaPicking.sequencia = rsetTarefasEntradasPendentes.getBigDecimal(SEQUENCIA);
				tarefaEntradaPicking.qtdDestino = rsetTarefasEntradasPendentes.getBigDecimal("QTDVOLPAD");

				tarefasEntradaEstoque.add(tarefaEntradaPicking);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTarefasEntradasPendentes);
		}

		return tarefasEntradaEstoque;
	}

	/**
	 * Addresses are taken from each range of the conference area that is marked EXCLCONF 'S',
	 * unblocked and active. Each candidate costs one stock check. Returning from inside the loop
	 * still closes the result set through finally, and callers get zero when every candidate holds
	 * stock or none exist.
	 */
	protected BigDecimal getEnderecoAreaConf(BigDecimal codAreaConf) throws Exception {
		// Procura endereço de conferência na área correspondente
		// O primeiro endereço, em ordem, sem estoque é o endereço de conferência
		ResultSet rsEndAreaConf = null;

		try {
			if (queEndAreaConf == null) {
				queEndAreaConf = new NativeSql(jdbc);
				queEndAreaConf.setReuseStatements(true);

				queEndAreaConf.appendSql(" SELECT E.CODEND ");
				queEndAreaConf.appendSql("  FROM TGWEAC EAC, TGWEND E, TGWEND E1, TGWEND E2 ");
				queEndAreaConf.appendSql("  WHERE EAC."+CODAREACONF+" = :"+CODAREACONF+" ");
				queEndAreaConf.appendSql("    AND EAC.CODENDINI = E1.CODEND ");
				queEndAreaConf.appendSql("    AND EAC.CODENDFIM = E2.CODEND ");
				queEndAreaConf.appendSql("    AND E.ENDERECO BETWEEN E1.ENDERECO AND E2.ENDERECO ");
				queEndAreaConf.appendSql("    AND E.EXCLCONF = 'S' ");
				queEndAreaConf.appendSql("    AND E.BLOQUEADO = 'N' ");
				queEndAreaConf.appendSql("    AND E.ATIVO = 'S' ");
				queEndAreaConf.appendSql("  ORDER BY E.ENDERECO ");
			}

			queEndAreaConf.setNamedParameter(CODAREACONF, codAreaConf);

			rsEndAreaConf = queEndAreaConf.executeQuery();
			while (rsEndAreaConf.next()) {
				if (!WmsHelper.existeEstoqueEndereco(rsEndAreaConf.getBigDecimal("CODEND"))) {
					return rsEndAreaConf.getBigDecimal("CODEND");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsEndAreaConf);
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Resolves the separation area in this order: the product's own area, then the company-product
	 * record, then the area of the first pega's picking address, failing with
	 * IllegalStateException naming the product. The third step needs at least one pega on the
	 * item.
	 */
	protected DynamicVO getAreaSepProduto(ExtratoProdutos.ItemPedido itemPedido) throws Exception {

		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", Long.valueOf(itemPedido.getCodprod()));

		DynamicVO areaSepVO = prodVO.asDymamicVO("AreaSeparacao");
		if (areaSepVO == null) {
			DynamicVO empProdAreaSep;
			try {
				// Any exception from this lookup is swallowed, so a missing company-product record
				// just moves on to the next fallback.
				empProdAreaSep = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoArea", new Object[] { itemPedido.getCodEmp(), Long.valueOf(itemPedido.getCodprod()) });
				areaSepVO = empProdAreaSep.asDymamicVO("AreaSeparacao");
			} catch (Exception e) { 
			}
		}
		
		if (areaSepVO == null) {
			WMSPicking.PegaPorEndereco pegaPicking = itemPedido.getPegas().iterator().next();
			areaSepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao", pegaPicking.getPicking().getCodAreaSep());
		}
		
		if (areaSepVO == null) {
			throw new javax.resource.spi.IllegalStateException(String.format("Produto %s não possui area de separação vinculada, verifique o cadastro de Produto.", prodVO.asBigDecimal("CODPROD")));
		}


		return areaSepVO;
	}

	/**
	 * Value holder filled by getTarefasEntradasPendentes; qtdDestino carries the inbound task's
	 * QTDVOLPAD and becomes QTDDEP on the dependency row.
	 */
	protected class TarefaEntradaEstoque {
		BigDecimal nuTarefa;
		BigDecimal sequencia;
		BigDecimal qtdDestino;

		public BigDecimal getNuTarefa() {
			return nuTarefa;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}
		
		public BigDecimal getQtdDestino() {
			return qtdDestino;
		}
		
	}

	/**
	 * Plain holder of order-level keys with package-visible fields and no accessors.
	 */
	protected class InfoPedido {
		BigDecimal numNota;
		BigDecimal ordemCarga;
		BigDecimal codEmp;
		BigDecimal codEmpOC;
		BigDecimal codDoca;
		BigDecimal codEnd;
	}
}
