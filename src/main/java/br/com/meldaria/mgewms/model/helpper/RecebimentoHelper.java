/*
 * Runs the WMS receiving flow on one JdbcWrapper and EntityFacade. The screens first read XML from
 * buscaProdutosComDivergencia and buscaItemNotaRecebimento, which compare counted and invoiced
 * quantities. The chosen actions come back through atualizaDiferencaItemConferencia,
 * registraDevolucao or enviarParaRecontagem, and efetivaRecebimento then posts dock stock,
 * confirms notes, issues return and surplus notes, and may conclude the receipt and free the dock.
 * A second path works from per-UMA scan records: insereRegistroConferencia accumulates them,
 * fecharRegistroVolume turns them into conference items, dock stock and a storage queue entry, and
 * processaConferencia closes receipts whose counts match. The static lot-explosion methods can
 * leave shortfall work in thread-local state, which processaNotaAjusteExplosaoLote must later run
 * and clear.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgewms.model.queue.GeradorTarefaArmazenagemQueue;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.DistribuidorLotes;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.exceptions.ExplosaoLoteException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ConferenciaCegaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.DocaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Element;

/**
 * Builds the XML read by the receiving-conference screens: divergences between the counted
 * quantities and the fiscal notes of a receipt, and the note items of a receipt.
 *
 * Builds receiving-check grid rows and devolution data, and answers the task and receipt-state
 * checks. Each NativeSql is created on first use and kept for the helper's lifetime with statement
 * reuse, so every call must rebind all of its named parameters.
 *
 * Receipt conference operations: recording count differences and returns per item, effecting the
 * receipt, and building the recount map data.
 *
 * Handles WMS receipt steps: reading the receipt's notes, generating return notes for refused
 * material and placing conferred stock at the dock address.
 *
 * Lot explosion for WMS receipts. Lotless note items are split into items per conferred lot, and
 * their origin links are rebuilt to match.
 *
 * Receiving-conference operations: accumulating scanned quantities per UMA and closing a UMA into
 * conference items, dock stock and the storage task queue.
 */
public class RecebimentoHelper {

	public static final int TIPO_TAREFA_REABASTECIMENTO = 4;

	/**
	 * STATUSCONF value written at the start of efetivaRecebimento once the receipt is not waiting
	 * for recount; finalizarRecontagem writes the same zero directly when a recount ends.
	 */
	private static final BigDecimal CONFERENCIA_SUCESSO = BigDecimal.ZERO;

	/**
	 * Valor de 'STATUSCONF': problema na confirmação da nota.
	 */
	private static final BigDecimal CONFERENCIA_PROBLEMA_CONFIRMACAO_NOTA = BigDecimalUtil
			.valueOf(2L);

	/**
	 * Written to STATUSCONF of the Recebimento at the end of enviarParaRecontagem.
	 *
	 * Valor de 'STATUSCONF': aguardando recontagem.
	 * Com esse valor o método efetivaRecebimento não efetiva o recebimento.
	 */
	private static final BigDecimal CONFERENCIA_AGUARDANDO_RECONTAGEM = BigDecimalUtil
			.valueOf(3L);

	/**
	 * Action codes sent as CODACAO in the rows built by buildCamposGrid and read back by
	 * getPedidosComDivergencia and registraDevolucao. The numbers travel through the screen and
	 * return unchanged, so they must stay in step with what the screen posts back.
	 */
	private static final int RECONTAR = 1;
	private static final int DEVOLVER_AVARIA = 2;
	private static final int DEVOLVER_ITEM = 3;
	private static final int DEVOLVER_FALTA = 4;
	private static final int DEVOLVER_FALTA_AVARIA = 7;

	private static final String ABERTA = "A";
	private static final String AUTOMATICA = "A";

	/**
	 * Resolved once, when the class is first loaded, not on each call; devolverTudo writes it to
	 * the receipt's OBSERVACAO when it concludes a full return.
	 */
	private static final String MSG_DEVOLUCAO_TOTAL = I18nServerSideBundle.getString(
			"alertRecebimentoCocluidoAutomaticamenteDevolucaoTotalNota", RecebimentoHelper.class);


	/**
	 * Pairs a product and origin sequence with its ERP lot item.
	 *
	 * One adjustment item. seqOrigem is the note sequence of an altered item, or 0 for a new one.
	 *
	 * Holds a product code, an origin sequence and the ItemERP passed in. Fields are set only in
	 * the constructor.
	 */
	public static class InfoItemAjuste {
		private long codProd, seqOrigem;
		private DistribuidorLotes.ItemERP itemERP;

		public InfoItemAjuste(long codProd, long seqOrigem,
		                      DistribuidorLotes.ItemERP itemERP) {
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
	 * Deferred step registered by processaExplosaoLoteRecebimento when it runs for a single
	 * product. processaNotaAjusteExplosaoLote later calls it to emit the shortfall adjustment
	 * notes gathered so far in the request.
	 */
	public static interface CallbackExplosaoLote {
		public void processarAjustesFalta() throws Exception;
	}

	private NativeSql sqlExisteEstoqueEndereco;
	private NativeSql sqlItemNotaDevolucao;
	private NativeSql sqlPedidosComDivergencia;
	private NativeSql sqlBuscaTipoControleEstoque;
	private NativeSql sqlExisteTarefaRecontagem;
	private NativeSql sqlProdutoPertenceNotaRec;
	private NativeSql sqlTarefasEmAbertoEnd;
	private NativeSql sqlTarefaIniciadas;
	private NativeSql sqlTarefaDeTransferencia;
	private NativeSql sqlDocaUtilizadaRecebimento;

	/**
	 * Set once in the constructor and used by every instance method, so the caller owns the
	 * transaction and connection these writes run in.
	 */
	private EntityFacade dwfEntityFacade;
	private WmsHelper wmsHelper;
	private JdbcWrapper jdbc;

	/**
	 * Per thread, so the callback and the map below belong to the request that set them.
	 */
	private static final ThreadLocal<CallbackExplosaoLote> callbackExplosaoLote = new ThreadLocal<CallbackExplosaoLote>();

	/**
	 * Per thread, shared by every call of one request. It is emptied only by processaNotaAjusteExplosaoLote.
	 */
	private static final ThreadLocal<Map<Long, List<InfoItemAjuste>>> finalMapListLotesAjusteFalta = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Plain holder for one grid row; quantities are already rounded to the product's DECQTD
	 * decimals.
	 *
	 * One row of the receiving-check grid. Quantities are primitive doubles, while qtdDivergencia
	 * is a Double and may be null.
	 */
	public static class ProdutoRecebimento {
		public String controleConf;
		public java.math.BigDecimal codProd;
		public String descProd;
		public String codBarra;
		public java.math.BigDecimal sequencia;
		public String controle;
		public double qtdNota;
		public double qtdConferida;
		public double qtdAvaria;
		public String divergencia;
		/**
		 * Stays null for items with no conference row, so buildCamposGrid then emits
		 * QTDDIVERGENCIA with no value for those rows.
		 */
		public Double qtdDivergencia;
		public String dtVal;
		public String dtValMin;
	}

	/**
	 * Needs an authenticated user on the current thread, because WmsHelper is built with that
	 * user's ID. It also registers the facade and jdbc with WmsHelper.CacheCenter, whose stock
	 * updater and SQL cache are used later by efetivaEstoqueEndereco, excluirTarefas,
	 * permiteProdutoVinculado and utilizaRegistroConferencia.
	 */
	public RecebimentoHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
		WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
		WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
	}

	/**
	 * Returns divergenciaInfo with two parallel lists. produtosDivergentes holds one grid row per
	 * receipt item that has a problem, and pedidosDivergentes holds that item's notes; the two are
	 * tied by the same ID. The ID is the item's position in the receipt items query (0, 1, 2 and
	 * so on) and advances even when an item yields no row, so IDs can skip numbers. A counted item
	 * with no issue adds nothing to either list.
	 */
	public Element buscaProdutosComDivergencia(BigDecimal nuRecebimento, BigDecimal nuConferencia)
			throws Exception {
		Element divergenciaInfo = new Element("divergenciaInfo");
		Element produtosDivergentes = new Element("produtosDivergentes");
		Element pedidosDivergentes = new Element("pedidosDivergentes");

		// A new statement for each call, not reused. The two divergence statements below load the
		// same SQL file and differ only in the filter text spliced into its placeholder.
		NativeSql sqlItensDoRecebimento = new NativeSql(jdbc);
		sqlItensDoRecebimento.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaItensRecebimento.sql");
		sqlItensDoRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		NativeSql sqlItensComDivergencia = null;
		// Lot-aware variant: it filters by product and lot, and is used for items that are not
		// exploded by lot.
		NativeSql sqlItensComDivergenciaComControle = new NativeSql(jdbc);
		sqlItensComDivergenciaComControle.loadSql(LoaderSql.class,
				"RecebimentoHelper_queBuscaItensConferenciaComDivergencia.sql");
		sqlItensComDivergenciaComControle.setReuseStatements(true);
		sqlItensComDivergenciaComControle.removeSQLComment("$CONTROLE$");
		StringUtils.replaceString("/*FILTRO_PRODUTO_CONTROLE*/",
				" AND COI.CODPROD = :CODPROD AND COI.CONTROLE = :CONTROLE ",
				sqlItensComDivergenciaComControle.getSqlBuf(), true);

		// Product-only variant, used when the receipt item is exploded by lot. The note line has
		// no lot yet, so a counted row of any lot for the product can match.
		NativeSql sqlItensComDivergenciaSemControle = new NativeSql(jdbc);
		sqlItensComDivergenciaSemControle.loadSql(LoaderSql.class,
				"RecebimentoHelper_queBuscaItensConferenciaComDivergencia.sql");
		sqlItensComDivergenciaSemControle.setReuseStatements(true);
		StringUtils.replaceString("/*FILTRO_PRODUTO_CONTROLE*/", " AND COI.CODPROD = :CODPROD ",
				sqlItensComDivergenciaSemControle.getSqlBuf(), true);

		NativeSql sqlRecebimento = getSqlRecebimento(nuRecebimento);

		ResultSet rsItensDoRecebimento = null;
		ResultSet rsConferenciaDivergencia = null;
		ResultSet rsRecebimento = null;
		try {
			// The receipt row supplies CODEMPWMS, the company whose lot-explosion setting and
			// stock-control type apply. A missing receipt throws before any XML is built.
			rsRecebimento = sqlRecebimento.executeQuery();
			if (!rsRecebimento.next()) {
				throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoEncontrado", RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}
			BigDecimal codEmpWMS = rsRecebimento.getBigDecimal("CODEMPWMS");
			boolean utilizaExplosaoLote = WmsHelper.utilizaExplosaoLote(codEmpWMS, dwfEntityFacade);
			rsItensDoRecebimento = sqlItensDoRecebimento.executeQuery();
			int index = 0;
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			while (rsItensDoRecebimento.next()) {
				String msgErroConferencia = null;
				// An item counts as exploded by lot only when all three hold: the company uses lot
				// explosion, the item's TIPCONTESTWMS is 'S' and its TIPCONTEST is 'L'. For
				// example, TIPCONTEST 'V' keeps the lot-filtered query even when explosion is
				// enabled.
				boolean explosaoLote = utilizaExplosaoLote
						&& "S".equals(rsItensDoRecebimento.getString("TIPCONTESTWMS"))
						&& "L".equals(rsItensDoRecebimento.getString("TIPCONTEST"));
				BigDecimal codProdRecebimento = rsItensDoRecebimento.getBigDecimal("CODPROD");
				String controleRecebimento = ComercialUtils.trimControleEstoque(
						rsItensDoRecebimento.getString("CONTROLE"));
				ProdutoVO produtoVO = (ProdutoVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						codProdRecebimento, ProdutoVO.class);
				int decQtd = produtoVO.asInt("DECQTD");
				String codBarraPadrao = produtoVO.getREFERENCIA();
				// Each variant is a separate statement, so binding CONTROLE only on the lot
				// variant leaves the product-only one untouched. The other three parameters are
				// rebound on whichever variant is chosen for the row.
				if (explosaoLote) {
					sqlItensComDivergencia = sqlItensComDivergenciaSemControle;
				} else {
					sqlItensComDivergencia = sqlItensComDivergenciaComControle;
					sqlItensComDivergencia.setNamedParameter("CONTROLE", controleRecebimento);
				}
				sqlItensComDivergencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
				sqlItensComDivergencia.setNamedParameter("NUCONFERENCIA", nuConferencia);
				sqlItensComDivergencia.setNamedParameter("CODPROD", codProdRecebimento);
				// Only the first conference row returned for the product (and lot) is read; any
				// further rows for it are not looked at.
				rsConferenciaDivergencia = sqlItensComDivergencia.executeQuery();
				if (rsConferenciaDivergencia.next()) {
					Timestamp dtValidade = rsConferenciaDivergencia.getTimestamp("DTVAL");
					Timestamp dtValidadeMinima = rsConferenciaDivergencia.getTimestamp("DTVALMIN");
					ProdutoRecebimento produtoRecebimento = new ProdutoRecebimento();
					produtoRecebimento.codProd = rsConferenciaDivergencia.getBigDecimal("CODPROD");
					produtoRecebimento.descProd = rsConferenciaDivergencia.getString("DESCRPROD");
					produtoRecebimento.codBarra = codBarraPadrao;
					produtoRecebimento.sequencia = rsConferenciaDivergencia.getBigDecimal("SEQUENCIA");
					// For exploded items the grid shows the note's lot instead of the counted one.
					// The lot-mismatch check further down then compares equal strings and never
					// fires for them.
					produtoRecebimento.controle = (explosaoLote ? controleRecebimento
							: ComercialUtils.trimControleEstoque(rsConferenciaDivergencia.getString("CONTROLE")));

					// Quantities are rounded to the product's DECQTD decimals before the
					// comparisons below. A count that differs from the note only beyond those
					// decimals therefore compares as equal.
					produtoRecebimento.qtdNota = BigDecimalUtil.getRounded(
							rsConferenciaDivergencia.getDouble("QTDNOTA"),
							decQtd).doubleValue();
					produtoRecebimento.qtdConferida = BigDecimalUtil.getRounded(
							rsConferenciaDivergencia.getDouble("QTDECONF"),
							decQtd).doubleValue();
					produtoRecebimento.qtdAvaria = BigDecimalUtil.getRounded(
							rsConferenciaDivergencia.getDouble("QTDAVARIA"),
							decQtd).doubleValue();
					produtoRecebimento.divergencia = rsConferenciaDivergencia.getString("SITUACAODIV");
					produtoRecebimento.dtVal = (dtValidade != null ? dtFormat.format(dtValidade)
							: "");
					produtoRecebimento.dtValMin = (dtValidadeMinima != null ? dtFormat.format(dtValidadeMinima)
							: "");
					// Messages here are raised only while the difference has not been accepted
					// (ACEITARDIF 'N') and no return was chosen (DEVOLVER 'N'). Once either flag
					// is 'S', only the lot and product checks below can still flag the row.
					if ("N".equals(rsConferenciaDivergencia.getString("ACEITARDIF"))){
						if ("N".equals(rsConferenciaDivergencia.getString("DEVOLVER"))) {
							// An expiry date before the minimum takes precedence and picks one of
							// four messages by quantity. For example, note 10, counted 10 and
							// damaged 2 gives the damaged variant, and counted 12 gives the 'more
							// than note' variant.
							if ((dtValidade != null)
									&& (dtValidadeMinima != null)
									&& (dtValidade.before(dtValidadeMinima))) {
								if ((produtoRecebimento.qtdConferida == produtoRecebimento.qtdNota)
										&& (produtoRecebimento.qtdAvaria > 0.0D)) {
									msgErroConferencia = I18nServerSideBundle.getString("alertDtValidadeMenorQueMininaExisteAvaria",
											RecebimentoHelper.class);
								} else if (produtoRecebimento.qtdConferida > produtoRecebimento.qtdNota) {
									msgErroConferencia = I18nServerSideBundle.getString("alertDtValidadeMenorQueMinimaQtdContadaMaiorQueNota",
											RecebimentoHelper.class);
								} else if (produtoRecebimento.qtdConferida < produtoRecebimento.qtdNota) {
									msgErroConferencia = I18nServerSideBundle.getString("alertDtValidadeMenorQueMinimaQtdContadaMenorQueNota",
											RecebimentoHelper.class);
								} else {
									msgErroConferencia = I18nServerSideBundle.getString("alertDtValidadeMenorQueMinima",
											RecebimentoHelper.class);
								}
							} else if ((produtoRecebimento.qtdConferida == produtoRecebimento.qtdNota)
									&& (produtoRecebimento.qtdAvaria > 0.0D)) {
								msgErroConferencia = I18nServerSideBundle.getString("alertItensAvariados",
										RecebimentoHelper.class);
							} else if (produtoRecebimento.qtdConferida > produtoRecebimento.qtdNota) {
								if (produtoRecebimento.qtdAvaria == 0.0D) {
									msgErroConferencia = I18nServerSideBundle.getString("alertQtdContadaMaiorQtdNota",
											RecebimentoHelper.class);
								} else {
									msgErroConferencia = I18nServerSideBundle.getString("alertQtdContadaMaiorQtdNotaItensAvariados",
											RecebimentoHelper.class);
								}
							} else if (produtoRecebimento.qtdConferida < produtoRecebimento.qtdNota) {
								msgErroConferencia = I18nServerSideBundle.getString("alertQtdContadaMenorQtdNota",
										RecebimentoHelper.class);
							}
						}
					}
					// Built from the unrounded columns and rounded once at the end. For example,
					// note 10, counted 8 and damaged 3 gives -2; the sign rule is in
					// calculaQtdDiferencaConferencia.
					produtoRecebimento.qtdDivergencia = BigDecimalUtil
							.getRounded(
									calculaQtdDiferencaConferencia(
											Double.valueOf(rsConferenciaDivergencia.getDouble("QTDNOTA")),
											Double.valueOf(rsConferenciaDivergencia.getDouble("QTDECONF")),
											Double.valueOf(rsConferenciaDivergencia.getDouble("QTDAVARIA"))).doubleValue(),
									decQtd).doubleValue();
					// Read for the WMS company from the per-company table, rather than taken from
					// the conference row.
					String tipoControleEstoque = getTipoControleEstoque(
							produtoRecebimento.codProd, codEmpWMS);

					// These two checks run whatever ACEITARDIF and DEVOLVER say, and they replace
					// any message set above. The product-not-in-note check runs last, so its
					// message wins when both apply.
					if (("S".equals(rsConferenciaDivergencia.getString("TIPCONTESTWMS")))
							&& ("L".equals(tipoControleEstoque))
							&& (!produtoRecebimento.controle.equals(controleRecebimento))) {
						msgErroConferencia = I18nServerSideBundle.getString("alertLotaConferidoDiferenteLoteNota",
								RecebimentoHelper.class);
					}
					if (!produtoPertenceNotaRecebimento(nuRecebimento,
							produtoRecebimento.codProd)) {
						msgErroConferencia = I18nServerSideBundle.getString("alertContadoProdutoNaoConstaNota",
								RecebimentoHelper.class);
					}
					// EXPLODELOTE is added only in this branch. Rows for uncounted items carry no
					// such element.
					if (msgErroConferencia != null) {
						Element produtoDivergente = buildCamposGrid(produtoRecebimento, msgErroConferencia, nuRecebimento,
								index);
						XMLUtils.addContentElement(produtoDivergente, "EXPLODELOTE", (explosaoLote) ? "S" : "N");
						// Reads QTDNOTA, QTDCONF, QTDAVARIA, CODPROD, CONTROLE and CODACAO back
						// from the row just built, so buildCamposGrid must run before it.
						Element pedidosDivergentesProduto = getPedidosComDivergencia(nuRecebimento,
								produtoDivergente);
						XMLUtils.addAttributeElement(pedidosDivergentesProduto, "ID", Integer.valueOf(index));

						produtosDivergentes.addContent(produtoDivergente);
						pedidosDivergentes.addContent(pedidosDivergentesProduto);
					}
				} else {
					ProdutoRecebimento produtoRecebimento = new ProdutoRecebimento();
					produtoRecebimento.codProd = codProdRecebimento;
					produtoRecebimento.descProd = rsItensDoRecebimento.getString("DESCRPROD");
					produtoRecebimento.codBarra = codBarraPadrao;
					// Sequence 0 marks a row that has no conference count behind it.
					produtoRecebimento.sequencia = BigDecimal.ZERO;
					produtoRecebimento.controle = controleRecebimento;

					produtoRecebimento.qtdNota = BigDecimalUtil.getRounded(
							rsItensDoRecebimento.getDouble("QTDE"),
							decQtd).doubleValue();
					produtoRecebimento.qtdConferida = 0.0D;
					produtoRecebimento.qtdAvaria = 0.0D;
					produtoRecebimento.divergencia = "NAO_CONTADO";
					// Items that already have an open recount task are told apart from items never
					// counted; only the message differs, and both are always listed.
					if (existeTarefaRecontagem(nuConferencia, codEmpWMS, codProdRecebimento,
							controleRecebimento)) {
						msgErroConferencia = I18nServerSideBundle.getString("alertProdutoEnviadoRecontagem",
								RecebimentoHelper.class);
					} else {
						msgErroConferencia = I18nServerSideBundle.getString("alertProdutoNaoContado",
								RecebimentoHelper.class);
					}

					Element produtoDivergente = buildCamposGrid(produtoRecebimento, msgErroConferencia, nuRecebimento,
							index);
					Element pedidosDivergentesProduto = getPedidosComDivergencia(nuRecebimento,
							produtoDivergente);
					XMLUtils.addAttributeElement(pedidosDivergentesProduto, "ID", Integer.valueOf(index));

					produtosDivergentes.addContent(produtoDivergente);
					pedidosDivergentes.addContent(pedidosDivergentesProduto);
				}
				index++;
			}
			divergenciaInfo.addContent(produtosDivergentes);
			divergenciaInfo.addContent(pedidosDivergentes);
		} finally {
			JdbcUtils.closeResultSet(rsItensDoRecebimento);
			JdbcUtils.closeResultSet(rsConferenciaDivergencia);
			JdbcUtils.closeResultSet(rsRecebimento);
			NativeSql.releaseResources(sqlItensComDivergenciaComControle);
			NativeSql.releaseResources(sqlItensComDivergenciaSemControle);
		}
		return divergenciaInfo;
	}

	/**
	 * Returns one itemNota per row of the receipt's note items. QTDVOLPAD is the raw QTDNEG, and
	 * QTDVOLCOMPRA is that same quantity converted from the product's standard unit into the
	 * line's CODVOL. CONFIRMADA is 'S' only for notes with STATUSNOTA 'L'.
	 */
	public Element buscaItemNotaRecebimento(BigDecimal nuRecebimento)
			throws Exception {
		NativeSql sqlItemNotaRecebimento = new NativeSql(jdbc);
		sqlItemNotaRecebimento.loadSql(LoaderSql.class,
				"RecebimentoHelper_queBuscaItemNotaRecebimento.sql");
		sqlItemNotaRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		Element itensNota = new Element("itensNota");
		ResultSet rsItemNotaRecebimento = null;
		try {
			rsItemNotaRecebimento = sqlItemNotaRecebimento.executeQuery();
			JapeWrapper produtoWrapper = JapeFactory.dao("Produto");
			while (rsItemNotaRecebimento.next()) {
				Element itemNota = new Element("itemNota");
				// The product key is read as a string column and handed to findByPK in that form.
				ProdutoVO prodVO = (ProdutoVO) produtoWrapper.
						findByPK(new Object[]{rsItemNotaRecebimento.getString("CODPROD")}).
						wrapInterface(ProdutoVO.class);
				// The conversion goes from the product's own unit (third argument) to the line's
				// unit (fourth argument). When both are the same unit, QTDVOLCOMPRA equals
				// QTDVOLPAD.
				BigDecimal qtdVolCompra = WmsHelper.converteQuantidadePorUnidadeVolume(
						prodVO,	rsItemNotaRecebimento.getBigDecimal("QTDNEG"),
						prodVO.getCODVOL(),	rsItemNotaRecebimento.getString("CODVOL"));
				XMLUtils.addContentElement(itemNota, "NUNOTA",
						rsItemNotaRecebimento.getBigDecimal("NUNOTA"));
				XMLUtils.addContentElement(itemNota, "NUMNOTA",
						rsItemNotaRecebimento.getBigDecimal("NUMNOTA"));
				XMLUtils.addContentElement(itemNota, "CODPARC",
						rsItemNotaRecebimento.getBigDecimal("CODPARC"));
				XMLUtils.addContentElement(itemNota, "PARCEIRO",
						rsItemNotaRecebimento.getString("PARCEIRO"));
				XMLUtils.addContentElement(itemNota, "TRANSP",
						rsItemNotaRecebimento.getString("TRANSP"));
				XMLUtils.addContentElement(itemNota, "CODEMP",
						rsItemNotaRecebimento.getBigDecimal("CODEMP"));
				XMLUtils.addContentElement(itemNota, "NOMEFANTASIA",
						rsItemNotaRecebimento.getString("NOMEFANTASIA"));
				XMLUtils.addContentElement(itemNota, "CODPROD",
						rsItemNotaRecebimento.getBigDecimal("CODPROD"));
				XMLUtils.addContentElement(itemNota, "DESCRPROD",
						rsItemNotaRecebimento.getString("DESCRPROD"));
				XMLUtils.addContentElement(itemNota, "CODBARVOLPAD",
						rsItemNotaRecebimento.getString("REFERENCIA"));
				XMLUtils.addContentElement(itemNota, "QTDVOLCOMPRA", qtdVolCompra);
				XMLUtils.addContentElement(itemNota, "QTDVOLPAD",
						rsItemNotaRecebimento.getBigDecimal("QTDNEG"));
				XMLUtils.addContentElement(itemNota, "VOLCOMPRA",
						rsItemNotaRecebimento.getString("CODVOL"));
				XMLUtils.addContentElement(itemNota, "VOLPAD",
						rsItemNotaRecebimento.getString("CODVOLPRO"));
				XMLUtils.addContentElement(itemNota, "CONTROLE",
						ComercialUtils.trimControleEstoque(rsItemNotaRecebimento.getString("CONTROLE")));
				XMLUtils.addContentElement(itemNota, "COMPLDESC",
						rsItemNotaRecebimento.getString("COMPLDESC"));
				XMLUtils.addContentElement(itemNota, "TIPMOV",
						rsItemNotaRecebimento.getString("TIPMOV"));
				XMLUtils.addContentElement(itemNota, "SEQUENCIA",
						rsItemNotaRecebimento.getBigDecimal("SEQUENCIA"));
				XMLUtils.addContentElement(itemNota, "CONFIRMADA",
						"L".equals(rsItemNotaRecebimento.getString("STATUSNOTA")) ? "S" : "N");

				itensNota.addContent(itemNota);
			}
		} finally {
			JdbcUtils.closeResultSet(rsItemNotaRecebimento);
		}
		return itensNota;
	}

	/**
	 * Turns one grid row into XML and picks its default action, tested in this order: shortfall
	 * with damage (7), then damage with equal counts (2), then plain shortfall (4), otherwise
	 * recount (1). Examples: note 10, counted 8, damaged 1 gives 7; note 10, counted 10, damaged 1
	 * gives 2; note 10, counted 8 with no damage gives 4; note 10, counted 12 gives 1.
	 */
	private Element buildCamposGrid(ProdutoRecebimento produtoRecebimento, String messageErro, java.math.BigDecimal nuRecebimento, int index) throws Exception {
		Element produto = new Element("produto");
		XMLUtils.addContentElement(produto, "CODPROD", produtoRecebimento.codProd);
		XMLUtils.addContentElement(produto, "DESCRPROD", produtoRecebimento.descProd);
		XMLUtils.addContentElement(produto, "CODBARRA", produtoRecebimento.codBarra);
		XMLUtils.addContentElement(produto, "NUCONTAGEM", produtoRecebimento.sequencia);
		XMLUtils.addContentElement(produto, "CONTROLE", produtoRecebimento.controle);
		XMLUtils.addContentElement(produto, "CONTROLECONF", produtoRecebimento.controleConf);
		XMLUtils.addContentElement(produto, "QTDNOTA", Double.valueOf(produtoRecebimento.qtdNota));
		XMLUtils.addContentElement(produto, "QTDCONF", Double.valueOf(produtoRecebimento.qtdConferida));
		XMLUtils.addContentElement(produto, "QTDAVARIA", Double.valueOf(produtoRecebimento.qtdAvaria));
		XMLUtils.addContentElement(produto, "DESCERRO",StringUtils.getNullAsEmpty(messageErro));
		XMLUtils.addContentElement(produto, "SITUACAODIV",produtoRecebimento.divergencia);
		XMLUtils.addContentElement(produto, "QTDDIVERGENCIA", produtoRecebimento.qtdDivergencia);
		XMLUtils.addContentElement(produto, "ID", Integer.valueOf(index));
		XMLUtils.addContentElement(produto, "DTVAL", produtoRecebimento.dtVal);
		XMLUtils.addContentElement(produto, "DTVALMIN", produtoRecebimento.dtValMin);

		// Looks the product up again to emit DECQTD, using 2 when the column is null, so the
		// screen can format quantities with the decimals they were rounded to.
		DynamicVO produtoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { produtoRecebimento.codProd });
		int decqtd = (produtoVo.asBigDecimal("DECQTD") == null) ? 2 : produtoVo.asInt("DECQTD");
		XMLUtils.addContentElement(produto, "DECQTD", Integer.valueOf(decqtd));

		String codAcao = String.valueOf(RECONTAR);
		String descAcao = I18nServerSideBundle.getString("acaoRecontar", RecebimentoHelper.class);
		if (produtoRecebimento.qtdNota > produtoRecebimento.qtdConferida && produtoRecebimento.qtdAvaria > 0.0D) {
			codAcao = String.valueOf(DEVOLVER_FALTA_AVARIA);
			descAcao = I18nServerSideBundle.getString("acaoDevolveFaltaAvaria", RecebimentoHelper.class);
		} else if (produtoRecebimento.qtdAvaria > 0.0D && produtoRecebimento.qtdNota == produtoRecebimento.qtdConferida) {
			codAcao = String.valueOf(DEVOLVER_AVARIA);
			descAcao = I18nServerSideBundle.getString("acaoDevolveAvaria", RecebimentoHelper.class);
		} else if (produtoRecebimento.qtdNota > produtoRecebimento.qtdConferida) {
			codAcao = String.valueOf(DEVOLVER_FALTA);
			descAcao = I18nServerSideBundle.getString("acaoDevolveFalta", RecebimentoHelper.class);
		}
		XMLUtils.addContentElement(produto, "CODACAO", codAcao);
		XMLUtils.addContentElement(produto, "ACAO", descAcao);

		return produto;
	}

