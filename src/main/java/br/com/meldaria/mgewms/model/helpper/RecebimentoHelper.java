package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.DistribuidorLotes;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds the XML read by the receiving-conference screens: divergences between the counted
 * quantities and the fiscal notes of a receipt, and the note items of a receipt.
 */
public class RecebimentoHelper {

	public static final int TIPO_TAREFA_REABASTECIMENTO = 4;

	private static final BigDecimal CONFERENCIA_SUCESSO = BigDecimal.ZERO;

	private static final BigDecimal CONFERENCIA_PROBLEMA_CONFIRMACAO_NOTA = BigDecimalUtil
			.valueOf(2L);

	private static final BigDecimal CONFERENCIA_AGUARDANDO_RECONTAGEM = BigDecimalUtil
			.valueOf(3L);

	private static final int RECONTAR = 1;
	private static final int DEVOLVER_AVARIA = 2;
	private static final int DEVOLVER_ITEM = 3;
	private static final int DEVOLVER_FALTA = 4;
	private static final int DEVOLVER_FALTA_AVARIA = 7;

	private static final String ABERTA = "A";
	private static final String AUTOMATICA = "A";

	private static final String MSG_DEVOLUCAO_TOTAL = I18nServerSideBundle.getString(
			"alertRecebimentoCocluidoAutomaticamenteDevolucaoTotalNota", RecebimentoHelper.class);


	/**
	 * Pairs a product and origin sequence with its ERP lot item.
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

	private EntityFacade dwfEntityFacade;
	private WmsHelper wmsHelper;
	private JdbcWrapper jdbc;

	/**
	 * Static, so the callback and the map below are shared by every instance.
	 */
	private static CallbackExplosaoLote callbackExplosaoLote;
	private static final Map<Long, List<InfoItemAjuste>> finalMapListLotesAjusteFalta = new HashMap<Long, List<InfoItemAjuste>>();

