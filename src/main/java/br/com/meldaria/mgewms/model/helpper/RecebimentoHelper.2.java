package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds receiving-check grid rows and devolution data, and answers the task and receipt-state
 * checks. Each NativeSql is created on first use and kept for the helper's lifetime with statement
 * reuse, so every call must rebind all of its named parameters.
 */
public class RecebimentoHelper {
	private NativeSql sqlItemNotaDevolucao;
	private NativeSql sqlPedidosComDivergencia;
	private NativeSql sqlBuscaTipoControleEstoque;
	private NativeSql sqlExisteTarefaRecontagem;
	private NativeSql sqlProdutoPertenceNotaRec;
	private NativeSql sqlTarefasEmAbertoEnd;
	private NativeSql sqlTarefaIniciadas;
	private NativeSql sqlTarefaDeTransferencia;
	
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;
	/**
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
		public Double qtdDivergencia;
		public String dtVal;
		public String dtValMin;
	}

	/**
	 * Turns one checked product into a "produto" XML row and attaches the suggested action.
	 * nuRecebimento is not used here.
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

		DynamicVO produtoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { produtoRecebimento.codProd });
		// A product with no DECQTD set is shown with 2 quantity decimals.
		int decqtd = (produtoVo.asBigDecimal("DECQTD") == null) ? 2 : produtoVo.asInt("DECQTD");
		XMLUtils.addContentElement(produto, "DECQTD", Integer.valueOf(decqtd));

		// Code 1 (recount) is the fallback. It also covers a counted quantity above the note
		// quantity, and damage with an over-count.
		String codAcao = String.valueOf(1);
		String descAcao = I18nServerSideBundle.getString("acaoRecontar", RecebimentoHelper.class);
		// The order matters here. Shortage together with damage (7) is tested before damage alone
		// (2) and shortage alone (4). Otherwise a short count with damage would fall into code 4
		// and the damage would be left out.
		if (produtoRecebimento.qtdNota > produtoRecebimento.qtdConferida && produtoRecebimento.qtdAvaria > 0.0D) {
			codAcao = String.valueOf(7);
			descAcao = I18nServerSideBundle.getString("acaoDevolveFaltaAvaria", RecebimentoHelper.class);
		} else if (produtoRecebimento.qtdAvaria > 0.0D && produtoRecebimento.qtdNota == produtoRecebimento.qtdConferida) {
			codAcao = String.valueOf(2);
			descAcao = I18nServerSideBundle.getString("acaoDevolveAvaria", RecebimentoHelper.class);
		} else if (produtoRecebimento.qtdNota > produtoRecebimento.qtdConferida) {
			codAcao = String.valueOf(4);
			descAcao = I18nServerSideBundle.getString("acaoDevolveFalta", RecebimentoHelper.class);
		}
		XMLUtils.addContentElement(produto, "CODACAO", codAcao);
		XMLUtils.addContentElement(produto, "ACAO", descAcao);

		return produto;
	}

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
	 * The damage cancels out, so the result is always qtdConferida - qtdNota. For example, note
	 * 10, counted 8, damaged 2 gives 10 - 6 - 2 = 2, returned as -2. A negative value means a
	 * shortage and a positive value means an excess.
	 */
	private Double calculaQtdDiferencaConferencia(Double qtdNota, Double qtdConferida, Double qtdAvaria) {
		Double qtdSemAvaria = Double.valueOf(qtdConferida.doubleValue() - qtdAvaria.doubleValue());
		Double qtdDivergencia = Double.valueOf(qtdNota.doubleValue() - qtdSemAvaria.doubleValue() - qtdAvaria.doubleValue());
		return Double.valueOf(qtdDivergencia.doubleValue() * -1.0D);
	}