	/**
	 * Returns the company-level stock-control type for the product, or null when the product has
	 * no row for that company. The join with TGFPRO only requires that the product exists.
	 */
	private String getTipoControleEstoque(BigDecimal codProd, BigDecimal codEmp) throws Exception {
		if (this.sqlBuscaTipoControleEstoque == null) {
			this.sqlBuscaTipoControleEstoque = new NativeSql(jdbc);
			this.sqlBuscaTipoControleEstoque.setReuseStatements(true);
			this.sqlBuscaTipoControleEstoque.appendSql("SELECT PEM.TIPCONTEST FROM TGFPEM PEM");
			this.sqlBuscaTipoControleEstoque.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = PEM.CODPROD)");
			this.sqlBuscaTipoControleEstoque.appendSql(" WHERE PEM.CODPROD = :CODPROD");
			this.sqlBuscaTipoControleEstoque.appendSql(" AND PEM.CODEMP = :CODEMP");
		}

		this.sqlBuscaTipoControleEstoque.setNamedParameter("CODEMP", codEmp);
		this.sqlBuscaTipoControleEstoque.setNamedParameter("CODPROD", codProd);
		String tipoControleEstoque = null;

		ResultSet rset = null;
		try {
			rset = sqlBuscaTipoControleEstoque.executeQuery();
			if (rset.next()) {
				tipoControleEstoque = rset.getString("TIPCONTEST");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return tipoControleEstoque;
	}

	/**
	 * The net result is counted minus note: (nota - (conf - avaria) - avaria) * -1 reduces to conf
	 * - nota, so damage cancels out. Example: note 10, counted 8, damaged 3 gives qtdSemAvaria 5,
	 * then 10 - 5 - 3 = 2, then -2; counted 12 gives +2.
	 */
	private Double calculaQtdDiferencaConferencia(Double qtdNota, Double qtdConferida, Double qtdAvaria) {
		Double qtdSemAvaria = Double.valueOf(qtdConferida.doubleValue() - qtdAvaria.doubleValue());
		Double qtdDivergencia = Double.valueOf(qtdNota.doubleValue() - qtdSemAvaria.doubleValue() - qtdAvaria.doubleValue());
		return Double.valueOf(qtdDivergencia.doubleValue() * -1.0D);
	}

	/**
	 * True when the conference has an open ('A') task item for this company, product and lot at
	 * local 0 on a task with CODTAREFA 1. enviarParaRecontagem writes its task items with CODLOCAL
	 * 0 and SITUACAO 'A', which this query can match.
	 */
	public boolean existeTarefaRecontagem(java.math.BigDecimal nuConferencia, java.math.BigDecimal codEmp, java.math.BigDecimal codProd, String controle) throws Exception {
		if (this.sqlExisteTarefaRecontagem == null) {
			this.sqlExisteTarefaRecontagem = new NativeSql(jdbc);
			this.sqlExisteTarefaRecontagem.setReuseStatements(true);
			this.sqlExisteTarefaRecontagem.appendSql(" SELECT ITT.CODPROD ");
			this.sqlExisteTarefaRecontagem.appendSql(" FROM TGWITT ITT, TGWTAR TAR ");
			this.sqlExisteTarefaRecontagem.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			this.sqlExisteTarefaRecontagem.appendSql("   AND TAR.CODTAREFA = 1  ");
			this.sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODEMP = :CODEMP ");
			this.sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODLOCAL = :CODLOCAL ");
			this.sqlExisteTarefaRecontagem.appendSql("   AND ITT.CONTROLE = :CONTROLE ");
			this.sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODPROD = :CODPROD ");
			this.sqlExisteTarefaRecontagem.appendSql("   AND ITT.SITUACAO = 'A' ");
		}

		// Every parameter is rebound on each call because the statement is reused. CODLOCAL is
		// always bound to zero.
		this.sqlExisteTarefaRecontagem.setNamedParameter("NUCONFERENCIA", nuConferencia);
		this.sqlExisteTarefaRecontagem.setNamedParameter("CODEMP", codEmp);
		this.sqlExisteTarefaRecontagem.setNamedParameter("CODLOCAL", java.math.BigDecimal.ZERO);
		this.sqlExisteTarefaRecontagem.setNamedParameter("CONTROLE", controle);
		this.sqlExisteTarefaRecontagem.setNamedParameter("CODPROD", codProd);
		ResultSet rsExisteTarefaRecontagem = null;
		try {
			rsExisteTarefaRecontagem = this.sqlExisteTarefaRecontagem.executeQuery();
			if (!rsExisteTarefaRecontagem.next()) {
				return false;
			}
			return true;
		} finally {
			JdbcUtils.closeResultSet(rsExisteTarefaRecontagem);
		}
	}

	/**
	 * Only notes linked to the receipt with RXN.STATUSNOTA 'N' are searched. A product that
	 * appears only on notes in another status reads as not belonging.
	 */
	private boolean produtoPertenceNotaRecebimento(java.math.BigDecimal nuRecebimento, java.math.BigDecimal codProd) throws Exception {
		if (this.sqlProdutoPertenceNotaRec == null) {
			this.sqlProdutoPertenceNotaRec = new NativeSql(jdbc);
			this.sqlProdutoPertenceNotaRec.setReuseStatements(true);
			this.sqlProdutoPertenceNotaRec.appendSql(" SELECT 1 FROM TGFITE ITE ");
			this.sqlProdutoPertenceNotaRec.appendSql(" \tWHERE ITE.NUNOTA IN ( ");
			this.sqlProdutoPertenceNotaRec.appendSql(" \t\t\t\t\t\t SELECT RXN.NUNOTA FROM TGWRXN RXN ");
			this.sqlProdutoPertenceNotaRec.appendSql(" \t\t\t\t\t\t\tWHERE RXN.NURECEBIMENTO = :NURECEBIMENTO AND RXN.STATUSNOTA = 'N') ");
			this.sqlProdutoPertenceNotaRec.appendSql(" \t\t\t\t\t\t\tAND ITE.CODPROD = :CODPROD ");
		}

		this.sqlProdutoPertenceNotaRec.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		this.sqlProdutoPertenceNotaRec.setNamedParameter("CODPROD", codProd);
		ResultSet rsProdutoPertenceNotaRec = null;
		try {
			rsProdutoPertenceNotaRec = this.sqlProdutoPertenceNotaRec.executeQuery();
			if (!rsProdutoPertenceNotaRec.next()) {
				return false;
			}
			return true;
		} finally {
			JdbcUtils.closeResultSet(rsProdutoPertenceNotaRec);
		}
	}
	
	/**
	 * Lists the notes holding the divergent product and lot in the receipt, each with a suggested
	 * return quantity in QTDDEV. QTDDEV is non-zero only when exactly one note matches. With two
	 * or more notes every one gets 0, and the user must split the quantity on the screen.
	 */
	private Element getPedidosComDivergencia(java.math.BigDecimal nuRecebimento, Element produtoDivergencia) throws Exception {
		Element notasPedidosDivergencia = new Element("notasPedidos");
		java.math.BigDecimal qtdNota = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("QTDNOTA"));
		java.math.BigDecimal qtdAvaria = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("QTDAVARIA"));
		java.math.BigDecimal qtdConf = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("QTDCONF"));
		java.math.BigDecimal codProd = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("CODPROD"));
		String controle = ComercialUtils.trimControleEstoque(XMLUtils.getContentAsString(produtoDivergencia.getChild("CONTROLE")));
		// The action comes from the CODACAO that buildCamposGrid wrote into the row; recount (1)
		// leaves the suggestion at zero.
		int codAcao = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("CODACAO")).intValue();

		if (this.sqlPedidosComDivergencia == null) {
			this.sqlPedidosComDivergencia = new NativeSql(jdbc);
			this.sqlPedidosComDivergencia.loadSql(LoaderSql.class, "RecebimentoHelper_quePedidoDivergencia.sql");
			this.sqlPedidosComDivergencia.setReuseStatements(true);
		}

		this.sqlPedidosComDivergencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		this.sqlPedidosComDivergencia.setNamedParameter("CODPROD", codProd);
		this.sqlPedidosComDivergencia.setNamedParameter("CONTROLE", controle);
		ResultSet rsPedidoDivergencia = null;
		try {
			rsPedidoDivergencia = this.sqlPedidosComDivergencia.executeQuery();
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			Collection<Element> notasPedidos = new ArrayList<Element>();
			while (rsPedidoDivergencia.next()) {
				Element notaPedido = new Element("notaPedido");
				// DTNEG is formatted without a null check, so every matched note needs a
				// negotiation date.
				XMLUtils.addContentElement(notaPedido, "DTNEG", dtFormat.format(rsPedidoDivergencia.getTimestamp("DTNEG")));
				XMLUtils.addContentElement(notaPedido, "NUNOTA", rsPedidoDivergencia.getString("NUNOTA"));
				XMLUtils.addContentElement(notaPedido, "CODPARC", rsPedidoDivergencia.getString("CODPARC"));
				XMLUtils.addContentElement(notaPedido, "RAZAOSOCIAL", rsPedidoDivergencia.getString("RAZAOSOCIAL"));
				XMLUtils.addContentElement(notaPedido, "RAZAOSOCIALTRANSP", rsPedidoDivergencia.getString("RAZAOSOCIALTRANSP"));
				XMLUtils.addContentElement(notaPedido, "SEQUENCIA", rsPedidoDivergencia.getString("SEQUENCIA"));
				XMLUtils.addContentElement(notaPedido, "TIPMOV", rsPedidoDivergencia.getString("TIPMOV"));
				notasPedidos.add(notaPedido);
			}

			// Examples with a single note, note 10, counted 7 and damaged 2: shortfall with damage
			// gives 10 - 7 + 2 = 5, damage only gives 2, and shortfall only gives 10 - 7 = 3.
			java.math.BigDecimal qtdDelvolver = java.math.BigDecimal.ZERO;

			// A quantidade a devolver só é sugerida quando há um único pedido
			for (Element notaPedido : notasPedidos) {
				if (notasPedidos.size() == 1) {
					if (codAcao == DEVOLVER_AVARIA) {
						qtdDelvolver = qtdAvaria;
					} else if (codAcao == DEVOLVER_FALTA) {
						qtdDelvolver = qtdNota.subtract(qtdConf);
					} else if (codAcao == DEVOLVER_FALTA_AVARIA) {
						qtdDelvolver = qtdNota.subtract(qtdConf).add(qtdAvaria);
					}
				}

				XMLUtils.addContentElement(notaPedido, "QTDDEV", qtdDelvolver);
			}

			notasPedidosDivergencia.addContent(notasPedidos);

		} finally {
			JdbcUtils.closeResultSet(rsPedidoDivergencia);
		}
		return notasPedidosDivergencia;
	}

	/**
	 * True when any task item outside situations 'C' and 'F' starts or ends at the address. In SQL
	 * a null SITUACAO fails both <> tests, so such items are not counted. liberarDocaRecebimento
	 * uses this to keep a busy dock occupied.
	 */
	public boolean existeTarefaEmAberto(java.math.BigDecimal codEnd) throws Exception {
		if (this.sqlTarefasEmAbertoEnd == null) {
			this.sqlTarefasEmAbertoEnd = new NativeSql(jdbc);
			this.sqlTarefasEmAbertoEnd.setReuseStatements(true);
			this.sqlTarefasEmAbertoEnd.appendSql(" SELECT ");
			this.sqlTarefasEmAbertoEnd.appendSql(" \tITT.NUTAREFA, ");
			this.sqlTarefasEmAbertoEnd.appendSql(" \tITT.SEQUENCIA ");
			this.sqlTarefasEmAbertoEnd.appendSql(" FROM TGWITT ITT ");
			this.sqlTarefasEmAbertoEnd.appendSql(" WHERE ((ITT.CODENDORIGEM = :CODEND) OR (ITT.CODENDDESTINO = :CODEND)) ");
			this.sqlTarefasEmAbertoEnd.appendSql(" AND ITT.SITUACAO <> 'C' ");
			this.sqlTarefasEmAbertoEnd.appendSql(" AND ITT.SITUACAO <> 'F' ");
		}

		this.sqlTarefasEmAbertoEnd.setNamedParameter("CODEND",codEnd);
		ResultSet rsetTarefaEmAberto = null;
		try {
			rsetTarefaEmAberto = this.sqlTarefasEmAbertoEnd.executeQuery();
			if (!rsetTarefaEmAberto.next()) {
				return false;
			}
			return true;
		} finally {
			JdbcUtils.closeResultSet(rsetTarefaEmAberto);
		}
	}

	/**
	 * Reads a single QTDTAREFAS count. No row, or a count of 0 or less, means no task has started.
	 */
	private boolean existeTarefaIniciada(BigDecimal nuRecebimento) throws Exception {
		if (this.sqlTarefaIniciadas == null) {
			this.sqlTarefaIniciadas = new NativeSql(jdbc);
			this.sqlTarefaIniciadas.setReuseStatements(true);
			this.sqlTarefaIniciadas.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaTarefasInicadas.sql");
		}

		this.sqlTarefaIniciadas.setNamedParameter("NURECEBIMENTO",nuRecebimento);
		ResultSet rsetTarefaIniciadas = null;
		try {
			rsetTarefaIniciadas = this.sqlTarefaIniciadas.executeQuery();
			if (!rsetTarefaIniciadas.next() || rsetTarefaIniciadas.getInt("QTDTAREFAS") <= 0) {
				return false;
			}
			return true;
		} finally {
			JdbcUtils.closeResultSet(rsetTarefaIniciadas);
		}
	}

	/**
	 * Any transfer of the receipt counts except those in situation 'A' or 'C'. A hit blocks
	 * cancellation while the receipt is sent to storage.
	 */
	private boolean existeTarefaDeTransferencia(java.math.BigDecimal nuRecebimento) throws Exception {
		if (this.sqlTarefaDeTransferencia == null) {
			this.sqlTarefaDeTransferencia = new NativeSql(jdbc);
			this.sqlTarefaDeTransferencia.setReuseStatements(true);
			this.sqlTarefaDeTransferencia.appendSql(" SELECT ");
			this.sqlTarefaDeTransferencia.appendSql(" \tNUTRANSFERENCIA, ");
			this.sqlTarefaDeTransferencia.appendSql(" \tNUTAREFA ");
			this.sqlTarefaDeTransferencia.appendSql(" FROM TGWTRA ");
			this.sqlTarefaDeTransferencia.appendSql(" WHERE NURECEBIMENTO = :NURECEBIMENTO ");
			this.sqlTarefaDeTransferencia.appendSql("   AND SITUACAO NOT IN ('A','C')");
		}

		this.sqlTarefaDeTransferencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		ResultSet rsetTarefaTransferencia = null;
		try {
			rsetTarefaTransferencia = this.sqlTarefaDeTransferencia.executeQuery();
			if (!rsetTarefaTransferencia.next()) {
				return false;
			}
			return true;
		} finally {
			JdbcUtils.closeResultSet(rsetTarefaTransferencia);
		}
	}

	/**
	 * Conferred quantities on the note items are lowered first and the return note is billed
	 * afterwards, so billing runs against the reduced values.
	 */
	private Map<String, Object> gerarDevolucao(java.math.BigDecimal nuNota, java.math.BigDecimal nuConferencia, java.math.BigDecimal nuRecebimento) throws Exception {
		alterarQuantidadeConferida(nuNota, nuConferencia, nuRecebimento);
		return gerarNotaDevolucao(nuNota);
	}

	/**
	 * For each item of the note whose USOPROD is not 'S', QTDCONFERIDA becomes QTDNEG minus the
	 * quantity registered for return in this conference. Each WMS receipt item of that line loses
	 * the same amount of QTDWMS, and items without a return get QTDCONFERIDA = QTDNEG. Example:
	 * QTDNEG 10 with a return of 3 gives QTDCONFERIDA 7, and each matching QTDWMS drops by 3.
	 */
	private void alterarQuantidadeConferida(java.math.BigDecimal nuNota, java.math.BigDecimal nuConferencia, java.math.BigDecimal nuRecebimento) throws Exception {
		JapeWrapper itemNotaWrapper = JapeFactory.dao("ItemNota");
		JapeWrapper itemNotaRecebimentoWrapper = JapeFactory.dao("ItemNotaRecebimento");

		if (this.sqlItemNotaDevolucao == null) {
			this.sqlItemNotaDevolucao = new NativeSql(jdbc);
			this.sqlItemNotaDevolucao.setReuseStatements(true);
			this.sqlItemNotaDevolucao.appendSql(" SELECT ITE.NUNOTA, ");
			this.sqlItemNotaDevolucao.appendSql("  \t  ITE.SEQUENCIA, ");
			this.sqlItemNotaDevolucao.appendSql("  \t  ITE.QTDNEG, ");
			this.sqlItemNotaDevolucao.appendSql("  \t  DEV.QTDDEVOLVER ");
			// The LEFT JOIN keeps items with no return row; their QTDDEVOLVER is null and is read
			// as zero. An item with several return rows in the same conference comes back once per
			// row and is updated once per row.
			this.sqlItemNotaDevolucao.appendSql("  FROM TGFITE ITE LEFT JOIN TGWDEV DEV ON DEV.NUNOTA = ITE.NUNOTA ");
			this.sqlItemNotaDevolucao.appendSql("                                           AND DEV.SEQUENCIA = ITE.SEQUENCIA ");
			this.sqlItemNotaDevolucao.appendSql("                                           AND DEV.NUCONFERENCIA = :NUCONFERENCIA ");
			this.sqlItemNotaDevolucao.appendSql("    WHERE ITE.NUNOTA = :NUNOTA ");
			this.sqlItemNotaDevolucao.appendSql("\tAND ITE.USOPROD <> 'S' ");
			this.sqlItemNotaDevolucao.appendSql("  ORDER BY ITE.QTDNEG DESC ");
		}

		this.sqlItemNotaDevolucao.setNamedParameter("NUNOTA", nuNota);
		this.sqlItemNotaDevolucao.setNamedParameter("NUCONFERENCIA", nuConferencia);
		ResultSet rsItensNotaDevolucao = null;
		try {
			rsItensNotaDevolucao = this.sqlItemNotaDevolucao.executeQuery();
			while (rsItensNotaDevolucao.next()) {
				java.math.BigDecimal qtdNeg = rsItensNotaDevolucao.getBigDecimal("QTDNEG");
				java.math.BigDecimal qtdDevolver = BigDecimalUtil.getValueOrZero(rsItensNotaDevolucao.getBigDecimal("QTDDEVOLVER"));
				java.math.BigDecimal sequencia = rsItensNotaDevolucao.getBigDecimal("SEQUENCIA");
				// The arithmetic is done in double and converted back with BigDecimal.valueOf, so
				// 10 - 3 is stored as 7.0 rather than 7.
				if (qtdDevolver.doubleValue() > 0.0D) {
					((FluidUpdateVO) itemNotaWrapper.prepareToUpdateByPK(new Object[] { nuNota, sequencia }).set("QTDCONFERIDA", BigDecimal.valueOf(qtdNeg.doubleValue() - qtdDevolver.doubleValue()))).update();
					Collection<DynamicVO> itensRecebimentoVO = itemNotaRecebimentoWrapper.find("this.NUNOTA = ? AND this.SEQNOTA = ? AND this.NURECEBIMENTO = ?", new Object[] { nuNota, sequencia, nuRecebimento });
					for (DynamicVO itemRecebimentoVO : itensRecebimentoVO) {
						((FluidUpdateVO) itemNotaRecebimentoWrapper.prepareToUpdate(itemRecebimentoVO).set("QTDWMS", itemRecebimentoVO.asBigDecimal("QTDWMS").subtract(qtdDevolver))).update();
					}
				} else {
					((FluidUpdateVO) itemNotaWrapper.prepareToUpdateByPK(new Object[] { nuNota, sequencia }).set("QTDCONFERIDA", BigDecimal.valueOf(qtdNeg.doubleValue()))).update();
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsItensNotaDevolucao);
		}
	}
	
	
	////Gera nota de devolução de acordo com a nota origem
	private Map<String, Object> gerarNotaDevolucao(BigDecimal nuNota) throws Exception {
		Map<String, Object> mapRetorno = new HashMap<>();
		JapeWrapper notaWrapper = JapeFactory.dao("CabecalhoNota");
		JapeWrapper empresaWrapper = JapeFactory.dao("EmpresaFinanceiro");

		DynamicVO cabVO = notaWrapper.findByPK(nuNota);
		DynamicVO empVO = empresaWrapper.findByPK(cabVO.asBigDecimal("CODEMP"));
		
		DynamicVO topDevolucaoVO = null;
		
		// Choosing the TOP: when TOPDEVOLUCAOWMS is zero or null, the destination TOP of the
		// note's own TOP is used; otherwise the company's return TOP is used. If the chosen TOP is
		// missing, the method throws before anything is billed.
		BigDecimal codTipoOperacaoDevWms = empVO.asBigDecimalOrZero("TOPDEVOLUCAOWMS");
		if (codTipoOperacaoDevWms.longValue() == 0) {
			topDevolucaoVO = cabVO.asDymamicVO("TipoOperacao").asDymamicVO("TipoOperacaoDestino");
			
			if (topDevolucaoVO == null) {
				throw new Exception(I18nServerSideBundle.getString("alertTopDevolucaoMercadoriaWMSNaoConfigurada", RecebimentoHelper.class));
			}
		}else {
			topDevolucaoVO = empVO.asDymamicVO("TipoOperacaoDevMerc");
			if (topDevolucaoVO == null) {
				throw new Exception(I18nServerSideBundle.getString("alertTopDevolucaoMercadoriaWMSNaoEncontrada", RecebimentoHelper.class));
			}
		}
		
		// The series is checked after the TOP, so a company with neither configured reports the
		// TOP problem first.
		String serieDevolucaoWMS = empVO.asString("SERIEDEVWMS");
		if (StringUtils.isEmpty(serieDevolucaoWMS)) {
			throw new Exception("Série para Devolução de Mercadorias no WMS não foi configurada nas preferência da empresa");
		}
		
		Collection<BigDecimal> notas = new ArrayList<>();
		notas.add(nuNota);
		
		// Billing settings: movement 'C' on the source and 'E' on the destination, no
		// confirmation, no invoicing to the recipient, no transshipment and no TOP destination.
		// Both billing and entry dates are set to now, and the seller is copied from the source
		// note.
		CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
		cfgFat.setFaturarDestinatario(false);
		cfgFat.setFaturarTransbordo(false);
		cfgFat.setConfirmarNota(false);
		cfgFat.setTipMov("C");
		cfgFat.setTipMovDest("E");
		cfgFat.setDtFaturamento(new Timestamp(System.currentTimeMillis()));
		cfgFat.setCodTipOper(topDevolucaoVO.asBigDecimal("CODTIPOPER"));
		cfgFat.setUsaTopDestino(false);
		cfgFat.setDtEntSai(new Timestamp(System.currentTimeMillis()));
		cfgFat.setSerie(serieDevolucaoWMS);
		cfgFat.setVendedor(cabVO.asBigDecimal("CODVEND"));
		
		Collection<BigDecimal> notaDev = new ArrayList<>();
		
		StringBuffer bufMensagensRetorno = new StringBuffer();
		
		try {
			// The session property is removed in finally, so it is cleared whether billing
			// succeeds or throws.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			CentralFaturamento centralFaturamento = new CentralFaturamento();
			centralFaturamento.abreCabecalhoNotaOrigem(nuNota, false);
			centralFaturamento.setConfiguracaoFaturamento(cfgFat);
			notaDev = centralFaturamento.fatura2(notas, nuNota, jdbc);
			
			if (centralFaturamento.hasMensagens()) {
				for (String mensagem : centralFaturamento.getMensagens()) {
					bufMensagensRetorno.append("\n").append(mensagem);
				}
			}

            // Each generated note gets the fixed automatic-creation text in OBSERVACAO.
            for (BigDecimal nuNotaDevolucao : notaDev) {
                notaWrapper.prepareToUpdateByPK(nuNotaDevolucao)
                    .set("OBSERVACAO", I18nServerSideBundle.getString("msgNotaCriadaAutomaticamenteWMS", RecebimentoHelper.class))
                    .update();
            }

		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}
		
		mapRetorno.put("NOTASDEV", notaDev);
		mapRetorno.put("MENSAGENS", bufMensagensRetorno);
		
		return mapRetorno;
		
	}
	
	/**
	 * Copies each row of the conference items query into a map keyed by column name. CONTROLE is
	 * trimmed; every other value passes through as read, nulls included.
	 */
	public Collection<Map<String, Object>> buscaItemConferencia(BigDecimal nuConf) throws Exception  {
		
		Collection<Map<String, Object>> itensConferencia = new ArrayList<>();
		
		NativeSql sqlBuscaItensConferencia = new NativeSql(jdbc);
		sqlBuscaItensConferencia.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaItensConferencia.sql");
		sqlBuscaItensConferencia.setNamedParameter("NUCONFERENCIA", nuConf);
		
		ResultSet rsetBuscaItensConferencia= null;
		try {
			rsetBuscaItensConferencia = sqlBuscaItensConferencia.executeQuery();
			
			while (rsetBuscaItensConferencia.next()) {
				
				Map<String, Object> itemConferenciaVO = new HashMap<>();
				itemConferenciaVO.put("CODPROD", rsetBuscaItensConferencia.getBigDecimal("CODPROD"));
				itemConferenciaVO.put("CODBARRA", rsetBuscaItensConferencia.getString("CODBARRA"));
				itemConferenciaVO.put("ACEITARDIF", rsetBuscaItensConferencia.getString("ACEITARDIF"));
				itemConferenciaVO.put("RECEBERAVARIA", rsetBuscaItensConferencia.getString("RECEBERAVARIA"));
				itemConferenciaVO.put("DEVOLVER", rsetBuscaItensConferencia.getString("DEVOLVER"));
				itemConferenciaVO.put("SEQUENCIA", rsetBuscaItensConferencia.getBigDecimal("SEQUENCIA"));
				itemConferenciaVO.put("QTDECONF", rsetBuscaItensConferencia.getBigDecimal("QTDECONF"));
				itemConferenciaVO.put("QTDE", rsetBuscaItensConferencia.getBigDecimal("QTDE"));
				itemConferenciaVO.put("QTDAVARIA", rsetBuscaItensConferencia.getBigDecimal("QTDAVARIA"));
				itemConferenciaVO.put("QTDEDIF", rsetBuscaItensConferencia.getBigDecimal("QTDEDIF"));
				itemConferenciaVO.put("DHFINALCONF", rsetBuscaItensConferencia.getTimestamp("DHFINALCONF"));
				itemConferenciaVO.put("DESCRPROD", rsetBuscaItensConferencia.getString("DESCRPROD"));
				itemConferenciaVO.put("COMPLDESC", rsetBuscaItensConferencia.getString("COMPLDESC"));
				itemConferenciaVO.put("CONTROLE", ComercialUtils.trimControleEstoque(rsetBuscaItensConferencia.getString("CONTROLE")));
				itemConferenciaVO.put("DTVAL", rsetBuscaItensConferencia.getTimestamp("DTVAL"));
				itemConferenciaVO.put("DTVALMIN", rsetBuscaItensConferencia.getTimestamp("DTVALMIN"));
				
				itensConferencia.add(itemConferenciaVO);
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsetBuscaItensConferencia);
		}
		
		return itensConferencia;
	}
	
	/**
	 * Builds a new statement on each call and never reuses it; callers close only the result set.
	 */
	private NativeSql getSqlRecebimento (BigDecimal nuRecebimento) throws Exception {
    	NativeSql sqlRecebimento = new NativeSql(jdbc);
    	sqlRecebimento.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaRecebimento.sql");
    	sqlRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
    	return sqlRecebimento;
    }
	
	/**
	 * Reads the receipt and writes only SITUACAO, as the enum's numeric value.
	 */
	public void atualizaSituacaoRecebimento(BigDecimal nuRecebimento, SituacaoRecebimentoEnum situacao) throws Exception {
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(nuRecebimento);
		
		BigDecimal codSituacao = BigDecimalUtil.valueOf(situacao.getValue());
		
		recebimentoWrapper.prepareToUpdate(recebimentoVO)
		  .set("SITUACAO", codSituacao)
		  .update();
	}
	
	////Envia um determinado item do recebimento para recontagem atualizando os registros conf/rec
	////e marcando o item da conferencia como recontagem
	public void enviarParaRecontagem(BigDecimal nuRecebimento, BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca, Collection<Element> listaRecontagem) throws Exception, PersistenceException {
		JapeWrapper produtoWrapper = JapeFactory.dao("Produto");
		JapeWrapper itemTarefaWrapper = JapeFactory.dao("ItemTarefa");
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		
		boolean paramUtilizaControle = (boolean) MGECoreParameter.getParameter("com.utiliza.controle");
		
		boolean utilizaExplosaoLote = WmsHelper.utilizaExplosaoLote(codEmp, dwfEntityFacade);
		
		// The task is created before the loop, even when every item takes the scan-record path and
		// no task item is ever added to it.
		PersistentLocalEntity tarefaEntity = wmsHelper.insereTarefa(WmsHelper.TipoTarefa.CONFERENCIA, null, null, nuConferencia);
		DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
		
		Map<BigDecimal, Set<BigDecimal>> produtosMapaRecontagem = null;
		
		int sequencia = 1;
		for (Element itemRecontagem : listaRecontagem) {
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
			String controle = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

			DynamicVO produtoVO = produtoWrapper.findByPK(codProd);
			boolean utilizaControle = "S".equals(produtoVO.asString("TIPCONTESTWMS"));
			// The lot is ignored when the global control parameter is off, when the product does
			// not use WMS control, or when its control type is 'V'.
			boolean ignoraControleProduto = !paramUtilizaControle || !utilizaControle || "V".equals(produtoVO.asString("TIPCONTEST"));
			
			//Verifica quais controles foram selecionadas na Grid
			//se a opção for (todos) ou o produto não habilita controle marca todos
			String controleParaBusca = "";
			StringBuffer where = new StringBuffer();
			where.append(" this.NUCONFERENCIA = ? ");
			where.append(" AND this.CODPROD = ? ");
			where.append(" AND this.RECONTAGEM = 'N' ");
			where.append(" AND ((? = '*') OR (CONTROLE = ?)) ");
			controleParaBusca = controle;
			// '*' as the first bound value disables the lot filter, because ? = '*' is then true
			// for every row. Example: with lot explosion on, a selection for lot L1 flags every
			// not-yet-recounted row of the product.
			if (ignoraControleProduto || utilizaExplosaoLote) {
				controleParaBusca = "*";
			}
			
			// The test depends only on the receipt, so for one call every item takes the same
			// path. The map therefore only ever holds the single key nuRecebimento.
			if (existeRegistroConferencia(nuRecebimento)) {
				if (produtosMapaRecontagem == null) {
					produtosMapaRecontagem = new HashMap<>();
				}
				
				if (produtosMapaRecontagem.containsKey(nuRecebimento)) {
					produtosMapaRecontagem.get(nuRecebimento).add(codProd);
				} else {
					produtosMapaRecontagem.put(nuRecebimento, new HashSet<>());
					produtosMapaRecontagem.get(nuRecebimento).add(codProd);
				}
				continue;
			}

			
			// The lot value is bound twice because the filter uses it in two places.
			Object[] params = new Object[] {nuConferencia, codProd, controleParaBusca, controleParaBusca};
			
			Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));
			
			// Every matching conference row is flagged for recount and stamped with the current
			// user as CODUSUDIV.
			for (PersistentLocalEntity itemConferenciaEntity : itensConferenciaEntity) {
				DynamicVO itemConferenciaVO = ((DynamicVO)itemConferenciaEntity.getValueObject());
				itemConferenciaVO.setProperty("RECONTAGEM", "S");
				itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
				
				itemConferenciaEntity.setValueObject((EntityVO)itemConferenciaVO);
			}
			
			FluidCreateVO itemTarefaCreator = itemTarefaWrapper.create();
			
			itemTarefaCreator.set("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
			itemTarefaCreator.set("CODEMP", codEmp);
			itemTarefaCreator.set("CODLOCAL", BigDecimal.ZERO);
			itemTarefaCreator.set("CODPROD", codProd);
			itemTarefaCreator.set("CONTROLE", controle);
			// The counter advances only for items that reach this point. Items on the scan-record
			// path do not use up a sequence number.
			itemTarefaCreator.set("SEQUENCIA", BigDecimal.valueOf(sequencia++));
			itemTarefaCreator.set("CODENDORIGEM", codEndDoca);
			itemTarefaCreator.set("CODENDDESTINO", codEndDoca);
			itemTarefaCreator.set("QTDORIG", BigDecimal.ZERO);
			itemTarefaCreator.set("QTDDEST", BigDecimal.ZERO);
			itemTarefaCreator.set("SITUACAO", "A");
			itemTarefaCreator.set("TIPTAREFA", "A");
			
			itemTarefaCreator.save();
			
		}
		
		// The map is printed before any scan record is changed, so a print failure throws before
		// the records are zeroed or flagged.
		processaRecontagemRegistroConferencia(produtosMapaRecontagem);
		marcaRegistroConferenciaRecontagem(produtosMapaRecontagem);
		
		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(nuRecebimento);
		          
		recebimentoWrapper.prepareToUpdate(recebimentoVO)
		  .set("STATUSCONF", CONFERENCIA_AGUARDANDO_RECONTAGEM)
		  .update();
	}
	
	/**
	 * Zeroes QTDRECEBIDAVOLPAD and sets RECONTAGEM 'S' on every scan record of each listed
	 * product, across all UMAs and lots. Later scans through insereRegistroConferencia with
	 * isRecontagem replace the value rather than add to it, and finalizarRecontagem picks up these
	 * flagged records.
	 */
	private void marcaRegistroConferenciaRecontagem(Map<BigDecimal, Set<BigDecimal>> produtosMapaRecontagem) throws Exception {
		if(produtosMapaRecontagem == null || produtosMapaRecontagem.isEmpty()) {
			return;
		}
		
		// One finder serves every product; only its arguments are reset on each pass.
		FinderWrapper finder = new FinderWrapper("RegistroConferencia", " this.NURECEBIMENTO = ? AND this.CODPROD = ? ");
		
		for (Map.Entry<BigDecimal, Set<BigDecimal>> entry : produtosMapaRecontagem.entrySet()) {
			final BigDecimal nuRecebimento = entry.getKey();
			final Set<BigDecimal> produtos = entry.getValue();
				
			for (BigDecimal codProd : produtos) {
				
				finder.setFinderArguments(new Object[] {nuRecebimento, codProd});
				
				Collection<PersistentLocalEntity> registrosConferenciaEntity = dwfEntityFacade.findByDynamicFinder(finder);
				
				for (PersistentLocalEntity regConfEntity : registrosConferenciaEntity) {
					DynamicVO regConfVO = (DynamicVO) regConfEntity.getValueObject();
							
					regConfVO.setProperty("QTDRECEBIDAVOLPAD", BigDecimal.ZERO);
					regConfVO.setProperty("RECONTAGEM", "S");
			
					regConfEntity.setValueObject((EntityVO) regConfVO);
				}
			}
		}
	}
	
	/**
	 * Gathers the recount map data, renders the report whose model code comes from a parameter,
	 * and sends it to the configured printer. A missing model, a missing printer or a failed print
	 * throws. The data query runs before the parameters are checked, so it runs even when printing
	 * is not configured.
	 */
	private void processaRecontagemRegistroConferencia(Map<BigDecimal, Set<BigDecimal>> produtosMapaRecontagem) throws Exception {
		if (produtosMapaRecontagem == null || produtosMapaRecontagem.isEmpty()) {
			return;
		}
		
		Collection<Map<String, Object>> dadosMapaRecontagem = buscaDadosMapaRecontagem(produtosMapaRecontagem);
		
		BigDecimal codModeloMapaRecontagem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.modelo.relatorio.mapa.recontagem"));
		if (codModeloMapaRecontagem.longValue() == 0) {
			throw new Exception("Modelo de relatório do mapa de recontagem não configurado. Verifique as configurações do parâmetro 'CODRELRECONTA'.");
		}
		String nomeImpressora = (String) MGECoreParameter.getParameter("wms.impressora.mapa.recontagem");
		if (StringUtils.getEmptyAsNull(nomeImpressora) == null) {
			throw new Exception("Impressora não configurada para impressão do mapa de recontagem. Verifique o parâmetro 'IMPMAPARECONTA'.");
		}
		
		
		JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(dadosMapaRecontagem);
		
		Report report = ReportManager.getInstance().getReport(codModeloMapaRecontagem, dwfEntityFacade);
		
		Map<String, Object> params = new HashMap<>();
		// The report receives the helper's JDBC connection as REPORT_CONNECTION, alongside the
		// in-memory data source.
		params.put("REPORT_CONNECTION", jdbc.getConnection());
		
		byte[] conteudoExportado = (byte[]) PrintConversionService.getInstance().convert(report.buildJasperPrint(params, jrDs), byte[].class);
		
		BigDecimal codUsuario = AuthenticationInfo.getCurrent().getUserID();
		String nomeUsuario = AuthenticationInfo.getCurrent().getName();
		
		// Uses the current user's ID and name for the print job; a false result from the print
		// manager becomes an exception.
		boolean imprimiu = imprimir(getPrintInfo(nomeImpressora, conteudoExportado, codUsuario, nomeUsuario));
		
		if (!imprimiu) {
			throw new Exception("Problemas na impressão do mapa de recontagem, verifique!");
		}
		
	}
	
	private boolean imprimir(PrintInfo printInfo) {
	  return PrintManager.getInstance().print(printInfo);
	}
	
	/**
	 * One copy, Jasper content of document type OUTRO, with a job key made distinct for each call
	 * by UIDGenerator.
	 */
	private PrintInfo getPrintInfo(String nomeImpressora, byte[] conteudoExportado, BigDecimal codUsuario, String nomeUsuario) {
	  return new PrintInfo(
	      conteudoExportado, 
	      DocTaste.JASPER,
	      DocType.OUTRO,
	      nomeImpressora, "Impressão etiqueta de volume ",
	      1, codUsuario,
	      nomeUsuario, null,
	      "key.mapa.rec." + UIDGenerator.getNextID());
	}

    /**
     * Builds the nested data for the recount map. There is one map per receipt holding
     * NURECEBIMENTO and SUBREP1_DATASOURCE. Each row of that data source is an address and UMA
     * group that carries its products in SUBREP2_DATASOURCE.
     */
    private Collection<Map<String, Object>> buscaDadosMapaRecontagem(Map<BigDecimal, Set<BigDecimal>>
                                                                             produtosMapaRecontagem) throws Exception {
        ResultSet rsInfo = null;
        NativeSql queBuscaInfoMapaRecontagem = null;
        try {
            queBuscaInfoMapaRecontagem = new NativeSql(jdbc);
            queBuscaInfoMapaRecontagem.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaInfoMapaRecontagem.sql");
            queBuscaInfoMapaRecontagem.setReuseStatements(true);

            // Local holder for one address and UMA group. Its product list is created on the first
            // addProduto, and every group built below gets at least one product.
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
                // Replaces ${produtos} in the statement's own text with an IN list on ITT.CODPROD
                // built from the product set.
                StringUtils.replaceString("${produtos}", SQLUtils.buildINClauseByValues("ITT.CODPROD", produtos),
                        queBuscaInfoMapaRecontagem.getSqlBuf(), false);
                rsInfo = queBuscaInfoMapaRecontagem.executeQuery();
                InfoEnderecoProduto infoEndProd = null;
                List<InfoEnderecoProduto> listaInfoEndProd = new ArrayList<InfoEnderecoProduto>();
                mapRecEndProd.put(nuRecebimento.longValue(), listaInfoEndProd);
                while (rsInfo.next()) {
                    // Rows are grouped in consecutive runs: a new group starts whenever CODEND or
                    // UMA changes from the previous row, so the query's ordering decides the
                    // grouping. Rows (10,U1),(10,U1),(11,U1) give two groups, while
                    // (10,U1),(11,U1),(10,U1) give three. A null UMA never equals the stored empty
                    // text, so each such row starts its own group.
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
            // Receipts come out in HashMap order, not query order.
            for (Map.Entry<Long, List<InfoEnderecoProduto>> entry : mapRecEndProd.entrySet()) {
                Map<String, Object> mapDadosMapaRecontagem = new HashMap<String, Object>();
                mapDadosMapaRecontagem.put("NURECEBIMENTO", entry.getKey());
                Collection<Map<String, Object>> dadosEndereco = new ArrayList<Map<String, Object>>();
                for (InfoEnderecoProduto infoProdEnd : entry.getValue()) {
                    Map<String, Object> mapDadosEndereco = new HashMap<String, Object>();
                    mapDadosEndereco.put("DESCREND", infoProdEnd.descrEnd);
                    mapDadosEndereco.put("UMA", infoProdEnd.uma);
                    Collection<Map<String, Object>> dadosProduto = new ArrayList<Map<String, Object>>();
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


    /**
     * True when any RegistroConferencia row exists for the receipt. Many methods use it to choose
     * between the scan-record flow and the classic conference flow.
     */
    private boolean existeRegistroConferencia(BigDecimal nuRecebimento) throws Exception {
        Collection<?> registros = dwfEntityFacade.findByDynamicFilter("RegistroConferencia",
                " this.NURECEBIMENTO = " + nuRecebimento);
        return ((registros != null) && !registros.isEmpty());
    }

    /**
     * Accepts the divergence of one grid item. For an uncounted item it creates a conference row
     * with zero counted and QTDEDIF equal to minus the note quantity (note 5 gives -5), under the
     * product's default barcode. Otherwise every not-yet-recounted row for the product and barcode
     * gets ACEITARDIF 'S', the damage flag and QTDEDIF = counted - note; counted 8 against note 10
     * gives -2.
     */
    public void atualizaDiferencaItemConferencia(BigDecimal nuConferencia, boolean recebeAvaria, Element itemConferencia)
            throws Exception {
        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemConferencia, "CODPROD");
        String codBarra = XMLUtils.getAttributeAsString(itemConferencia, "CODBARRA");
        // Missing quantities read as zero, so an absent QTDCONTADA on a counted item records the
        // whole note quantity as shortfall.
        BigDecimal qtdNota = BigDecimalUtil.getValueOrZero(
                XMLUtils.getAttributeAsBigDecimal(itemConferencia, "QTDNOTA"));
        BigDecimal qtdContada = BigDecimalUtil.getValueOrZero(
                XMLUtils.getAttributeAsBigDecimal(itemConferencia, "QTDCONTADA"));
        String divergencia = XMLUtils.getAttributeAsString(itemConferencia, "DIVERGENCIA");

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
                // The same QTDEDIF is written to every matching row; it is not split between them.
                itemConferenciaVO.setProperty("QTDEDIF", qtdContada.subtract(qtdNota));
                itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
                itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
            }
        }
    }

    /**
     * Marks every conference row for the product and barcode with DEVOLVER 'S'. There is no
     * RECONTAGEM filter, so rows already sent to recount are marked too. For uncounted items the
     * barcode is the product's default one.
     */
    public void atualizaDiferencaDevolucaoItem(BigDecimal nuConferencia, Element itemConferencia) throws Exception {
        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemConferencia, "CODPROD");

        String divergencia = XMLUtils.getAttributeAsString(itemConferencia, "DIVERGENCIA");

        String codBarra;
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
     * Records the return chosen for each grid item as one DevolucaoWMS row per note in its
     * notasPedidos, using that note's QTDDEV. Returns how many rows were written, which
     * efetivaRecebimento later uses to decide whether failures must throw. The divergence is
     * accepted again for every note of an item, with the same values each time.
     */
    public int registraDevolucao(BigDecimal nuConferencia, BigDecimal nuRecebimento,Boolean utilizaExplosaoLote,Collection<Element> listaDevolucao
    ) throws Exception {
        int qtdDevolucaoRegistrada = 0;
        for (Element itemDevolucao : listaDevolucao) {
            Element notasPedidosElem = itemDevolucao.getChild("notasPedidos");
            List<Element> notas = notasPedidosElem.getChildren("notaPedido");
            int acao = XMLUtils.getAttributeAsBigDecimal(itemDevolucao, "CODACAO").intValue();

            // With lot explosion on, a shortfall item is first offered to lot explosion for its
            // product. When explosion changed any note line, the item is skipped and no return is
            // registered for it. utilizaExplosaoLote is a Boolean, so it must not be null here or
            // unboxing throws.
            if (utilizaExplosaoLote && acao == DEVOLVER_FALTA) {

                BigDecimal codProdutoExplosaoLote = XMLUtils.getAttributeAsBigDecimal(itemDevolucao, "CODPROD");

                if (processaExplosaoLoteRecebimento(nuConferencia,nuRecebimento,AuthenticationInfo.getCurrent().getUserID(),codProdutoExplosaoLote,jdbc,dwfEntityFacade)){
                    continue;
                }
            }

            // An item whose notasPedidos has no notaPedido children registers nothing and does not
            // add to the count.
            for (Element nota : notas) {
                BigDecimal qtdDevolver = XMLUtils.getRequiredContentChildAsBigDecimal(nota, "QTDDEV");
                BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(nota, "NUNOTA");
                BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(nota, "SEQUENCIA");

                // recebeAvaria is true only for plain shortfall (action 4), so the damaged
                // quantity of such an item enters stock in efetivaEstoqueEndereco. For the damage
                // actions it is false, and the damaged quantity is kept out.
                boolean recebeAvaria = (acao == DEVOLVER_FALTA);
                atualizaDiferencaItemConferencia(nuConferencia, recebeAvaria, itemDevolucao);
                // Only action 3 also flags the conference rows for return.
                if (acao == DEVOLVER_ITEM) {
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



    /**
     * Effects a conferred receipt in this order: STATUSCONF set to success, dock stock posted
     * (classic flow only), situation moved to waiting for storage, and on the final conference
     * lots exploded and notes confirmed. Then deferred shortfall notes run, return notes are
     * issued and surplus notes are issued, and finally the receipt is concluded and the dock freed
     * when nothing remains to receive. Returns the billing messages of the return notes, or an
     * empty string when the receipt is waiting for recount.
     */
    public String efetivaRecebimento(BigDecimal nuRecebimento,
                                     Map<BigDecimal, BigDecimal> mapProdutoNota,
                                     int qtdDevolucaoRegistrada,boolean utilizaExplosaoLote)
            throws Exception, PersistenceException {
        JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
        DynamicVO recebimentoVO = recebimentoWrapper
                .findByPK(new Object[]{nuRecebimento});
        String msgRetorno = "";

        // A receipt left waiting for recount by enviarParaRecontagem is returned untouched.
        // finalizarRecontagem resets STATUSCONF to 0, which lets this method proceed on a later
        // call.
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

            // With scan records, fecharRegistroVolume has already put the stock at the dock, so
            // only the classic flow posts it here.
            if (!existeRegistroConferencia(nuRecebimento)) {
                efetuaEntradaWMS(codEmpWMS, nuConferencia, codEndDoca, atualizacaoDtRecebimento, usaConfParcial);
            }

            // The situation moves to waiting for storage whether or not this is the final
            // conference.
            atualizaSituacaoRecebimento(nuRecebimento, SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM);

            Collection<Map<String, Object>> notasDoRecebimento = buscaNotasRecebimento(nuRecebimento);

            // Se for conferência final confirma as notas
            if (ehConfFinal) {

                // Runs the variant without a product filter, which explodes the conference rows
                // entered by the current user, before any note is confirmed.
                if (utilizaExplosaoLote) {
                    processaExplosaoLoteRecebimento(nuConferencia,nuRecebimento,AuthenticationInfo.getCurrent().getUserID(),jdbc,dwfEntityFacade);
                }

                int qtdNotasErroConfirmacao = 0;
                for (Map<String, Object> notaDoRecebimento : notasDoRecebimento) {
                    String statusNota = (String) notaDoRecebimento.get("STATUSNOTA");
                    String tipMov = (String) notaDoRecebimento.get("TIPMOV");
                    BigDecimal nuNota = (BigDecimal) notaDoRecebimento.get("NUNOTA");

                    // Session flag telling the note logic that confirmation comes from the WMS
                    // entry conference. It is set before each note is considered.
                    JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms",
                            Boolean.TRUE);
                    // Confirma somente notas não liberadas e com tipo de movimento diferente de 'F'
                    if (!"L".equals(statusNota) && !"F".equals(tipMov)) {
                        // Notes already 'L' or with movement 'F' are skipped. A confirmation that
                        // throws, or leaves the note not 'L', counts as an error. An exception
                        // propagates only when returns were registered; otherwise the loop moves
                        // on to the next note.
                        try {
                            // Executa regras de confirmação da nota
                            BarramentoRegra regras = BarramentoRegra.build(
                                    CACHelper.class,
                                    "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
                            ConfirmacaoNotaHelper.confirmarNota(nuNota, regras);

                            // Verifica se a nota foi realmente confirmada
                            DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                    .findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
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

            // Runs any shortfall callback left by single-product explosions in registraDevolucao
            // and then clears that thread state. It runs even when this is not the final
            // conference.
            processaNotaAjusteExplosaoLote();

            // Return notes are billed after the confirmation step, from the same list of notes
            // read before it.
            msgRetorno = tratarDevolucao(nuRecebimento, nuConferencia, codEndDoca, qtdDevolucaoRegistrada,
                    notasDoRecebimento);

            // Surplus entries come after returns; mapProdutoNota tells which source note each
            // product's surplus is cloned from.
            tratarAjuste(nuConferencia, mapProdutoNota);
            // The receipt is concluded, and its dock freed, only when no row of the
            // items-to-receive query has a positive quantity.
            if (!existemItensAReceber(nuRecebimento)) {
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

	/**
	 * Busca as notas do recebimento, com a empresa e o endereço WMS de cada uma
	 * @param nuRecebimento número do recebimento WMS
	 * @return coleção com os dados de cada nota do recebimento
	 * @throws Exception
	 */
	private Collection<Map<String, Object>> buscaNotasRecebimento(BigDecimal nuRecebimento) throws Exception {
		// A new statement for each call. Each row pairs a note with its WMS company and WMS
		// address, taken from the note's company.
		NativeSql sqlBuscaNotasDoRecebimento = new NativeSql(jdbc);

		sqlBuscaNotasDoRecebimento.appendSql(" SELECT ( ");
		// CODEMPWMS falls back to the note's own company when EMPDESTINOWMS is 0 or null, and
		// CODENDWMS falls back to 0; both are multiplied by 1.0.
		sqlBuscaNotasDoRecebimento.appendSql("         CASE WHEN (EMP.EMPDESTINOWMS = 0) OR (EMP.EMPDESTINOWMS IS NULL) THEN EMP.CODEMP ");
		sqlBuscaNotasDoRecebimento.appendSql("            ELSE EMP.EMPDESTINOWMS END) * 1.0 AS CODEMPWMS, ");
		sqlBuscaNotasDoRecebimento.appendSql("        (CASE WHEN (EMP.CODENDWMS = 0) OR (EMP.CODENDWMS IS NULL) THEN 0 "); 
		sqlBuscaNotasDoRecebimento.appendSql("              ELSE EMP.CODENDWMS END)  * 1.0 AS CODENDWMS, ");
		sqlBuscaNotasDoRecebimento.appendSql("        RXN.NUNOTA, ");
		sqlBuscaNotasDoRecebimento.appendSql("        CAB.STATUSNOTA, ");
		sqlBuscaNotasDoRecebimento.appendSql("        CAB.TIPMOV ");
		sqlBuscaNotasDoRecebimento.appendSql("   FROM TGWRXN RXN, TGFCAB CAB, TGFEMP EMP ");
		sqlBuscaNotasDoRecebimento.appendSql("  WHERE     RXN.NURECEBIMENTO = :NURECEBIMENTO ");
		sqlBuscaNotasDoRecebimento.appendSql("        AND RXN.NUNOTA = CAB.NUNOTA ");
		sqlBuscaNotasDoRecebimento.appendSql("        AND CAB.CODEMP = EMP.CODEMP ");
		
		sqlBuscaNotasDoRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		
        Collection<Map<String,Object>> notasDoRecebimento = new ArrayList<Map<String, Object>>();
		ResultSet rsetNotasDoRecebimento = null;
		try {
			rsetNotasDoRecebimento = sqlBuscaNotasDoRecebimento.executeQuery();
			
			while (rsetNotasDoRecebimento.next()) {
				Map<String, Object> notaDoRecebimento = new HashMap<String, Object>();
				notaDoRecebimento.put("CODEMPWMS", rsetNotasDoRecebimento.getBigDecimal("CODEMPWMS"));
				notaDoRecebimento.put("CODENDWMS", rsetNotasDoRecebimento.getBigDecimal("CODENDWMS"));
				notaDoRecebimento.put("NUNOTA", rsetNotasDoRecebimento.getBigDecimal("NUNOTA"));
				notaDoRecebimento.put("STATUSNOTA", rsetNotasDoRecebimento.getString("STATUSNOTA"));
				notaDoRecebimento.put("TIPMOV", rsetNotasDoRecebimento.getString("TIPMOV"));
				notasDoRecebimento.add(notaDoRecebimento);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNotasDoRecebimento);
		}
		
		return notasDoRecebimento;
	}
	
	/**
	 * Gera a nota de devolução para as notas de Recebimento WMS com devolução(Materiais recusados)
	 * @param nuRecebimento número do recebimento
	 * @param nuConferencia número da conferência
	 * @param codEndDoca endereço da doca
	 * @param qtdDevolucaoRegistrada quantidade de devolução
	 * @param notasDoRecebimento Map com as notas do recebimento
	 * @return mensagens da geração das notas de devolução
	 * @throws Exception
	 */
	private String tratarDevolucao(BigDecimal nuRecebimento, BigDecimal nuConferencia, BigDecimal codEndDoca, int qtdDevolucaoRegistrada, Collection<Map<String, Object>> notasDoRecebimento) throws Exception {
		// qtdDevolucaoGerada counts generated return notes, not source notes.
		StringBuffer bufMensagens = new StringBuffer();
		// Controla se pelo menos uma nota de devolução foi gerada
		int qtdDevolucaoGerada = 0;
		
		// Percorre as notas para verificar se existe alguma devolução por nota
		for (Map<String, Object> item : notasDoRecebimento) {
			// Recupera a nota para verificar se existe alguma devolução
			BigDecimal nuNota = (BigDecimal) item.get("NUNOTA");
			
			// Busca as devoluções pendentes da nota na conferência
			StringBuilder where = new StringBuilder();
			where.append(" this.NUNOTA = ? ");
			where.append(" AND this.NUCONFERENCIA = ? ");
			where.append(" AND this.QTDDEVOLVER > 0 ");
			
			// Only notes with a positive QTDDEVOLVER in this conference produce a return note;
			// other notes are passed over without billing.
			Collection<DynamicVO> devolucoesWMSVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DevolucaoWMS", where.toString(), new Object[]{nuNota, nuConferencia}));
			if (!devolucoesWMSVO.isEmpty()) {
				// Se ocorreu devolução para a nota, gera a nota de devolução
				
				Map<String, Object> mapDevolucoesMensagens =  gerarDevolucao(nuNota, nuConferencia, nuRecebimento);
				
				@SuppressWarnings("unchecked")
				Collection<BigDecimal> nuNotasDevolucoes = (Collection<BigDecimal>) mapDevolucoesMensagens.get("NOTASDEV");
				bufMensagens.append((StringBuffer) mapDevolucoesMensagens.get("MENSAGENS"));
				for (BigDecimal nuNotaDevolucao : nuNotasDevolucoes) {
					// Registra o estoque da nota de devolução no endereço da doca
					registraEstoqueNotaProduto(codEndDoca, nuNota, nuNotaDevolucao, nuRecebimento);
					qtdDevolucaoGerada++;
				}
			}
		}
		
		// Verifica se alguma devolução foi registrada e se não foi gerada nenhuma nota de devolução
		if (qtdDevolucaoRegistrada > 0 && qtdDevolucaoGerada == 0) {
			// Example: two returns registered but billing produced no note, so this throws. With
			// no return registered nothing is billed and no error is raised.
			throw new Exception("Problemas na geração das notas de devolução, verifique e tente novamente.");
		}
		
		return bufMensagens.toString();
	}
	
	/**
	 * Efetua entrada WMS
	 * @param codEmp número da empresa
	 * @param nuConferencia número da conferência
	 * @param codEndDoca endereço da doca
	 * @param atualizacaoDtRecebimento método de cálculo da data de recebimento.
	 * @param usaConfParcial S/N
	 * @throws Exception
	 */
	private void efetuaEntradaWMS(BigDecimal codEmp, BigDecimal nuConferencia, BigDecimal codEndDoca, String atualizacaoDtRecebimento, String usaConfParcial) throws Exception	{
		// Without partial conference the dock address must hold no stock. With USACONFPARCIAL 'S'
		// or null, existing stock is allowed and the new stock is added to it.
		if ("N".equals(usaConfParcial)) {
			// Verificar se tem algum produto nesse local receber o estoque pode causar inconsistencia!
			
			if (existeEstoqueNoEndereco(codEndDoca)) {
				throw new Exception(I18nServerSideBundle.getString("alertExisteEstoqueRegistradoDoca", RecebimentoHelper.class));
			}
		}

		// Each conference item is posted separately, so two rows for the same product and lot add
		// twice to the same stock key.
		Collection<Map<String, Object>> itensConferencia = buscaItemConferencia(nuConferencia);

		for (Map<String, Object> itemConferencia : itensConferencia) {
			BigDecimal codProd = (BigDecimal) itemConferencia.get("CODPROD");
			BigDecimal qtdConf = (BigDecimal) itemConferencia.get("QTDECONF");
			BigDecimal qtdAvaria = (BigDecimal) itemConferencia.get("QTDAVARIA");
			String controle = (String) itemConferencia.get("CONTROLE");
			String recebeAvaria = (String) itemConferencia.get("RECEBERAVARIA");
			Timestamp dtValidade = (Timestamp) itemConferencia.get("DTVAL");
			Timestamp dtFinalConferencia = (Timestamp) itemConferencia.get("DHFINALCONF");
			
			// null when the company's setting is 'N' or an unknown code; see
			// calculaDataRecebimento for the other codes.
			Timestamp dtRec = calculaDataRecebimento(dtFinalConferencia, atualizacaoDtRecebimento);

			efetivaEstoqueEndereco(codEmp, codEndDoca, codProd, controle, qtdConf, qtdAvaria, recebeAvaria, dtRec, dtValidade);
		}
	}
	
	/**
	 * Maps ATUALDATRECWMS to the receipt date. 'N' or any unknown code gives null, 'D' gives the
	 * conference end, 'S' steps back one day at a time until dayOfWeek reports 1 (Sunday, per the
	 * inline note), and 'M' gives the first day of the month. 'S' and 'M' need a non-null end
	 * date.
	 */
	private Timestamp calculaDataRecebimento(Timestamp dtFinalConferencia, String atualizacaoDtRecebimento) {
		if ("N".equals(atualizacaoDtRecebimento)) {
			return null; // Não atualiza
		} else if ("D".equals(atualizacaoDtRecebimento)) {
			return dtFinalConferencia; // Diario
		} else if ("S".equals(atualizacaoDtRecebimento)) {
			// Se a data não for domingo, retroage até virar domingo
			while (TimeUtils.dayOfWeek(dtFinalConferencia).intValue() != 1) {
				dtFinalConferencia = new Timestamp(TimeUtils.add(dtFinalConferencia.getTime(), -1, 7));
			}
			
			return dtFinalConferencia; // Semanal, retroage até domingo
		} else if ("M".equals(atualizacaoDtRecebimento)) {
			return new Timestamp(TimeUtils.getMonthStart(dtFinalConferencia.getTime())); // Mensal, dia um do mês
		}
		
		return null;
	}
	
	/**
	 * Metódo auxiliar para verificar se já existe estoque no endereço destino para garantir
	 * que não haverá problemas
	 * @param codEnd Código do endereço
	 * @return Se existe estoque no endereço
	 * @throws Exception
	 */
	public boolean existeEstoqueNoEndereco(BigDecimal codEnd) throws Exception {
		if (sqlExisteEstoqueEndereco == null) {
			sqlExisteEstoqueEndereco = new NativeSql(jdbc);
			sqlExisteEstoqueEndereco.setReuseStatements(true);
			sqlExisteEstoqueEndereco.appendSql(" SELECT ");
			sqlExisteEstoqueEndereco.appendSql(" \t1 ");
			sqlExisteEstoqueEndereco.appendSql(" FROM TGWEST");
			sqlExisteEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND");
			// Forçar não encontrar se o estoque zerou
			sqlExisteEstoqueEndereco.appendSql(" AND (ENTRPENDVOLPAD + ESTOQUEVOLPAD) > 0");
		}
		// Only balances and pending entries count; an address holding nothing but pending exits
		// reads as empty.
		sqlExisteEstoqueEndereco.setNamedParameter("CODEND", codEnd);
		ResultSet rsExisteEstoqueEndereco = null;
		try {
			rsExisteEstoqueEndereco = sqlExisteEstoqueEndereco.executeQuery();
			if (!rsExisteEstoqueEndereco.next()) {
				return false; // Não existe, indica que não tem pendência para o endereço do produto
			}
		} finally {
			JdbcUtils.closeResultSet(rsExisteEstoqueEndereco);
			// A consulta é reutilizada, por isso seus recursos não são liberados aqui
		}
		return true;
	}
	
	/**
	 * Registra o estoque no endereço e produto recebido
	 * @param codEmp
	 * @param codEndDoca
	 * @param codProd
	 * @param controle
	 * @param estoque
	 * @param qtdAvaria
	 * @param recebeAvaria
	 * @param dtRec
	 * @param dtVal
	 * @throws Exception
	 */
	private void efetivaEstoqueEndereco(BigDecimal codEmp, BigDecimal codEndDoca, BigDecimal codProd, String controle, BigDecimal estoque, BigDecimal qtdAvaria, String recebeAvaria, Timestamp dtRec, Timestamp dtVal) throws Exception	{
		
		// The product is read through JapeFactory on each call, so posting many items reads it
		// once per item.
		JapeWrapper produtoWrapper = JapeFactory.dao("Produto");
		ProdutoVO produtoVO = (ProdutoVO) produtoWrapper.findByPK(codProd).wrapInterface(ProdutoVO.class);
		
		String codVol = produtoVO.getCODVOL();
		
		// codVol is the product's own unit, so both conversions go from that unit to itself.
		BigDecimal estoqueVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, estoque, codVol, produtoVO.getCODVOL());	
		BigDecimal qtdAvariaVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdAvaria, codVol, produtoVO.getCODVOL());	
		
		// Stock key: company, local 0, lot, dock address, product, the product's unit, and 0 as
		// partner.
		WmsHelper.EstoqueEnderecoPK estoquePK = new WmsHelper.EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle, codEndDoca, codProd, codVol, BigDecimal.ZERO);
		
		// Armazenar o estoque
		WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
		// The shared updater is reset first, so values from an earlier call do not carry into this
		// one.
		atualizador.reset();
		
		// Damage is kept out of stock only when RECEBERAVARIA is 'N'; with 'S' or null it enters.
		// The test uses intValue, so a damaged quantity below 1, such as 0.5, is not subtracted.
		if ((qtdAvaria.intValue() > 0) && "N".equals(recebeAvaria)) {
			//Produto avariado não entra em estoque
			estoque = estoque.subtract(qtdAvaria);
			estoqueVolPad = estoqueVolPad.subtract(qtdAvariaVolPad);
		}
		
		atualizador.setEstoque(estoque);
		atualizador.setEstVolPad(estoqueVolPad);
		atualizador.setDtRec(dtRec);
		// A null expiry leaves the updater's expiry as it was after reset.
		if (dtVal != null) {
			atualizador.setDtVal(dtVal);
		}
		atualizador.setPK(estoquePK);
		atualizador.adicionarEstoque();
	}
	
	/**
	 * Registra o estoque para o produto da nota de devolução gerada.
	 * 
	 * @param codEnd
	 * @param nuNota
	 * @param nuNotaDevolucao
	 * @param nuRecebimento
	 * @throws Exception
	 */
	private void registraEstoqueNotaProduto(BigDecimal codEnd, BigDecimal nuNota, BigDecimal nuNotaDevolucao, BigDecimal nuRecebimento) throws Exception {
		// Built on first use inside the item loop and released in the outer finally, so it is
		// shared by all items of this call.
		NativeSql queBuscaTarefasArmazenagem = null;
		DynamicVO tarefaVO = null;
		try {
			// Chooses the path for every item: with scan records, stock sits in storage tasks;
			// without them, it is recorded directly against the return note.
			boolean usaRegistroConferencia = existeRegistroConferencia(nuRecebimento);
		
			JapeWrapper itemNotaWrapper = JapeFactory.dao("ItemNota");
			JapeWrapper estoqueNotaProdutoWms = JapeFactory.dao("EstoqueNotaProduto");
	
			Collection<DynamicVO> itensNotaRecebimento = itemNotaWrapper.find("this.NUNOTA = ?", nuNota);
	
			for (DynamicVO itemNotaRecebimentoVO : itensNotaRecebimento) {
				BigDecimal qtdDevolucao = BigDecimal.ZERO;
				BigDecimal qtdLigacao = BigDecimal.ZERO;
				
				// Only source items with a delivered quantity (QTDENTREGUE above 0 as an int) are
				// linked. Return lines are matched by product, lot and the same sequence number.
				if (itemNotaRecebimentoVO.asInt("QTDENTREGUE") > 0) {
					qtdDevolucao = itemNotaRecebimentoVO.asBigDecimal("QTDENTREGUE");
					
					String controle = ComercialUtils.trimControleEstoque(itemNotaRecebimentoVO.asString("CONTROLE"));
					
					Collection<DynamicVO> itensNotaDevolucao = itemNotaWrapper.find(" this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.SEQUENCIA = ? ",
							nuNotaDevolucao, itemNotaRecebimentoVO.asBigDecimal("CODPROD"), controle, itemNotaRecebimentoVO.asBigDecimal("SEQUENCIA"));
					
					if (!itensNotaDevolucao.isEmpty() && qtdDevolucao.intValue() > 0) {
						for (DynamicVO itemNotaDevolucaoVO : itensNotaDevolucao) {						
							// Each matching return line takes the smaller of the remaining
							// quantity and its own QTDNEG, compared as ints. For example, 5
							// remaining against QTDNEG 3 links 3 and leaves 2 for the next line.
							if (qtdDevolucao.intValue() > itemNotaDevolucaoVO.asInt("QTDNEG")){
								qtdLigacao = itemNotaDevolucaoVO.asBigDecimal("QTDNEG");
							}else{
								qtdLigacao = qtdDevolucao;
							}
							
							ProdutoVO prodVO = (ProdutoVO) itemNotaRecebimentoVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
							
							// With scan records, the product's storage tasks for this receipt are
							// examined instead of creating stock at the dock. Without them, the
							// linked quantity goes straight into the return-note stock record.
							if (usaRegistroConferencia) {
								// Registro pela conferência - Conferência multiplas etapas
								// Registro com o numero do recebimento no TGWREC ou TGWTRA
								ResultSet rsBuscaTarefasArm = null;
								try {
									// Finds the storage tasks of this product and lot for the
									// receipt through TGWREC or TGWTRA. TEMESTOQUEDOCA is 'S' only
									// for open tasks whose origin still shows stock or pending
									// exits.
									if (queBuscaTarefasArmazenagem == null) {
										// Busca as tarefas de armazenagem do produto no recebimento, indicando se ainda há estoque na origem
										queBuscaTarefasArmazenagem = new NativeSql(jdbc);
										queBuscaTarefasArmazenagem.setReuseStatements(true);
										queBuscaTarefasArmazenagem.appendSql(" SELECT ITT.NUTAREFA, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.SEQUENCIA, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODPROD, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODENDORIGEM, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.QTDORIG, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODVOLORIG, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODENDDESTINO, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.QTDDEST, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODVOLDEST, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.SITUACAO, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.QTDVOLPAD, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODEMP, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODLOCAL, ");
										queBuscaTarefasArmazenagem.appendSql("        (CASE WHEN ITT.SITUACAO = 'A' AND (nullValue(EST.SAIDASPEND, 0) > 0 OR nullValue(EST.ESTOQUE, 0) > 0) THEN 'S' ELSE 'N' END) AS TEMESTOQUEDOCA ");
										queBuscaTarefasArmazenagem.appendSql("   FROM TGWITT ITT ");
										queBuscaTarefasArmazenagem.appendSql("   LEFT JOIN TGWEST EST ON (EST.CODEND = ITT.CODENDORIGEM AND EST.CODPROD = ITT.CODPROD AND EST.CONTROLE = ITT.CONTROLE) ");
										queBuscaTarefasArmazenagem.appendSql("  WHERE ");
										queBuscaTarefasArmazenagem.appendSql("    ( ");
										queBuscaTarefasArmazenagem.appendSql("   \tEXISTS (SELECT 1 FROM TGWREC REC WHERE REC.NUTAREFA = ITT.NUTAREFA AND REC.NURECEBIMENTO = :NURECEBIMENTO) ");
										queBuscaTarefasArmazenagem.appendSql("   \t OR");
										queBuscaTarefasArmazenagem.appendSql("   \tEXISTS (SELECT 1 FROM TGWTRA TRA WHERE TRA.NUTAREFA = ITT.NUTAREFA AND TRA.NURECEBIMENTO = :NURECEBIMENTO) ");
										queBuscaTarefasArmazenagem.appendSql("    ) ");
										queBuscaTarefasArmazenagem.appendSql("    AND ITT.CODPROD = :CODPROD ");
										queBuscaTarefasArmazenagem.appendSql("    AND ITT.CONTROLE = :CONTROLE ");
									}
									
									queBuscaTarefasArmazenagem.setNamedParameter("NURECEBIMENTO", nuRecebimento);
									queBuscaTarefasArmazenagem.setNamedParameter("CODPROD", prodVO.getCODPROD());
									queBuscaTarefasArmazenagem.setNamedParameter("CONTROLE", controle);
									
									rsBuscaTarefasArm = queBuscaTarefasArmazenagem.executeQuery();
									// Verifica se houve registro no rec ou tra
									if (rsBuscaTarefasArm.next()) {
										do {
											// Only tasks whose stock is no longer at the dock
											// ('N') get a reverse transfer. Tasks still holding
											// dock stock are left alone, and the reverse item
											// moves the whole task quantity, not qtdLigacao.
											if ("N".equals(rsBuscaTarefasArm.getString("TEMESTOQUEDOCA"))) {
												/*
												 * Cria uma tarefa de transferência que leva o estoque do destino da
												 * armazenagem de volta para a sua origem.
												 */
												if (tarefaVO == null) {
													// Cria a tarefa
													BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
													// One transfer task is created on first need and
													// shared by every reverse item made in this call; it
													// is also registered as an open WMS transfer.
													tarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
													tarefaVO.setProperty("CODTAREFA", BigDecimal.valueOf(WmsHelper.TipoTarefa.TRANSFERENCIA.getCodTarefa()));
									                tarefaVO.setProperty("SITUACAO", "A");
									                tarefaVO.setProperty("CODUSU", codUsu);
									                tarefaVO.setProperty("DTALTER", TimeUtils.getNow());
									                tarefaVO.setProperty("DTTAREFA", TimeUtils.getNow());
									                tarefaVO = (DynamicVO) dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarefaVO).getValueObject();
									                
									                WmsHelper.insereTransferenciaWmsEmAberto(tarefaVO.asBigDecimal("NUTAREFA"), codUsu, false, dwfEntityFacade);
												}
												
												// Cria o item da tarefa
												ItemTarefaVO ittVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
												// The reverse item swaps the original sides: the old
												// destination becomes the origin and the old origin
												// becomes the destination, each with its quantity
												// and unit.
												ittVO.setSITUACAO("A");
												ittVO.setNUTAREFA(tarefaVO.asBigDecimal("NUTAREFA"));
												ittVO.setCODPROD(rsBuscaTarefasArm.getBigDecimal("CODPROD"));
												ittVO.setCONTROLE(controle);
												ittVO.setCODEMP(rsBuscaTarefasArm.getBigDecimal("CODEMP"));
												ittVO.setCODLOCAL(rsBuscaTarefasArm.getBigDecimal("CODLOCAL"));
												ittVO.setCODENDORIGEM(rsBuscaTarefasArm.getBigDecimal("CODENDDESTINO"));
												
												// Nesta tarefa o destino original vira a origem
												ittVO.setQTDORIG(rsBuscaTarefasArm.getBigDecimal("QTDDEST"));
												ittVO.setCODVOLORIG(rsBuscaTarefasArm.getString("CODVOLDEST"));
												ittVO.setCODENDDESTINO(rsBuscaTarefasArm.getBigDecimal("CODENDORIGEM"));
												
												ittVO.setQTDDEST(rsBuscaTarefasArm.getBigDecimal("QTDORIG"));
												ittVO.setCODVOLDEST(rsBuscaTarefasArm.getString("CODVOLORIG"));
												
												// After the item is saved, its stock move is made
												// with the devolution flag set, so at the new origin
												// only the pending exit changes, not the on-hand
												// stock.
												dwfEntityFacade.createEntity("ItemTarefa", ittVO);
												
												// Move o estoque
												atualizaEstoquePorItemTarefa(prodVO, ittVO, false, true);
											}
										} while (rsBuscaTarefasArm.next());
									} else {
										// Sem tarefas de armazenagem para o produto, cria o estoque diretamente
										criarEstoqueProduto(codEnd, estoqueNotaProdutoWms, itemNotaRecebimentoVO, qtdLigacao, itemNotaDevolucaoVO, prodVO);
									}
								} finally {
									JdbcUtils.closeResultSet(rsBuscaTarefasArm);
								}
							} else {
								// Classic flow: the linked quantity is recorded as note-product
								// stock at the given address.
								criarEstoqueProduto(codEnd, estoqueNotaProdutoWms, itemNotaRecebimentoVO, qtdLigacao, itemNotaDevolucaoVO, prodVO);
							}
							
							// The remainder carries over to the next matching return line of the
							// same source item.
							qtdDevolucao = qtdDevolucao.subtract(qtdLigacao);
						}// Fim Loop
					}
				}
			}
		} finally {
			NativeSql.releaseResources(queBuscaTarefasArmazenagem);
		}
	}

	/**
	 * ESTOQUE and ESTOQUEVOLPAD both receive qtdLigacao, with the product's standard unit, so the
	 * quantity is treated as already in that unit. Note, sequence, company and local come from the
	 * return line; product and lot come from the source item.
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
		estoqueNotaProdutoCreate.set("ESTOQUE", qtdLigacao);
		estoqueNotaProdutoCreate.set("ESTOQUEVOLPAD", qtdLigacao);
		estoqueNotaProdutoCreate.set("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		estoqueNotaProdutoCreate.set("DHALTER", new Timestamp(System.currentTimeMillis()));
		estoqueNotaProdutoCreate.save();
	}

	/**
	 * Issues surplus entry notes. Each product counted above the note in this conference becomes
	 * an item, with QTDEDIF as its quantity, on a new note cloned from that product's source note
	 * under the company's entry TOP. mapProdutoNota maps product to source note, and products are
	 * grouped so that each source note yields one new note.
	 */
	private void tratarAjuste(BigDecimal nuConferencia, Map<BigDecimal, BigDecimal> mapProdutoNota) throws Exception {
		NativeSql sqlConsultaSobra = new NativeSql(jdbc);
		sqlConsultaSobra.loadSql(LoaderSql.class,"RecebimentoHelper_queBuscaItensConferidosAMaior.sql");
		sqlConsultaSobra.setNamedParameter("NUCONFERENCIA", nuConferencia);

		ResultSet rsSobraItens = null;

		try {
			rsSobraItens = sqlConsultaSobra.executeQuery();

			// Without any surplus row nothing is built, not even the headers.
			if (!rsSobraItens.next()) {
				return;
			}

			JapeWrapper cabecalhoNotaWrapper = JapeFactory.dao("CabecalhoNota");
			Map<BigDecimal, DynamicVO> mapCabecalhoNota = new HashMap<>();

			DynamicVO empVO = null;
			DynamicVO topEntradaMercadoriaVO = null;

			// A header is prepared for every note in mapProdutoNota, even when none of its
			// products has surplus; such headers are simply not used.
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

					// Company and entry TOP are read from the first note handled and reused for
					// every later note.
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

					// The TOP's movement must be 'C' or 'O'; anything else throws before any note
					// is created.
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

			// Each surplus row is filed under its product's source note, so several products of
			// one note end up on the same new note.
			do {
				DynamicVO itemVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

				// Note and sequence are left empty; the items are attached to the new header when
				// CACHelper includes them.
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

			// For each source note: include the header, include its items, and confirm only when
			// the TOP allows it.
			CACHelper cacHelper = new CACHelper();
			for (Map.Entry<BigDecimal, Collection<PrePersistEntityState>> entry : mapNotaItens.entrySet()) {
				DynamicVO novaCabVO = mapCabecalhoNota.get(entry.getKey());
				Collection<PrePersistEntityState> itens = entry.getValue();
				BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(),
						PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
				cacHelper.incluirAlterarItem(novaCabVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(),
						itens, true);

				// When the TOP's NAOINCCONF is 'N', the new note is confirmed, then its taxes are
				// totalled and saved.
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

	/**
	 * Scans rows until one has QTDE > 0. Returns false when the query is empty or every row is
	 * zero or negative. Example: QTDE values 0, 0, 3 give true at the third row.
	 */
	private boolean existemItensAReceber(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlExisteItensRecebimento = new NativeSql(jdbc);
		sqlExisteItensRecebimento.loadSql(LoaderSql.class,"RecebimentoHelper_queItensAReceber.sql");
		sqlExisteItensRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		ResultSet rsItensRecebimento = null;

		try {
			rsItensRecebimento = sqlExisteItensRecebimento.executeQuery();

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

	/**
	 * Returns everything on a receipt. For each note it zeroes QTDCONFERIDA on all items and
	 * QTDWMS on its receipt items, confirms the note if it is not yet 'L', bills a full return
	 * note and records the return stock at the dock. It then concludes the receipt and frees the
	 * dock. Receipts using partial conference are refused.
	 */
	public String devolverTudo(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlRecebimento = getSqlRecebimento(nuRecebimento);
		StringBuffer bufMensagens = new StringBuffer();
		ResultSet rsetRecebimento = null;
		NativeSql updQTDConferida = null;
		NativeSql updQTDWMS = null;

		try {
			rsetRecebimento = sqlRecebimento.executeQuery();

			if (!rsetRecebimento.next()) {
				throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoEncontrado", RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}

			if ("S".equals(rsetRecebimento.getString("USACONFPARCIAL"))) {
				throw new Exception(
						I18nServerSideBundle.getString("alertNaoDevolveMercadoriaComTopUtilizaConferenciaParcial", RecebimentoHelper.class));
			}

			JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
			Collection<Map<String, Object>> notasRecebimento = buscaNotasRecebimento(nuRecebimento);

			// Two reused update statements, rebound for each note and released in finally.
			updQTDConferida = new NativeSql(jdbc);
			updQTDConferida.setReuseStatements(true);
			updQTDConferida.appendSql(" UPDATE TGFITE SET QTDCONFERIDA = 0 WHERE NUNOTA = :NUNOTA ");

			updQTDWMS = new NativeSql(jdbc);
			updQTDWMS.setReuseStatements(true);
			updQTDWMS.appendSql("UPDATE TGWITER SET QTDWMS = 0 WHERE NUNOTA = :NUNOTA");

			// Same session flag as in efetivaRecebimento, set once before the loop.
			JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.TRUE);

			for (Map<String, Object> notaRecebimento : notasRecebimento) {
				BigDecimal nuNota = (BigDecimal) notaRecebimento.get("NUNOTA");
				updQTDConferida.setNamedParameter("NUNOTA", nuNota);
				updQTDConferida.executeUpdate();

				updQTDWMS.setNamedParameter("NUNOTA", nuNota);
				updQTDWMS.executeUpdate();

				// Notes are confirmed even though everything goes back, and this happens before
				// the return note is billed.
				if (!"L".equals(notaRecebimento.get("STATUSNOTA"))) {
					BarramentoRegra regras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml",
							AuthenticationInfo.getCurrent());

					ConfirmacaoNotaHelper.confirmarNota(nuNota, regras);
				}

				// No return registration is needed here: the zeroed QTDCONFERIDA is what the full
				// return is billed from.
				Map<String, Object> mapDevolucoesMensagens = gerarNotaDevolucao(nuNota);
				Collection<BigDecimal> devolucoesGeradas = (Collection<BigDecimal>) mapDevolucoesMensagens.get("NOTASDEV");

				bufMensagens.append((StringBuffer) mapDevolucoesMensagens.get("MENSAGENS"));

				for (BigDecimal nuNotaDevolucao : devolucoesGeradas) {
					registraEstoqueNotaProduto(rsetRecebimento.getBigDecimal("CODENDDOCA"), nuNota, nuNotaDevolucao, nuRecebimento);
				}

				// The receipt update and the dock release sit inside the per-note loop, so they
				// repeat once per note with the same values.
				FluidUpdateVO recebimentoVO = recebimentoWrapper.prepareToUpdateByPK(new Object[] { nuRecebimento });

				BigDecimal situacao = BigDecimalUtil.valueOf(SituacaoRecebimentoEnum.CONCLUIDO.getValue());
				recebimentoVO.set("SITUACAO", situacao);
				recebimentoVO.set("OBSERVACAO", MSG_DEVOLUCAO_TOTAL);

				recebimentoVO.update();

				liberarDoca(rsetRecebimento.getBigDecimal("CODDOCA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetRecebimento);
			NativeSql.releaseResources(updQTDConferida);
			NativeSql.releaseResources(updQTDWMS);
		}

		return bufMensagens.toString();
	}

	/**
	 * Throws when the receipt may not be cancelled. The blocking cases: it was created by
	 * cancelling a purchase return note; it has started tasks while in a pre-storage state with
	 * partial conference; it is already stored or concluded; it was sent to storage and has
	 * started tasks or active transfers; or another receipt of the same notes was created by such
	 * a cancellation.
	 */
	private void validaCancelamentoRecebimento(BigDecimal nuRecebimento) throws Exception {
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(new Object[] { nuRecebimento });

		int situacaoRecebimento = recebimentoVO.asInt("SITUACAO");

		// Compared after trimming a null-safe copy of OBSERVACAO; the same literal is matched by
		// the SQL at the end of this method.
		if ("Recebimento gerado por Cancelamento/Exclus\u00e3o de Nota de Devolu\u00e7\u00e3o de Compra"
				.equals(StringUtils.getNullAsEmpty(recebimentoVO.asString("OBSERVACAO")).trim())) {
			throw new Exception(I18nServerSideBundle.getString("alertRecebimentoGeradoPorCancelamentoExcluisaoNotaDevolucaCompraWMS", RecebimentoHelper.class, new Object[] { nuRecebimento }));
		}

		boolean existeTarefaIniciada = existeTarefaIniciada(nuRecebimento);

		// True when SITUACAO is none of ENVIADO_ARMAZENAGEM, ARMAZENADO, ARMAZENADO_PARCIAL or
		// CONCLUIDO and USACONFPARCIAL is set. Only then do started tasks block at this point.
		boolean recebimentoArmazenado = situacaoRecebimento != SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue()
				&& situacaoRecebimento != SituacaoRecebimentoEnum.ARMAZENADO.getValue()
				&& situacaoRecebimento != SituacaoRecebimentoEnum.ARMAZENADO_PARCIAL.getValue()
				&& situacaoRecebimento != SituacaoRecebimentoEnum.CONCLUIDO.getValue()
				&& recebimentoVO.asBoolean("USACONFPARCIAL");

		if (recebimentoArmazenado && existeTarefaIniciada) {
			throw new Exception(I18nServerSideBundle.getString("alertTarefaArmazenagemInciada", RecebimentoHelper.class, new Object[] { nuRecebimento }));
		}

		// Stored, partly stored and concluded receipts always throw here.
		if (situacaoRecebimento == SituacaoRecebimentoEnum.ARMAZENADO.getValue()
				|| situacaoRecebimento == SituacaoRecebimentoEnum.ARMAZENADO_PARCIAL.getValue()
				|| situacaoRecebimento == SituacaoRecebimentoEnum.CONCLUIDO.getValue()) {
			throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoPodeSerCancelado", RecebimentoHelper.class, new Object[] { nuRecebimento }));
		}

		// A receipt sent to storage is refused when a task has started or a transfer outside 'A'
		// and 'C' exists.
		if (situacaoRecebimento == SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue()) {
			if (existeTarefaIniciada) {
				throw new Exception(I18nServerSideBundle.getString("alertTarefaArmazenagemInciada", RecebimentoHelper.class));
			}

			if (existeTarefaDeTransferencia(recebimentoVO.asBigDecimal("NURECEBIMENTO"))) {
				throw new Exception(I18nServerSideBundle.getString("alertExistemTarefasTransferenciaEstoqueDoca",
						RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}
		}
		
		// Looks for other receipts that share any note with this one and whose observation marks
		// them as created by such a cancellation.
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

	/**
	 * Undoes a receipt after validation. When conference work exists (situation past waiting for
	 * conference, partial conference, or scan records), it clears NUCONFERENCIA, unblocks task
	 * destinations, deletes tasks when sent to storage or scan-recorded, deletes scan records,
	 * wipes the dock's pallet and address stock, and deletes the conference data. It then removes
	 * WMS note items, each note's pallets, note links and the receipt itself, and frees the dock
	 * when it is empty and not used by another receipt.
	 */
	public void cancelarRecebimento(BigDecimal nuRecebimento) throws Exception {
		this.validaCancelamentoRecebimento(nuRecebimento);

		JapeWrapper itemNotaRecebimentoWrapper = JapeFactory.dao("ItemNotaRecebimento");
		JapeWrapper notasRecebimentoWrapper = JapeFactory.dao("NotasRecebimento");
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		JapeWrapper paleteNotaWrapper = JapeFactory.dao("PaleteNota");
		JapeWrapper registroPaleteWrapper = JapeFactory.dao("RegistroPalete");

		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(nuRecebimento);
		int situacaoRecebimento = recebimentoVO.asInt("SITUACAO");
        // Read before removerRegistrosConferencia runs, so the later branches still see whether
        // records existed at the start.
        boolean existeRegistroConferencia = this.existeRegistroConferencia(nuRecebimento);
        // A receipt still waiting for conference, without partial conference and without scan
        // records, skips all conference clean-up.
        if (situacaoRecebimento != SituacaoRecebimentoEnum.AGUARDANDO_CONFERENCIA.getValue() || recebimentoVO.asBoolean("USACONFPARCIAL") || existeRegistroConferencia) {
			BigDecimal nuConferencia = recebimentoVO.asBigDecimal("NUCONFERENCIA");
			if (nuConferencia == null) {
				throw new Exception(I18nServerSideBundle.getString("conferenciaNaoEncontrada", RecebimentoHelper.class));
			}

			((FluidUpdateVO) recebimentoWrapper.prepareToUpdateByPK(nuRecebimento).set("NUCONFERENCIA", null)).update();

			// Destinations are unblocked before the tasks are deleted, because the query reaches
			// them through the receipt's tasks.
			this.desbloquearEnderecosPorRecebimento(nuRecebimento);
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

				// Deletes every pallet and stock row at the dock address, not only those of this
				// receipt.
				estoquePaleteWrapper.deleteByCriteria("this.CODEND = ? ", recebimentoVO.asBigDecimal("CODENDDOCA"));
				estoqueEnderecoWrapper.deleteByCriteria("this.CODEND = ? ", recebimentoVO.asBigDecimal("CODENDDOCA"));
			}

			// Passes true, so every conference attached to the receipt is deleted, not only the
			// current one.
			this.excluirConferenciaWMS(recebimentoVO.asBigDecimal("NURECEBIMENTO"), nuConferencia, true);
		}

		itemNotaRecebimentoWrapper.deleteByCriteria("this.NURECEBIMENTO = ? ", nuRecebimento);

		Collection<Map<String, Object>> notasRecebimento = this.buscaNotasRecebimento(nuRecebimento);

		for (Map<String, Object> notaRecebimento : notasRecebimento) {
			Collection<DynamicVO> paletesVO = paleteNotaWrapper.find("this.NUNOTA = ? ", notaRecebimento.get("NUNOTA"));

			for (DynamicVO paleteVO : paletesVO) {
				// Deletes all pallet links of the note on the first pass. Later passes find no
				// link left, but each still deletes its own pallet record, because paletesVO was
				// read before the loop.
				paleteNotaWrapper.deleteByCriteria("this.NUNOTA = ? ", notaRecebimento.get("NUNOTA"));

				registroPaleteWrapper.deleteByCriteria("this.IDPALETE = ? ", paleteVO.asBigDecimal("IDPALETE"));
			}
		}

		notasRecebimentoWrapper.deleteByCriteria("this.NURECEBIMENTO = ? ", nuRecebimento);

		recebimentoWrapper.delete(nuRecebimento);

		BigDecimal codDoca = recebimentoVO.asBigDecimal("CODDOCA");
        DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
		// The dock is freed only when its address holds no stock or pending entry and
		// ehDocaReutilizada finds no other use of it.
		if (!this.existeEstoqueNoEndereco(docaVO.asBigDecimal("CODEND")) && !ehDocaReutilizada(codDoca, nuRecebimento)) {
			this.liberarDoca(codDoca);
		}
	}

    /**
     * Deletes every task item linked to the receipt through TGWREC, TGWTRA or TGWRCON and reverses
     * its stock: at the origin, on-hand stock and pending exit are subtracted; at the destination,
     * pending entry is subtracted. It then clears the receipt's NUTAREFA and removes the collected
     * transfers and tasks.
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

        // The receipt number is bound three times, once for each EXISTS branch.
        Object[] params = new Object[]{nuRecebimento, nuRecebimento, nuRecebimento};
        Collection<DynamicVO> itensTarefaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", where.toString(), params));

        WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
        ProdutoVO produtoVO = null;
        Set<BigDecimal> listNutarefa = new HashSet<>();

        for (DynamicVO itemTarefaVO : itensTarefaVO) {
            // The product is reloaded only when the code differs from the previous item's,
            // comparing intValue of the two codes.
            if (produtoVO == null || produtoVO.getCODPROD().intValue() != itemTarefaVO.asBigDecimal("CODPROD").intValue()) {
                produtoVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaVO.asBigDecimal("CODPROD"))).wrapInterface(ProdutoVO.class);
            }
            BigDecimal qtdeOrigem = itemTarefaVO.asBigDecimalOrZero("QTDORIG");
            BigDecimal qtdOrigemVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdeOrigem, itemTarefaVO.asString("CODVOLORIG"), produtoVO.getCODVOL());

            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO));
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

            // Each item is removed right after its stock is reversed; its task number is kept to
            // remove the task itself later.
            dwfEntityFacade.removeEntity("ItemTarefa", new Object[]{itemTarefaVO.asBigDecimal("NUTAREFA"), itemTarefaVO.asBigDecimal("SEQUENCIA")});
            listNutarefa.add(itemTarefaVO.asBigDecimal("NUTAREFA"));
        }

        ((FluidUpdateVO) recebimentoWrapper.prepareToUpdateByPK(nuRecebimento).set("NUTAREFA", null)).update();
        // Transfers are removed before their tasks, in two separate passes over the same set.
        for (BigDecimal nuTarefaRemove : listNutarefa) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("TransferenciaWMS", " this.NUTAREFA = ? ", nuTarefaRemove));
        }
        for (BigDecimal nuTarefaRemove : listNutarefa) {
            dwfEntityFacade.removeEntity("Tarefa", new Object[]{nuTarefaRemove});
        }
    }

    /**
     * Deletes the tasks and task items of the conference, then the conference itself. When
     * usaConferenciaParcial is set it also deletes every conference attached to the receipt, and
     * finally it deletes the receipt's scan records.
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
	 * Children go first: collector items and conference items, then the ConferenciaCega header.
	 */
	private void deletaConferencia(BigDecimal nuConferencia) throws Exception {
	    JapeWrapper itemConferidoColetorWrapper = JapeFactory.dao("ItemConferidoColetor");
	    JapeWrapper itemConferenciaWrapper = JapeFactory.dao("ItemConferencia");
	    JapeWrapper conferenciaCegaWrapper = JapeFactory.dao("ConferenciaCega");

        itemConferidoColetorWrapper.deleteByCriteria(" this.NUCONFERENCIA = ? ", nuConferencia);
        itemConferenciaWrapper.deleteByCriteria(" this.NUCONFERENCIA = ? ", nuConferencia);

        conferenciaCegaWrapper.delete(nuConferencia);
    }

    /**
     * True when the dock query returns any row for this dock and receipt. The statement is cached
     * in a field with reuse on, so both parameters are rebound on every call.
     */
    private boolean ehDocaReutilizada(BigDecimal codDoca, BigDecimal nuRecebimento) throws Exception {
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

            if (rsDocaRecebimento.next()) {
                return true;
            }
        } finally {
            JdbcUtils.closeResultSet(rsDocaRecebimento);
        }
        return false;
    }

    /**
     * Checks every receipt on the dock that has a note link not in 'C' and SITUACAO other than 6,
     * collecting messages instead of stopping at the first. Situations 0 to 4 each add their own
     * message. Situation 5 adds one when partial conference is not final, the dock address holds
     * stock, or scan-record tasks have blocked destinations; otherwise it concludes the receipt.
     * All messages are thrown together at the end.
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
				// In this branch the receipt can be concluded as a side effect, even when another
				// receipt on the dock later causes the exception.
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
	 * True only when the receipt has scan records and at least one item of task nuTarefa has a
	 * blocked destination address. A null nuTarefa matches no rows.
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

    /**
     * A newline separates messages; the first one has none in front.
     */
    private void concatMsgErro(StringBuffer erroMsgBuff, String msg) {
		if (erroMsgBuff.length() > 0) {
			erroMsgBuff.append("\n");
		}

		erroMsgBuff.append(msg);
	}

	/**
	 * Tries to free a dock and never says why it did not. Code 0 and the undefined-dock parameter
	 * are skipped. Docks of type 'E' or 'A' must pass validaSituacaoDoca and hold no stock, and
	 * any dock with open tasks stays occupied. Exceptions inside the try are swallowed, including
	 * validation messages, but a missing dock is looked up before the try and still propagates.
	 */
	public void liberarDocaRecebimento(BigDecimal codDoca) throws Exception {
		if (codDoca.intValue() == 0 || codDoca.intValue() == MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida")) {
			return;
		}
        DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
		BigDecimal codEndDoca = docaVO.asBigDecimal("CODEND");
		String tipoDoca = docaVO.asString("TIPDOCA");

		try {
			// validaSituacaoDoca may conclude receipts in situation 5 as a side effect, even when
			// the dock ends up not freed.
			if ("E-A".indexOf(tipoDoca) > -1) {
				this.validaSituacaoDoca(codDoca, codEndDoca);

				if (this.existeEstoqueNoEndereco(codEndDoca)) {
					return;
				}
			}

			if (this.existeTarefaEmAberto(codEndDoca)) {
				return;
			}

			this.liberarDoca(codDoca);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sets SITUACAO 'L' without any check; callers decide whether the dock is really free.
	 * buscaRecebimentoDoca sets it back to 'O'.
	 */
	public void liberarDoca(BigDecimal codDoca) throws Exception {
        PersistentLocalEntity persistentEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
        DynamicVO docaVO = (DynamicVO) persistentEntity.getValueObject();
        docaVO.setProperty("SITUACAO", "L");
        persistentEntity.setValueObject((EntityVO) docaVO);
	}

	/**
	 * True when any note linked to the receipt has STATUSNOTA other than 'L'.
	 */
	public boolean temNotasNaoConfirmada(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlBuscaNotasNaoConfirmadas = new NativeSql(this.jdbc);
		sqlBuscaNotasNaoConfirmadas.appendSql(" SELECT 1 ");
		sqlBuscaNotasNaoConfirmadas.appendSql(" \t  FROM TGWRXN RXN, TGFCAB CAB ");
		sqlBuscaNotasNaoConfirmadas.appendSql(" \tWHERE RXN.NURECEBIMENTO = :NURECEBIMENTO ");
		sqlBuscaNotasNaoConfirmadas.appendSql(" \t  AND RXN.NUNOTA = CAB.NUNOTA ");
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

    /**
     * True when the receipt has any TGWPPV row.
     */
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

	/**
	 * Variant without a product filter: it explodes the conference rows entered by codUsu and
	 * generates shortfall notes at once.
	 */
	public static boolean processaExplosaoLoteRecebimento(BigDecimal nuConferencia, BigDecimal nuRecebimento, BigDecimal codUsu, JdbcWrapper jdbc, EntityFacade dwfEntityFacade)
			throws Exception {
		return processaExplosaoLoteRecebimento(nuConferencia, nuRecebimento, codUsu, null, jdbc, dwfEntityFacade);
	}
	
	/**
	 * Splits lotless note lines of the receipt into lines per counted lot. Conference rows whose
	 * lot is not yet on a note line are gathered per product, and DistribuidorLotes spreads them
	 * over each note's lines, returning lines to alter and lines to add. Altered lines are
	 * rewritten and their order links (TGFVAR) removed, new lines are inserted, the links are
	 * rebuilt against the new quantities, WMS receipt quantities are resynced, and adjustment
	 * notes are issued. Returns true only when an existing line was altered.
	 */
	public static boolean processaExplosaoLoteRecebimento(BigDecimal nuConferencia, BigDecimal nuRecebimento, BigDecimal codUsu, BigDecimal codProdExplosaoLote, JdbcWrapper jdbc, final EntityFacade dwfEntityFacade) throws Exception {
		boolean efetuouExplosaoLote = false;
		
		// Tracks the note being worked on, so an ExplosaoLoteException can name it; it stays 0 if
		// the failure comes before any note.
		BigDecimal nuNotaInfo = BigDecimal.ZERO;
		
		// A null receipt returns false and changes nothing, not even the session flag.
		if (nuRecebimento == null) {
			return false;
	
		}

		// Set before the try and removed in the outer finally, so it covers every note operation
		// below.
		br.com.meldaria.jape.util.JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

		// Lot name passed to DistribuidorLotes as the divergence lot. Altered or new lines that
		// come back with it go into the shortfall map, and new lines carrying it get an
		// observation saying they exist only for adjustment.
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
			// QTDTOTALCONF is a window sum over the product, so every row of a product carries the
			// same total. Lots L1 with 6 and L2 with 4 give both rows a total of 10.
			queBuscaConferencias.appendSql("        SUM(COI.QTDECONF) OVER(PARTITION BY COI.CODPROD) AS QTDTOTALCONF ");
			queBuscaConferencias.appendSql("   FROM TGWCOI COI ");
			queBuscaConferencias.appendSql("  WHERE COI.RECONTAGEM = 'N' ");
			queBuscaConferencias.appendSql("    AND COI.CONTROLE IS NOT NULL ");
			queBuscaConferencias.appendSql("    AND COI.CONTROLE <> ' ' ");
			queBuscaConferencias.appendSql("    AND COI.NUCONFERENCIA = :NUCONFERENCIA ");
			// With a product, the filter is by product; without one, by the user who made the
			// conference rows.
			if (codProdExplosaoLote != null) {
				queBuscaConferencias.appendSql("    AND COI.CODPROD = :CODPROD ");
				queBuscaConferencias.setNamedParameter("CODPROD", codProdExplosaoLote);
			} else {
				queBuscaConferencias.appendSql("    AND COI.CODUSU = :CODUSU ");
				queBuscaConferencias.setNamedParameter("CODUSU", codUsu);
			}
			// Lots already present on a note line of this conference's receipts are left out, so a
			// second run does not pick up lots that were already exploded.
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

				// The first row of a product creates its ItemWMS with the window total; later rows
				// only add lots to it.
				if (mapItensConferencia.containsKey(rsItemConf.getLong("CODPROD"))) {
					mapItensConferencia.get(rsItemConf.getLong("CODPROD")).addLote(loteWMS);
				} else {
					br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS itemWMS = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS(rsItemConf.getLong("CODPROD"), rsItemConf.getDouble("QTDTOTALCONF"));
					itemWMS.addLote(loteWMS);

					mapItensConferencia.put(itemWMS.getCodProd(), itemWMS);
				}
			}

			// These four maps are keyed by note number and collect results across all products of
			// the call.
			Map<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> mapItensAlterar = new HashMap<>();
			Map<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> mapItensIncluir = new HashMap<>();
			Map<Long, List<InfoItemAjuste>> mapListLotesAjusteFalta = new HashMap<>();
			Map<Long, List<InfoItemAjuste>> mapListLotesAjusteSobra = new HashMap<>();

			for (Map.Entry<Long, br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS> entry : mapItensConferencia.entrySet()) {
				Long codProd = entry.getKey();
				br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS itemWMS = entry.getValue();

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
					// Only lotless note lines of products with WMS control 'S' and type 'L' are
					// candidates for splitting.
					queBuscaItensNotaRec.appendSql("    AND nullValue(ITE.CONTROLE, ' ') = ' ' ");
					queBuscaItensNotaRec.appendSql("    AND PRO.TIPCONTESTWMS = 'S' ");
					queBuscaItensNotaRec.appendSql("    AND PRO.TIPCONTEST = 'L' ");
					// GROUP BY collapses duplicate join rows, and ordering by note and note
					// sequence keeps each note's lines together.
					queBuscaItensNotaRec.appendSql("  GROUP BY TER.NUNOTA, TER.SEQNOTA, TER.SEQUENCIA, ITE.QTDNEG, ITE.VLRUNIT, ITE.PERCDESC, ITE.CODLOCALORIG, ITE.CODVOL, PRO.DECVLR, PRO.DESCRPROD ");
					queBuscaItensNotaRec.appendSql("  ORDER BY TER.NUNOTA, TER.SEQNOTA ASC ");
				}

				queBuscaItensNotaRec.setNamedParameter("CODPROD", codProd);
				queBuscaItensNotaRec.setNamedParameter("NURECEBIMENTO", nuRecebimento);

				rsItensNotaRec = queBuscaItensNotaRec.executeQuery();
				if (rsItensNotaRec.next()) {
					List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemWMS> itensWMS = new ArrayList<>();
					itensWMS.add(itemWMS);

					List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP> listCabERP = new ArrayList<>();
					br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP cab = null;

					do {
						// A new CabERP starts whenever the note number changes, which the ordering
						// above makes happen once per note.
						if (cab == null || cab.getNunota() != rsItensNotaRec.getLong("NUNOTA")) {
							nuNotaInfo = rsItensNotaRec.getBigDecimal("NUNOTA");
							cab = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP(rsItensNotaRec.getLong("NUNOTA"), -1);
							listCabERP.add(cab);
						}

						br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP(rsItensNotaRec.getLong("SEQNOTA"), codProd,rsItensNotaRec.getString("DESCRPROD"));
						itemERP.setQtdNeg(rsItensNotaRec.getDouble("QTDNEG"));
						itemERP.setPercDesc(rsItensNotaRec.getDouble("PERCDESC"));
						itemERP.setCodLocal(rsItensNotaRec.getLong("CODLOCALORIG"));
						// The unit price is rounded to the product's DECVLR decimals before
						// distribution.
						itemERP.setVlrUnit(BigDecimalUtil.getRoundedDouble(rsItensNotaRec.getDouble("VLRUNIT"), rsItensNotaRec.getInt("DECVLR")));

						cab.addItem(itemERP);
					} while (rsItensNotaRec.next());

					for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.CabERP cabERP : listCabERP) {
						nuNotaInfo = BigDecimal.valueOf(cabERP.getNunota());
						
						// A new distributor is made for each note, but itensWMS is the same list
						// each time, so lot balances left after one note are what the next note
						// sees. Lots already at zero are dropped before each pass.
						br.com.meldaria.modelcore.comercial.DistribuidorLotes ds = new br.com.meldaria.modelcore.comercial.DistribuidorLotes();
						ds.setLoteDivergencia(loteDivergencia);
						ds.setAceitaSobraEntradas(true);
						ds.setAceitaFaltaEntradas(true);
						ds.removeLoteSemSaldo(itensWMS);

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

					// This pass walks the whole of mapItensAlterar, including lines of products
					// handled earlier. The product check keeps only the current product's AJUSTE
					// lines, so earlier ones are not added twice.
					for (Map.Entry<Long, List<br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP>> entryItensAlterar : mapItensAlterar.entrySet()) {
						Long nuNota = entryItensAlterar.getKey();

						for (br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP : entryItensAlterar.getValue()) {
							if (loteDivergencia.equals(itemERP.getControle()) && itemERP.getCodProd() == codProd.longValue()) {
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
							if (loteDivergencia.equals(itemERP.getControle()) && itemERP.getCodProd() == codProd.longValue()) {
								// New lines have no sequence in the source note, so their
								// adjustment entries carry origin sequence 0.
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
						if (lote.getSaldo() > 0) {
							br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP itemERP = new br.com.meldaria.modelcore.comercial.DistribuidorLotes.ItemERP(0, codProd, "");
							itemERP.setQtdNeg(lote.getSaldo());
							itemERP.setControle(lote.getNumLote());

							InfoItemAjuste infoItemAjuste = new InfoItemAjuste(codProd, itemERP.getSequencia(), itemERP);

							// Surplus is filed under the last note read for the product (cab), not
							// under each note it came from.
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

				// For each altered line: quantity, lot and total are rewritten, every TGFVAR link
				// of the line is deleted and remembered, the unit is converted and the values
				// recalculated. All altered lines of a note are then saved together.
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

						// Only the first link read for a line is marked principal. The rest keep
						// VARPRINCIPAL false and may be moved to a new line further down.
						boolean marcaVarComoPrincipal = true;

						while (rsBuscaTGFVAR.next()) {
							Map<String, Object> mapTGFVAR = new HashMap<>();
							mapTGFVAR.put("NUNOTA", nuNota);
							mapTGFVAR.put("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
							mapTGFVAR.put("NUNOTAORIG", rsBuscaTGFVAR.getBigDecimal("NUNOTAORIG"));
							mapTGFVAR.put("SEQUENCIAORIG", rsBuscaTGFVAR.getBigDecimal("SEQUENCIAORIG"));
							mapTGFVAR.put("QTDATENDIDA", rsBuscaTGFVAR.getBigDecimal("QTDATENDIDA"));
							// QTDCONFERIDA in the remembered link is the line's new quantity, used
							// later to decide how much of the old QTDATENDIDA still fits.
							mapTGFVAR.put("QTDCONFERIDA", itemNotaVO.asBigDecimal("QTDNEG"));
							mapTGFVAR.put("STATUSNOTA", rsBuscaTGFVAR.getString("STATUSNOTA"));
							mapTGFVAR.put("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
							mapTGFVAR.put("VARPRINCIPAL", marcaVarComoPrincipal);																																			

							Object[] key = { nuNota, itemNotaVO.asBigDecimal("SEQUENCIA"), rsBuscaTGFVAR.getBigDecimal("NUNOTAORIG"), rsBuscaTGFVAR.getBigDecimal("SEQUENCIAORIG") };
							// The link is deleted now and recreated during the rebuild below with
							// the recomputed quantity.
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
						
						// The standard quantity is converted to the line's alternative unit before
						// values are recalculated from QTDNEG.
						UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemNotaVO);
						cin.recalcularValores("QTDNEG", itemNotaVO.asBigDecimalOrZero("QTDNEG").toString(), itemNotaVO, nuNota); 
						
						itensNotaAlterados.add(itemNotaVO);
					}

					if (!itensNotaAlterados.isEmpty()) { 
						cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensNotaAlterados);
						efetuouExplosaoLote = true;
						
					}
				}
			} finally {
				NativeSql.releaseResources(queBuscaTGFVAR);
				JdbcUtils.closeResultSet(rsBuscaTGFVAR);
			}

			Map<BigDecimal, List<PrePersistEntityState>> mapItensExplodidos = new HashMap<>();

			// Each new line is built from its ItemERP, values are recalculated, and all new lines
			// of a note are included in one call.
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
					itemNotaIncluirVO.setProperty("OBSERVACAO", (loteDivergencia.equals(itemERP.getControle())) ? "Item gerado apenas para ajuste da nota." : "");

					cin.recalcularValores("QTDNEG", itemNotaIncluirVO.asBigDecimalOrZero("QTDNEG").toString(), itemNotaIncluirVO, nuNota); 
					itensNotaIncluir.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemNotaIncluirVO, null, null));
				}

				if (!itensNotaIncluir.isEmpty()) {

					cacHelper.incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itensNotaIncluir, true); 
					mapItensExplodidos.put(nuNota, itensNotaIncluir);

					PrePersistEntityState pre = itensNotaIncluir.iterator().next();
					

					// Non-principal remembered links of the same product that point to a different
					// line are moved to the new line and take its quantity. Each new line can move
					// the same link again, so the last matching new line wins.
					for (PrePersistEntityState prePersist : itensNotaIncluir) {
						DynamicVO newItemVO = prePersist.getNewVO();

						if (mapNotaSequenciaTGFVAR.containsKey(nuNota)) {
							for (Map<String, Object> mapTGFVAR : mapNotaSequenciaTGFVAR.get(nuNota)) {
								if (!(Boolean) mapTGFVAR.get("VARPRINCIPAL") && (((BigDecimal) mapTGFVAR.get("CODPROD")).longValue() == newItemVO.asLong("CODPROD")) && (((BigDecimal) mapTGFVAR.get("SEQUENCIA")).longValue() != newItemVO.asLong("SEQUENCIA"))) {
									mapTGFVAR.put("QTDCONFERIDA", newItemVO.asBigDecimal("QTDNEG"));
									mapTGFVAR.put("SEQUENCIA", newItemVO.asBigDecimal("SEQUENCIA"));
								}
							}
						}
					}
				}
			}


			

			// Rebuilds the links of each note in three passes. First, each remembered link keeps
			// the smaller of its old QTDATENDIDA and the quantity still to cover, after drawing on
			// balances left by earlier links of the same product; any excess becomes a balance and
			// any gap is recorded as a shortfall. Second, shortfalls are filled from remaining
			// balances. Third, each new line is linked to whatever balance is left; both of these
			// passes use status 'P'.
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

					// Example: old QTDATENDIDA 10 with the line now at 6 keeps 6 and leaves a
					// balance of 4 on that origin. A later line of the same product with 5, whose
					// own link had 5, first takes 4 from that balance, then links the remaining 1
					// to its own origin, whose unused 4 becomes a new balance.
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
						// A difference of exactly zero also lands here, as a zero shortfall; the
						// second pass then writes nothing for it.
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

										// Shortfall fills always use status 'P', whatever status
										// the original link had.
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

				// New lines, such as AJUSTE lines, draw on any balance still left for their
				// product.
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

			// Brings the receipt's WMS item quantities in line with the rewritten note lines.
			ajustarQtdItemRecebimentoWms(nuRecebimento, dwfEntityFacade, jdbc);

			// With a single product, shortage adjustments are not generated here. They are merged
			// into the thread's map, and a callback is left for processarAjustesFalta to run
			// later. That map is shared by all calls of the request, and items for a note already
			// present are appended to its list. Without a product, they are generated right away.
			if (codProdExplosaoLote != null) {
				// The thread's map is fetched here, so the callback below captures the same map
				// that later calls of the request keep adding to.
				final Map<Long, List<InfoItemAjuste>> mapFaltaRequisicao = finalMapListLotesAjusteFalta.get();
				for (Map.Entry<Long, List<InfoItemAjuste>> entryFalta : mapListLotesAjusteFalta.entrySet()) {
					if (mapFaltaRequisicao.containsKey(entryFalta.getKey())) {
						mapFaltaRequisicao.get(entryFalta.getKey()).addAll(entryFalta.getValue());
					} else {
						mapFaltaRequisicao.put(entryFalta.getKey(), entryFalta.getValue());
					}
				}
				
				// Each single-product call replaces the callback, but every version reads the same
				// merged map, so only one run of processarAjustesFalta is needed.
				callbackExplosaoLote.set(new CallbackExplosaoLote() {
					@Override
					public void processarAjustesFalta() throws Exception {
						gerarNotaAjusteExplosaoLoteNovo(mapFaltaRequisicao, true, dwfEntityFacade);
					}
				});

			} else {
				gerarNotaAjusteExplosaoLoteNovo(mapListLotesAjusteFalta, true, dwfEntityFacade);
			}

			// Surplus notes are always generated right away, in both modes.
			gerarNotaAjusteExplosaoLoteNovo(mapListLotesAjusteSobra, false, dwfEntityFacade);

			
			return efetuouExplosaoLote;
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure is wrapped in ExplosaoLoteException, carrying the original message and
			// the last note being processed.
			throw new ExplosaoLoteException("Problemas na explos\u00e3o de lote: " + e.getMessage(), nuNotaInfo);

		} finally {
			NativeSql.releaseResources(queBuscaConferencias);
			JdbcUtils.closeResultSet(rsItemConf);

			NativeSql.releaseResources(queBuscaItensNotaRec);
			JdbcUtils.closeResultSet(rsItensNotaRec);

			br.com.meldaria.jape.util.JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}
	}

    /**
     * Runs the thread's pending shortfall callback once, then clears the thread's state. If the
     * callback throws, the callback and map are kept.
     */
    public static void processaNotaAjusteExplosaoLote() throws Exception {
        if (callbackExplosaoLote.get() != null) {
            callbackExplosaoLote.get().processarAjustesFalta();
        }
        callbackExplosaoLote.remove();
        finalMapListLotesAjusteFalta.remove();
    }

    /**
     * Adds qtdAtendida to the link (note, sequence, origin note, origin sequence), creating the
     * link when it does not exist, and sets its STATUSNOTA. Nothing happens when either sequence
     * is 0 or less or the quantity is not positive. Example: an existing link with 4, given 2
     * more, becomes 6.
     */
    private static void incluirAlterarTGFVAR(BigDecimal nunota,
                                             BigDecimal sequencia,
                                             BigDecimal nunotaOrig,
                                             BigDecimal sequenciaOrig,
                                             String statusNota,
                                             BigDecimal qtdAtendida) throws Exception {
        if(sequencia.intValue() > 0 && sequenciaOrig.intValue() > 0 && qtdAtendida.doubleValue() > 0) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity variosPedidosEntity = null;
            DynamicVO variosPedidosVO = null;

            try {
                variosPedidosEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nunota, sequencia, nunotaOrig, sequenciaOrig});
                variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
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

            // For an existing link, setValueObject runs twice: once with the new quantity and once
            // more with the status.
            variosPedidosVO.setProperty("STATUSNOTA", statusNota);

            if (variosPedidosEntity != null)
                variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
            else {
                variosPedidosEntity = dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
            }
        }
    }

    /**
     * For each note line the query returns for the receipt, sets the WMS item's QTDWMS to the
     * line's QTDNEG. The item is created when missing and the quantity is positive, updated when
     * positive, and deleted when zero or negative. Only the first WMS item found for a line is
     * touched.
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

                double novaQtdWms = rsBuscaItens.getDouble("QTDNEG");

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
     * Issues one adjustment note per source note. For shortfalls (saida) it uses the company's
     * return TOP, WMS return series and movement 'E'; for surplus, the entry TOP, an empty series
     * and movement 'C'. Items are copied from the ItemERPs, each new item is linked back to a
     * source line found by buscaSequenciaOrigem, and surplus notes are confirmed when NAOINCCONF
     * is 'N'. A missing TOP throws at the first note that needs it.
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

                // Items are included in one call; the new values read right after are used to
                // build the origin links.
                cacHelper.incluirAlterarItem(novaCabVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(), itensNota, true);

                for (PrePersistEntityState persistentEntity : itensNota) {
                    DynamicVO itemNotaVO = persistentEntity.getNewVO();

                    // The origin line is searched in the source note by quantity and lot; a result
                    // of 0 means no link is made.
                    geraLigacaoTGFVAR(itemNotaVO, cabVO, novaCabVO, buscaSequenciaOrigem(dwfEntityFacade, nuNota, itemNotaVO.asBigDecimal("QTDNEG"), itemNotaVO.asString("CONTROLE")));
                }

                // Shortfall notes are not confirmed here, whatever the TOP says.
                if (!saida && "N".equals(topDiferencaVO.asString("NAOINCCONF")))
                    ConfirmacaoNotaHelper.confirmarNota(novaCabVO.asBigDecimalOrZero("NUNOTA"), bRegras);

            } else {
                throw new Exception("Empresa configurada para permitir explosão de lote sem TOP configurada na empresa. \nNão foram geradas as notas de ajuste.");
            }
        }
    }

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

            // The fallback removes the lot clause from the text and binds only two values.
            itensNota = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ItemNota", where.toString(), new Object[]{nuNota, qtdNeg}));

            if (!itensNota.isEmpty()) {
                sequenciaOrigem = itensNota.iterator().next().asBigDecimal("SEQUENCIA");
            }
        }
        return sequenciaOrigem;
    }

    /**
     * Variant that takes ready item VOs. Their keys are cleared so they are inserted under the new
     * note, and origin sequences come from mapSequenciaOrig by product instead of a lookup.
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
                    itemVO.setPrimaryKey(null);
                    itemVO.setProperty("NUNOTA", null);
                    itemVO.setProperty("SEQUENCIA", null);

                    itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
                }

                cacHelper.incluirAlterarItem(novaCabVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(), itensNota, false);
                // Items are re-read from the new header's ItemNota collection before linking.
                itens = novaCabVO.asCollection("ItemNota");

                for (DynamicVO itemNotaVO : itens) {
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
     * Creates one order link from the new item back to the source note line, copying the new
     * note's STATUSNOTA. It is skipped when the origin sequence is null or 0. Unlike
     * incluirAlterarTGFVAR, it never looks for an existing link first.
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

    /**
     * Decides whether the product may go to the address under the query's link rules. True when no
     * rule row exists, when NROMAXPROD is 0 or less, or when the product is already stocked there;
     * false when the count in use has reached the limit; otherwise true only for rule type 'P'.
     * Example: limit 3, 2 in use, not stocked, type 'P' gives true, while 3 in use gives false.
     */
    public boolean permiteProdutoVinculado(DynamicVO produtoVO, BigDecimal codEnd) throws Exception {
        // The statement is kept in WmsHelper.CacheCenter under the SQL file name and reused on
        // later calls, so all four parameters are rebound each time.
        NativeSql sqlBuscaVinculoProduto = WmsHelper.CacheCenter.getInstance()
                .getSQLFromCache("GeradorTarefasArmazenamento_queBuscaVinculoProduto.sql");

        ResultSet rsBuscaVinculo = null;

        try {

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

            if (!rsBuscaVinculo.next()) {
                return true;
            }

            int qtdMaxProdutosPermitidos = rsBuscaVinculo.getInt("NROMAXPROD");
            int qtdProdutosUtilizadas = rsBuscaVinculo.getInt("QTDPRODUTO");
            boolean temProdutoEstocado = "S".equals(rsBuscaVinculo.getString("TEMESTOQUE"));

            if (qtdMaxProdutosPermitidos <= 0) {
                return true;
            }

            if (temProdutoEstocado) {
                return true;
            }

            if (qtdMaxProdutosPermitidos <= 0 || qtdProdutosUtilizadas >= qtdMaxProdutosPermitidos) {
                return false;
            }

            return "P".equals(rsBuscaVinculo.getString("TIPO"));

        } finally {
            JdbcUtils.closeResultSet(rsBuscaVinculo);
        }

    }

    /**
     * Same as the two-argument form with lancarErro true.
     */
    public ProcessadorRecebimentoParcial processaConferencia(Collection<BigDecimal> recebimentos) throws Exception {
        return this.processaConferencia(recebimentos, true);
    }

	/**
	 * Closes receipts that use scan records. For each receipt, expected quantities from the
	 * receipt query and counted quantities from its conference items go into a
	 * ProcessadorRecebimentoParcial. When no divergence is reported, blocked task destinations are
	 * unblocked, unconfirmed notes are confirmed (a failed confirmation throws with the rule
	 * messages), open scan records get DHFIM and pending storage is detected. The receipt becomes
	 * CONCLUIDO, with its dock freed, only when nothing is pending and no divergence exists.
	 */
	public ProcessadorRecebimentoParcial processaConferencia(Collection<BigDecimal> recebimentos, boolean lancarErro) throws Exception {
		// One processor accumulates items for every receipt in the collection and is returned to
		// the caller.
		ProcessadorRecebimentoParcial processadorRecParcial = new ProcessadorRecebimentoParcial();

		NativeSql queExisteRegistroSemArmazenagem = null;

		// Sinaliza na sessão que as notas estão sendo confirmadas pela conferência de entrada do WMS.
		JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.TRUE);

		try {
			for (BigDecimal nuRecebimento : recebimentos) {
				// With lancarErro false, receipts without scan records are skipped silently.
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
					// Reached only for SITUACAO 0 or 6, which the substring search on '0-6'
					// matches.
					if (lancarErro) {
						throw new Exception("A situação atual do recebimento " + nuRecebimento + " não permite que seja realizado seu processamento.");
					}
					continue;
				}

				NativeSql queQtdRecebimento = new NativeSql(jdbc);
				queQtdRecebimento.setReuseStatements(true);
				queQtdRecebimento.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
				queQtdRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
				ResultSet rsQtdRecebimento = null;
				try {
					rsQtdRecebimento = queQtdRecebimento.executeQuery();
					while (rsQtdRecebimento.next()) {
						// Expected quantities come from the receipt query, with the lot normalised
						// by WmsHelper.getControle.
						ProcessadorRecebimentoParcial.ItemRecebimento itemRecebimento = new ProcessadorRecebimentoParcial.ItemRecebimento(rsQtdRecebimento.getLong("CODPROD"), "", WmsHelper.getControle(
								rsQtdRecebimento.getString("CONTROLE")));
						itemRecebimento.setQtdVolPad(rsQtdRecebimento.getDouble("QTDE"));
						processadorRecParcial.addItemRecebimento(itemRecebimento);
					}
				} finally {
					JdbcUtils.closeResultSet(rsQtdRecebimento);
					NativeSql.releaseResources(queQtdRecebimento);
				}

				// Counted quantities come from the receipt's current conference only.
				Collection<DynamicVO> itensConferidos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
						" this.NUCONFERENCIA = ? ", new Object[] { recebimentoVO.asBigDecimal("NUCONFERENCIA") }));
				for (DynamicVO itemConferidoVO : itensConferidos) {
					ProcessadorRecebimentoParcial.ItemRecebimento itemConferido = new ProcessadorRecebimentoParcial.ItemRecebimento(itemConferidoVO.asLong("CODPROD"), "",
							itemConferidoVO.asString("CONTROLE"));
					itemConferido.setQtdVolPad(itemConferidoVO.asDouble("QTDECONF"));
					processadorRecParcial.addItemConferido(itemConferido);
				}

				processadorRecParcial.processarItens(nuRecebimento);

				if ((processadorRecParcial.getItensDivergenciaPorRecebimento() == null) || (processadorRecParcial.getItensDivergenciaPorRecebimento()
						.isEmpty())) {
					// Runs only when there is no divergence, so blocked addresses stay blocked
					// while counts disagree.
					desbloquearEnderecosPorRecebimento(nuRecebimento);

					Collection<CabecalhoNotaVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
							"EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA)",
							new Object[] { recebimentoVO.asBigDecimal("NURECEBIMENTO") }), CabecalhoNotaVO.class);
					for (CabecalhoNotaVO notaVO : notas) {

						if (!"L".equals(notaVO.getSTATUSNOTA())) {
							BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml",
									AuthenticationInfo.getCurrent());
							ConfirmacaoNotaHelper.confirmarNota(notaVO.getNUNOTA(), barramento);

							notaVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaVO.getNUNOTA() },
									CabecalhoNotaVO.class);
							// The note is re-read after confirmation; if it is still not 'L', the
							// rule messages are joined without separators and thrown.
							if (!"L".equals(notaVO.getSTATUSNOTA())) {
								StringBuffer bufMensagem = new StringBuffer();
								for (String msg : barramento.getMensagens()) {
									bufMensagem.append(msg);
								}

								throw new Exception(bufMensagem.toString());

							}
						}
					}

					// Every open scan record of the receipt is stamped with the current time as
					// DHFIM.
					Collection<PersistentLocalEntity> registrosConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
							"RegistroConferencia", " this.NURECEBIMENTO = ? AND this.DHFIM IS NULL ", new Object[] { nuRecebimento }));
					for (PersistentLocalEntity registroConfEntity : registrosConferencia) {
						DynamicVO registroConfVO = (DynamicVO) registroConfEntity.getValueObject();
						registroConfVO.setProperty("DHFIM", TimeUtils.getNow());
						registroConfEntity.setValueObject((EntityVO) registroConfVO);
					}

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

					// Checked only while no earlier receipt in this call has set pending storage.
					// Once set it stays true for the remaining receipts.
					if ((!processadorRecParcial.isArmazenagemPendente()) && queExisteRegistroSemArmazenagem.executeQuery().next()) {
						processadorRecParcial.setArmazenagemPendente(true);
					}
				}

				if ((processadorRecParcial.isArmazenagemPendente()) || (processadorRecParcial.temDivergenciaPorRecebimento())) {
					// With storage pending and no divergence, a receipt sent to storage goes back
					// to waiting for storage; with a divergence nothing changes.
					if ((processadorRecParcial.isArmazenagemPendente()) && (!processadorRecParcial.temDivergenciaPorRecebimento())
							&& (recebimentoVO.asBigDecimalOrZero("SITUACAO").intValue() == SituacaoRecebimentoEnum.ENVIADO_ARMAZENAGEM.getValue())) {
						recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue()));
						recebimentoEntity.setValueObject((EntityVO) recebimentoVO);
					}
				} else {
					recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.CONCLUIDO.getValue()));
					recebimentoEntity.setValueObject((EntityVO) recebimentoVO);
					liberarDoca(recebimentoVO.asBigDecimal("CODDOCA"));
				}
			}
		} finally {
			NativeSql.releaseResources(queExisteRegistroSemArmazenagem);
		}

		return processadorRecParcial;
	}

	/**
	 * Sets BLOQUEADO 'N' on each blocked destination address of the receipt's scan-record tasks.
	 * Addresses used as a company's CODENDARMINDEF are left alone.
	 */
	private void desbloquearEnderecosPorRecebimento(BigDecimal nuRecebimento) throws Exception, SQLException, PersistenceException {
		// A null or 0 receipt does nothing.
		if (BigDecimalUtil.getValueOrZero(nuRecebimento).longValue() == 0L) {
			return;
		}
		ResultSet rsEndDestino = null;
		NativeSql queBuscaEndDestinoTarefa = null;
		try {
			queBuscaEndDestinoTarefa = new NativeSql(jdbc);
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
	 * Starting from a scanned dock address: finds the dock, checks the user may use its address,
	 * marks the dock occupied and returns a conference to continue or start. It searches
	 * partial-receipt receipts on the dock in situations 0, 1, 3 or 5 with a note link 'N' and
	 * partial receipt enabled on company and TOP. A receipt with a conference is returned only if
	 * that conference is unfinished, belongs to this user and was started through scan records;
	 * one without a conference gets a new blind conference and moves to in-conference. The first
	 * non-zero conference ends the search.
	 */
	public BigDecimal buscaRecebimentoDoca(String endereco, BigDecimal codUsu) throws Exception {
		BigDecimal nuConferencia = BigDecimal.ZERO;

		String codBarrasEndereco = WmsHelper.getEnderecoNormalizado(endereco);

		// Takes a TXLock keyed by the normalised address before reading or changing the dock.
		TXLock.getSingleton().lockResource("br.com.meldaria.mgewms.RecebimentoSPBean.buscaRecebimentoDoca." + codBarrasEndereco);

		StringBuffer whereDoca = new StringBuffer();
		whereDoca.append("EnderecoArmazenagem").append("->ENDERECO = ?");

		// If several docks share the address, the first one returned is used.
		Collection docas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Doca", whereDoca.toString(), new Object[] { codBarrasEndereco }));

		if (docas.isEmpty()) {
			throw new IllegalStateException("Nenhuma doca cadastrada para o código de barras do endereço: " + codBarrasEndereco);
		}
		PersistentLocalEntity docaEntity = (PersistentLocalEntity) docas.iterator().next();

		DocaVO docaVO = (DocaVO) ((DynamicVO) docaEntity.getValueObject()).wrapInterface(DocaVO.class);

		DynamicVO endVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", docaVO.getCODEND());

		RestricaoPermissaoEmpresa restrPermEmp = new RestricaoPermissaoEmpresa(jdbc, codUsu);
		restrPermEmp.enderecoPermitidoUsuario(endVO);

		// The dock is set to 'O' before any receipt is looked for, so it is already marked when
		// the no-receipt exception is thrown.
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
					// Receipts with a conference are resumed; those without one get a new
					// conference in the else branch.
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
							// Only the user who opened the conference can resume it. For anyone
							// else this receipt is passed over and the next one is tried.
							if (codUsu.intValue() == confVO.asBigDecimalOrZero("CODUSU").intValue()) {

								NativeSql queConferenciaIniciadaSemRegistro = null;
								ResultSet rsConfIniciadaSemRegistro = null;
								try {
									queConferenciaIniciadaSemRegistro = new NativeSql(jdbc);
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

									// A conference that has counted or collector items but no scan
									// record for its receipt was started another way, so this
									// throws.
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
						// New blind conference: situation 'E', type 'R', started now by this user.
						// It is linked to the receipt, which moves to EM_PROCESSO_CONFERENCIA.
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

					if (nuConferencia.longValue() > 0L) {
						break;
					}
				} while (rsRecParcial.next());

			} else {
				// No candidate receipt at all; the dock was already set to 'O' above.
				throw new Exception("Nenhum recebimento encontrado para a doca " + docaVO.getDESCRICAO());
			}
		} finally {
			NativeSql.releaseResources(queBuscaRecebimentoParcial);
			JdbcUtils.closeResultSet(rsRecParcial);
		}

		return nuConferencia;
	}

	public void insereRegistroConferencia(Map<String, Object> infoConferencia) throws Exception {
		insereRegistroConferencia(infoConferencia, false);
	}
	
	/**
	 * Adds one scan to the scan record keyed by UMA, product, barcode, lot and receipt. Counted
	 * and damaged quantities are converted from the barcode's unit to the product's standard unit;
	 * if the barcode's unit converts to 12 standard units, a count of 2 adds 24. Existing records
	 * accumulate, or are overwritten on recount.
	 */
	public void insereRegistroConferencia(Map<String, Object> infoConferencia, boolean isRecontagem)
			throws Exception {
		BigDecimal codUsu = (BigDecimal) infoConferencia.get("CODUSU");
		BigDecimal nuConferencia = (BigDecimal) infoConferencia.get("NUCONFERENCIA");
		BigDecimal nuRecebimento = (BigDecimal) infoConferencia.get("NURECEBIMENTO");
		BigDecimal qtdConferida = (BigDecimal) infoConferencia.get("QTDCONFERIDA");
		BigDecimal qtdAvariada = (BigDecimal) infoConferencia.get("QTDAVARIADA");
		// String.valueOf turns a missing CODBARRAS, CONTROLE or UMA into the text 'null', which
		// then becomes part of the key.
		String codBarras = String.valueOf(infoConferencia.get("CODBARRAS"));
		String controle = String.valueOf(infoConferencia.get("CONTROLE"));
		String uma = String.valueOf(infoConferencia.get("UMA"));

		WmsHelper.CodProdCodVolPair produto = WmsHelper.buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);

		if ((produto == null) || (produto.getCodProd() == null)) {
			throw new IllegalStateException("Não há produto cadastrado para este código de barras '" + codBarras + "'");
		}

		ProdutoVO prodVO = (ProdutoVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				produto.getCodProd(), ProdutoVO.class);

		BigDecimal qtdConferidaUNPad = WmsHelper.converteQuantidadePorUnidadeVolume(prodVO, qtdConferida,
				produto.getCodVol(), prodVO.getCODVOL());
		BigDecimal qtdAvariadaUNPad = WmsHelper.converteQuantidadePorUnidadeVolume(prodVO, qtdAvariada,
				produto.getCodVol(), prodVO.getCODVOL());

		DynamicVO registroConfVO = null;

		// A null receipt is taken from the conference.
		if (nuRecebimento == null) {
			DynamicVO confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
					nuConferencia);
			nuRecebimento = confVO.asBigDecimal("NURECEBIMENTO");
		}

		Object[] paramKey = { uma, produto.getCodProd(), codBarras, controle, nuRecebimento };

		try {
			PersistentLocalEntity entityRegistroConferencia = this.dwfEntityFacade
					.findEntityByPrimaryKey("RegistroConferencia", paramKey);
			registroConfVO = (DynamicVO) entityRegistroConferencia.getValueObject();
			// On recount the stored quantities are replaced; otherwise the new scan is added to
			// them.
			registroConfVO.setProperty("QTDRECEBIDAVOLPAD", isRecontagem ? qtdConferidaUNPad
					: registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD").add(qtdConferidaUNPad));
			registroConfVO.setProperty("QTDAVARIAVOLPAD", isRecontagem ? qtdAvariadaUNPad
					: registroConfVO.asBigDecimal("QTDAVARIAVOLPAD").add(qtdAvariadaUNPad));
			entityRegistroConferencia.setValueObject((EntityVO) registroConfVO);
		} catch (Exception ignored) {
			// Any exception from the lookup or the update lands here and creates a new record
			// started now by codUsu.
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
	 * Closes one UMA for the user. Each of its open, unclosed scan records in the conference's
	 * receipt is added to the matching conference item (created if missing) and to dock stock
	 * under the note company, then marked FECHADO and queued for storage. The receipt moves up to
	 * waiting for storage, and the queue item reaches GeradorTarefaArmazenagemQueue only after the
	 * transaction commits. Nothing happens when the UMA has no open records.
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
			CabecalhoNotaVO cabVO = notas.iterator().next();
			DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.getTipoOperacao();
			BigDecimal codEmp;
			// TRANSFWMS 'D' uses the negotiating company CODEMPNEGOC; any other value uses the
			// note's company. Only the first note returned decides.
			if ((tipoOperacaoVO != null) && ("D".equals(tipoOperacaoVO.getProperty("TRANSFWMS")))) {
				codEmp = cabVO.getCODEMPNEGOC();
			} else {
				codEmp = cabVO.getCODEMP();
			}

			GeradorTarefaArmazenagemQueue.QueueItem queueItem = new GeradorTarefaArmazenagemQueue.QueueItem(
					recVO.asLong("NURECEBIMENTO"), nuConferencia.longValue(),
					SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue(), uma);
			for (PersistentLocalEntity regConfEntity : registrosConferencia) {
				DynamicVO registroConfVO = (DynamicVO) regConfEntity.getValueObject();

				ItemConferenciaVO itemConfVO = null;
				try {
					// Conference item key: conference, product, barcode, then the fixed values 1,
					// 'N' and 0, then the lot.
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
					// Any failure finding or updating the item falls back to creating a new one
					// with volume code 0.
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

				// Stock key: note company, the barcode's local, lot, dock address, product, the
				// barcode's unit, and 0 as partner.
				EntityPrimaryKey estoquePK = 
						new EntityPrimaryKey(
								new Object[] { codEmp, prodPair.getCodLocal(), registroConfVO.asString("CONTROLE"), 
										recVO.asBigDecimal("CODENDDOCA"), itemConfVO.getCODPROD(), prodPair.getCodVol(), BigDecimal.valueOf(0L) });
				PersistentLocalEntity estoque = null;
				EstoqueEnderecoVO estoqueVO = null;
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
				
				// The standard quantity is converted into the stock row's unit for ESTOQUE, while
				// ESTOQUEVOLPAD takes it unchanged.
				BigDecimal quantidadeVolEst = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO,
							registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD"), produtoVO.getCODVOL(), estoqueVO.getCODVOL());
				BigDecimal quantidadeVolPad = registroConfVO.asBigDecimal("QTDRECEBIDAVOLPAD");
				
				// Scale 4 with rounding mode 4, which is BigDecimal.ROUND_HALF_UP, so 12.34565
				// becomes 12.3457.
				estoqueVO.setESTOQUE(estoqueVO.getESTOQUE().add(quantidadeVolEst).setScale(4, 4));
				estoqueVO.setESTOQUEVOLPAD(estoqueVO.getESTOQUEVOLPAD().add(quantidadeVolPad).setScale(4, 4));

				// A new row is created only with non-zero stock. An existing row is deleted when
				// stock, pending entries and pending exits are all zero, and saved otherwise.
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

				// The quantity to store is in the stock row's unit and goes with the barcode's
				// unit code.
				GeradorTarefaArmazenagemQueue.ItemProduto itemProduto = new GeradorTarefaArmazenagemQueue.ItemProduto();
				itemProduto.setCodprod(prodPair.getCodProd().longValue());
				itemProduto.setCodVol(prodPair.getCodVol());
				itemProduto.setControle(registroConfVO.asString("CONTROLE"));
				itemProduto.setQtdArmazenar(quantidadeVolEst.doubleValue());

				registroConfVO.setProperty("FECHADO", "S");
				regConfEntity.setValueObject((EntityVO) registroConfVO);

				queueItem.addItemProduto(itemProduto);
			}
			// The situation only moves forward: a receipt already at or past waiting for storage
			// keeps its value.
			if (recVO.asInt("SITUACAO") < SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue()) {
				recVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue()));
				persistentRecEntity.setValueObject((EntityVO) recVO);
			}
			

			// Queued on commit, so a rolled-back close never reaches the storage queue.
			TXManagerUtil.addOnSucessListener(new Runnable() {
				public void run() {
					GeradorTarefaArmazenagemQueue.addToQueue(queueItem);
				}
			});
		}
	}

    /**
     * Applies recount results. For each scan record flagged for recount, conference items of the
     * same product, barcode and lot are overwritten (or created) with the recounted quantities,
     * and the record's storage task items for that product are resized to the recounted total. The
     * record goes back to RECONTAGEM 'N' and the receipt's STATUSCONF to 0.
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
                // Matching items are overwritten, not added to, because the scan record already
                // holds the full recount.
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

                // The product used for the task items is the one the barcode resolves to.
                WmsHelper.CodProdCodVolPair produto = WmsHelper.buscaCodProdPorCodBarras(registroConfVO.asString("CODBARRA"), dwfEntityFacade);

                ProdutoVO produtoVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{produto.getCodProd()}, ProdutoVO.class);

                // The recounted standard total is consumed item by item in the order the finder
                // returns them.
                double qtdSaldoConferidoVolPad = registroConfVO.asDouble("QTDRECEBIDAVOLPAD");

                Object[] paramsItensTarefa = {registroConfVO.asBigDecimal("NUTAREFA"), produto.getCodProd()};
                FinderWrapper finderTarefas = new FinderWrapper("ItemTarefa", whereItensTarefa.toString(), paramsItensTarefa);
                Collection<PersistentLocalEntity> itensTarefa = dwfEntityFacade.findByDynamicFinder(finderTarefas);
                Iterator<PersistentLocalEntity> iterator = itensTarefa.iterator();
                while (iterator.hasNext()) {
                    boolean removeuItemTarefa = false;
                    PersistentLocalEntity itemTarefaEntity = iterator.next();
                    DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();

                    double qtdTarefaVolPad = BigDecimalUtil.getValueOrZero(WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDORIG"),
                            itemTarefaVO.asString("CODVOLORIG"), produtoVO.getCODVOL())).doubleValue();

                    // Example with a recounted 10 and items of 6 and 6: the first leaves 4 and
                    // stays untouched, the second leaves -2 and is cut to 4. A third item of 6
                    // would reach -2 and be deleted. With items of 6 and 3 and a total of 12, the
                    // second leaves 3 and, being last, grows to 6.
                    qtdSaldoConferidoVolPad -= qtdTarefaVolPad;
                    if (qtdSaldoConferidoVolPad > 0 && !iterator.hasNext()) {
                        BigDecimal novaQtdVolPad = BigDecimal.valueOf(qtdTarefaVolPad + qtdSaldoConferidoVolPad);
                        itemTarefaVO = atualizaQuantidadeItemTarefa(produtoVO, itemTarefaVO, novaQtdVolPad);
                        atualizaEstoquePorItemTarefa(produtoVO, itemTarefaVO, false);
                    } else if (qtdSaldoConferidoVolPad < 0) {
                        // An item that would fall to 0 or less has its stock reversed and is
                        // deleted.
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
                    // Removed items skip the save, since their entity no longer exists.
                    if (!removeuItemTarefa) {
                        itemTarefaEntity.setValueObject((EntityVO) itemTarefaVO);
                    }
                }
                registroConfVO.setProperty("RECONTAGEM", "N");
                regConfEntity.setValueObject((EntityVO) registroConfVO);
            }

            // Resetting STATUSCONF to 0 lets efetivaRecebimento run again.
            recebimentoVO.setProperty("STATUSCONF", BigDecimal.ZERO);
            recebimentoEntity.setValueObject((EntityVO) recebimentoVO);
        }
    }

    /**
     * Sets QTDORIG and QTDDEST from a standard quantity. Each side keeps its own unit only when
     * the converted value is whole; otherwise it switches to the product's standard unit. Example
     * with a box of 12: 18 units would be 1.5 boxes, so that side is stored as 18 in the standard
     * unit, while 24 gives 2 boxes and stays in boxes. The old quantity's stock is reversed first.
     */
    private DynamicVO atualizaQuantidadeItemTarefa(ProdutoVO produtoVO, DynamicVO itemTarefaVO, BigDecimal novaQtdVolPad) throws Exception {
        limparEstoqueRecontagem(produtoVO, itemTarefaVO);
        if (!produtoVO.getCODVOL().equals(itemTarefaVO.asString("CODVOLORIG"))) {
            BigDecimal novaQtdOrigem = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, novaQtdVolPad, produtoVO.getCODVOL(), itemTarefaVO.asString("CODVOLORIG"));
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
     * Reverses a task item's stock effect. A finished item ('F') loses its destination stock;
     * otherwise origin on-hand stock and pending exit, and destination pending entry, are
     * subtracted.
     */
    private void limparEstoqueRecontagem(ProdutoVO produtoVO, DynamicVO itemTarefaVO) throws Exception {
        WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
        boolean tarefaFechada = "F".equals(itemTarefaVO.asString("SITUACAO"));

        BigDecimal qtdeOrigem = itemTarefaVO.asBigDecimalOrZero("QTDORIG");
        BigDecimal qtdOrigemVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdeOrigem, itemTarefaVO.asString("CODVOLORIG"), produtoVO.getCODVOL());

        if (tarefaFechada) {
            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndDestino(itemTarefaVO));
            atualizador.reset();
            atualizador.setEstoque(itemTarefaVO.asBigDecimal("QTDDEST"));
            atualizador.setEstVolPad(
                    WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.asBigDecimal("QTDDEST"), itemTarefaVO.asString("CODVOLDEST"), produtoVO.getCODVOL()));
            atualizador.subtrairEstoque();
        } else {
            atualizador.setPK(WmsHelper.EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO));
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

    /**
     * Shorthand with the devolution flag off, so origin on-hand stock changes too.
     */
    private void atualizaEstoquePorItemTarefa(ProdutoVO produtoVO, DynamicVO itemTarefaVO, boolean subtrair) throws Exception {
        atualizaEstoquePorItemTarefa(produtoVO, itemTarefaVO, subtrair, false);
    }

    /**
     * Applies (subtrair false) or reverses (subtrair true) a task item's stock. Finished items
     * move on-hand stock at the destination. Open items move the origin's pending exit, plus its
     * on-hand stock unless ehDevoculao is set, and the destination's pending entry.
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
                // Outside devolution the origin's on-hand stock moves together with its pending
                // exit.
                atualizadorEstoque.setEstoque(qtdOrigem);
                atualizadorEstoque.setEstVolPad(qtdOrigemVolPad);
            }

            if (subtrair) {
                atualizadorEstoque.subtrairEstoque();
            } else {
                atualizadorEstoque.adicionarEstoque();
            }
            // The second update, for the destination, changes only address and unit before setting
            // the pending entry.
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
     * True when TGWRCON has a row for the receipt. The statement is kept in WmsHelper.CacheCenter
     * under a fixed key and rebound on each call.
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
            JdbcUtils.closeResultSet(rsUtilizaRegistroConf);
        }
    }

}