	/**
	 * Plain holder for one grid row; quantities are already rounded to the product's DECQTD
	 * decimals.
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
		public Double qtdDivergencia;
		public String dtVal;
		public String dtValMin;
	}

	/**
	 * Needs an authenticated current user, and registers this facade and JDBC wrapper in the
	 * WmsHelper cache before any query runs.
	 */
	public RecebimentoHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
		WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
		WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
	}

	/**
	 * Returns one divergent-product element per receipt item with a problem, each paired with a
	 * pedidos element carrying the same ID. Throws if the receipt does not exist.
	 */
	public Element buscaProdutosComDivergencia(BigDecimal nuRecebimento, BigDecimal nuConferencia)
			throws Exception {
		Element divergenciaInfo = new Element("divergenciaInfo");
		Element produtosDivergentes = new Element("produtosDivergentes");
		Element pedidosDivergentes = new Element("pedidosDivergentes");

		NativeSql sqlItensDoRecebimento = new NativeSql(jdbc);
		sqlItensDoRecebimento.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaItensRecebimento.sql");
		sqlItensDoRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

		NativeSql sqlItensComDivergencia = null;
		// Two copies of the same query are prepared once and reused per item. This one filters by
		// product and lot; the copy below filters by product only, for lot-explosion items.
		NativeSql sqlItensComDivergenciaComControle = new NativeSql(jdbc);
		sqlItensComDivergenciaComControle.loadSql(LoaderSql.class,
				"RecebimentoHelper_queBuscaItensConferenciaComDivergencia.sql");
		sqlItensComDivergenciaComControle.setReuseStatements(true);
		// The $CONTROLE$ marker is handled only in this copy, so the product-only copy keeps it as
		// loaded.
		sqlItensComDivergenciaComControle.removeSQLComment("$CONTROLE$");
		StringUtils.replaceString("/*FILTRO_PRODUTO_CONTROLE*/",
				" AND COI.CODPROD = :CODPROD AND COI.CONTROLE = :CONTROLE ",
				sqlItensComDivergenciaComControle.getSqlBuf(), true);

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
			rsRecebimento = sqlRecebimento.executeQuery();
			if (!rsRecebimento.next()) {
				throw new Exception(I18nServerSideBundle.getString("alertRecebimentoNaoEncontrado", RecebimentoHelper.class, new Object[] { nuRecebimento }));
			}
			BigDecimal codEmpWMS = rsRecebimento.getBigDecimal("CODEMPWMS");
			boolean utilizaExplosaoLote = WmsHelper.utilizaExplosaoLote(codEmpWMS, dwfEntityFacade);
			rsItensDoRecebimento = sqlItensDoRecebimento.executeQuery();
			// Incremented for every receipt item, including ones with no divergence, so IDs can
			// skip numbers; they only need to match between a product and its pedidos element.
			int index = 0;
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			while (rsItensDoRecebimento.next()) {
				String msgErroConferencia = null;
				// Lot explosion needs the company flag and both stock-control types; such items
				// are matched by product alone because the counted lots may differ from the note
				// lot.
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
				if (explosaoLote) {
					sqlItensComDivergencia = sqlItensComDivergenciaSemControle;
				} else {
					sqlItensComDivergencia = sqlItensComDivergenciaComControle;
					sqlItensComDivergencia.setNamedParameter("CONTROLE", controleRecebimento);
				}
				// Parameters are set on whichever copy was chosen; CONTROLE stays bound from
				// earlier rows on the lot copy, which is why it is set every time that copy is
				// used.
				sqlItensComDivergencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
				sqlItensComDivergencia.setNamedParameter("NUCONFERENCIA", nuConferencia);
				sqlItensComDivergencia.setNamedParameter("CODPROD", codProdRecebimento);
				rsConferenciaDivergencia = sqlItensComDivergencia.executeQuery();
				// Only the first conference row for the item is read.
				if (rsConferenciaDivergencia.next()) {
					Timestamp dtValidade = rsConferenciaDivergencia.getTimestamp("DTVAL");
					Timestamp dtValidadeMinima = rsConferenciaDivergencia.getTimestamp("DTVALMIN");
					ProdutoRecebimento produtoRecebimento = new ProdutoRecebimento();
					produtoRecebimento.codProd = rsConferenciaDivergencia.getBigDecimal("CODPROD");
					produtoRecebimento.descProd = rsConferenciaDivergencia.getString("DESCRPROD");
					produtoRecebimento.codBarra = codBarraPadrao;
					produtoRecebimento.sequencia = rsConferenciaDivergencia.getBigDecimal("SEQUENCIA");
					// With lot explosion the note's lot is shown, since the conference may hold
					// several lots.
					produtoRecebimento.controle = (explosaoLote ? controleRecebimento
							: ComercialUtils.trimControleEstoque(rsConferenciaDivergencia.getString("CONTROLE")));

					// Rounding to DECQTD before the == and < checks keeps float noise out of them.
					// With DECQTD 2, a note of 10.004 and a count of 10.0 both become 10.0 and
					// compare equal.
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
					// Quantity and validity messages are raised only when differences are not
					// accepted and the item is not set for return.
					if ("N".equals(rsConferenciaDivergencia.getString("ACEITARDIF"))){
						if ("N".equals(rsConferenciaDivergencia.getString("DEVOLVER"))) {
							// An expiry date before the minimum takes over the plain quantity
							// messages, with a variant for each quantity case.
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
					// Computed from the unrounded column values and rounded only afterwards.
					produtoRecebimento.qtdDivergencia = BigDecimalUtil
							.getRounded(
									calculaQtdDiferencaConferencia(
											Double.valueOf(rsConferenciaDivergencia.getDouble("QTDNOTA")),
											Double.valueOf(rsConferenciaDivergencia.getDouble("QTDECONF")),
											Double.valueOf(rsConferenciaDivergencia.getDouble("QTDAVARIA"))).doubleValue(),
									decQtd).doubleValue();
					String tipoControleEstoque = getTipoControleEstoque(
							produtoRecebimento.codProd, codEmpWMS);

					// Checks after this point overwrite any message above: a lot differing from
					// the note replaces quantity messages, and a product not on the note replaces
					// everything.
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
					// Items with no message are left out of the result.
					if (msgErroConferencia != null) {
						Element produtoDivergente = buildCamposGrid(produtoRecebimento, msgErroConferencia, nuRecebimento,
								index);
						XMLUtils.addContentElement(produtoDivergente, "EXPLODELOTE", (explosaoLote) ? "S" : "N");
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
					produtoRecebimento.sequencia = BigDecimal.ZERO;
					produtoRecebimento.controle = controleRecebimento;

					produtoRecebimento.qtdNota = BigDecimalUtil.getRounded(
							rsItensDoRecebimento.getDouble("QTDE"),
							decQtd).doubleValue();
					produtoRecebimento.qtdConferida = 0.0D;
					produtoRecebimento.qtdAvaria = 0.0D;
					produtoRecebimento.divergencia = "NAO_CONTADO";
					// A pending recount task changes only the message; the item is still listed as
					// uncounted.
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
		}
		return divergenciaInfo;
	}

	/**
	 * Lists every note item of the receipt with partner, product, unit and quantity data.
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
				ProdutoVO prodVO = (ProdutoVO) produtoWrapper.
						findByPK(new Object[]{rsItemNotaRecebimento.getString("CODPROD")}).
						wrapInterface(ProdutoVO.class);
				// Passes QTDNEG with the product's default unit and the note line's unit;
				// QTDVOLPAD keeps the raw QTDNEG beside this result.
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
				// A note counts as confirmed only when STATUSNOTA is L.
				XMLUtils.addContentElement(itemNota, "CONFIRMADA",
						"L".equals(rsItemNotaRecebimento.getString("STATUSNOTA")) ? "S" : "N");

				itensNota.addContent(itemNota);
			}
		} finally {
			JdbcUtils.closeResultSet(rsItemNotaRecebimento);
		}
		return itensNota;
	}

}