	/**
	 * True when at least one open ('A') item exists on a task with CODTAREFA 1 for this check. The
	 * location is always matched as 0.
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
	 * Only notes linked to the receipt with STATUSNOTA 'N' are searched.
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
	 * Lists the orders and notes behind a divergent row. Each entry gets a suggested return
	 * quantity QTDDEV taken from the row's CODACAO.
	 */
	private Element getPedidosComDivergencia(java.math.BigDecimal nuRecebimento, Element produtoDivergencia) throws Exception {
		Element notasPedidosDivergencia = new Element("notasPedidos");
		java.math.BigDecimal qtdNota = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("QTDNOTA"));
		java.math.BigDecimal qtdAvaria = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("QTDAVARIA"));
		java.math.BigDecimal qtdConf = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("QTDCONF"));
		java.math.BigDecimal codProd = XMLUtils.getContentAsBigDecimal(produtoDivergencia.getChild("CODPROD"));
		// The lot is trimmed before binding, so it matches the stored stock-control value.
		String controle = ComercialUtils.trimControleEstoque(XMLUtils.getContentAsString(produtoDivergencia.getChild("CONTROLE")));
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
				XMLUtils.addContentElement(notaPedido, "DTNEG", dtFormat.format(rsPedidoDivergencia.getTimestamp("DTNEG")));
				XMLUtils.addContentElement(notaPedido, "NUNOTA", rsPedidoDivergencia.getString("NUNOTA"));
				XMLUtils.addContentElement(notaPedido, "CODPARC", rsPedidoDivergencia.getString("CODPARC"));
				XMLUtils.addContentElement(notaPedido, "RAZAOSOCIAL", rsPedidoDivergencia.getString("RAZAOSOCIAL"));
				XMLUtils.addContentElement(notaPedido, "RAZAOSOCIALTRANSP", rsPedidoDivergencia.getString("RAZAOSOCIALTRANSP"));
				XMLUtils.addContentElement(notaPedido, "SEQUENCIA", rsPedidoDivergencia.getString("SEQUENCIA"));
				XMLUtils.addContentElement(notaPedido, "TIPMOV", rsPedidoDivergencia.getString("TIPMOV"));
				notasPedidos.add(notaPedido);
			}

			// Every entry gets QTDDEV. It stays zero when there are zero or several orders, and
			// for codes other than 2, 4 and 7.
			java.math.BigDecimal qtdDelvolver = java.math.BigDecimal.ZERO;

			// A quantidade a devolver só é sugerida quando há um único pedido
			for (Element notaPedido : notasPedidos) {
				if (notasPedidos.size() == 1) {
					if (codAcao == 2) {
						qtdDelvolver = qtdAvaria;
					} else if (codAcao == 4) {
						// For example, note 10 and counted 8 gives 2.
						qtdDelvolver = qtdNota.subtract(qtdConf);
					} else if (codAcao == 7) {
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
	 * An address is busy if it is the origin or the destination of any item that is neither
	 * cancelled ('C') nor finished ('F').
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
	 * The query returns a QTDTAREFAS count. Both "no row" and a count of zero or less mean no task
	 * has started.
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
	 * Any transfer for the receipt with a status other than 'A' or 'C' counts.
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
	 * The conferred quantities are rewritten before gerarNotaDevolucao runs for the same note.
	 */
	private Map<String, Object> gerarDevolucao(java.math.BigDecimal nuNota, java.math.BigDecimal nuConferencia, java.math.BigDecimal nuRecebimento) throws Exception {
		alterarQuantidadeConferida(nuNota, nuConferencia, nuRecebimento);
		return gerarNotaDevolucao(nuNota);
	}

	/**
	 * Rewrites QTDCONFERIDA on every item of the note except those with USOPROD 'S'. Where the
	 * check recorded a quantity to return, it also lowers QTDWMS on the matching receipt items.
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
			// The LEFT JOIN keeps items that have no return row for this check. Their QTDDEVOLVER
			// comes back null.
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
				// A null return quantity becomes zero. Such items get QTDCONFERIDA = QTDNEG, which
				// replaces any earlier value.
				java.math.BigDecimal qtdDevolver = BigDecimalUtil.getValueOrZero(rsItensNotaDevolucao.getBigDecimal("QTDDEVOLVER"));
				java.math.BigDecimal sequencia = rsItensNotaDevolucao.getBigDecimal("SEQUENCIA");
				// QTDCONFERIDA becomes QTDNEG - QTDDEVOLVER, computed in double precision. For
				// example, 10 - 4 = 6.
				if (qtdDevolver.doubleValue() > 0.0D) {
					((FluidUpdateVO) itemNotaWrapper.prepareToUpdateByPK(new Object[] { nuNota, sequencia }).set("QTDCONFERIDA", BigDecimal.valueOf(qtdNeg.doubleValue() - qtdDevolver.doubleValue()))).update();
					Collection<DynamicVO> itensRecebimentoVO = itemNotaRecebimentoWrapper.find("this.NUNOTA = ? AND this.SEQNOTA = ? AND this.NURECEBIMENTO = ?", new Object[] { nuNota, sequencia, nuRecebimento });
					// Each matching receipt item has QTDWMS lowered by the same amount, so 4 is
					// taken off in the example above.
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
}
