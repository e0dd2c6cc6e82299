package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean of the WMS service. MgeWmsSPSession completes it for the container; the receipt
 * confirmation of RecebimentoSPBean.confirmarNota uses it directly: it gathers a receipt's notes,
 * conference and quantities, compares them and confirms the notes.
 */
public class MgeWmsSPBean implements SessionBean {
	private SessionContext context;

	/**
	 * What the receipt processing needs: the receipt's notes, its conference, the conferred items
	 * per product and the quantity the notes expect per product.
	 */
	public static class DadosProcessarRecebimento {
		public Collection<CabecalhoNotaVO> notasRecebimento;
		public BigDecimal nuConferencia;
		public Map<BigDecimal, Collection<DynamicVO>> itensConfVOPorCodProd;
		public Map<BigDecimal, BigDecimal> dadosEstoquePorCodProd;
	}

	/**
	 * Reads the notes linked to the receipt (TGWRXN), the items of its conference grouped by
	 * product, and the quantity of each product on the notes' items. With considerarAvaria the
	 * damaged quantity counts as conferred.
	 */
	public DadosProcessarRecebimento getDadosProcessarRecebimento(RecebimentoVO recVO, BigDecimal codUsu, EntityFacade dwfEntityFacade,
			boolean considerarAvaria) throws Exception {
		DadosProcessarRecebimento dados = new DadosProcessarRecebimento();
		BigDecimal nuRecebimento = recVO.asBigDecimal("NURECEBIMENTO");
		dados.nuConferencia = recVO.asBigDecimal("NUCONFERENCIA");
		dados.notasRecebimento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
				"EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA)", new Object[] { nuRecebimento }),
				CabecalhoNotaVO.class);

		dados.itensConfVOPorCodProd = new HashMap<BigDecimal, Collection<DynamicVO>>();
		Collection<DynamicVO> itensConferidos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
				" this.NUCONFERENCIA = ? ", new Object[] { dados.nuConferencia }));
		for (DynamicVO itemConfVO : itensConferidos) {
			if (considerarAvaria) {
				itemConfVO.setAceptTransientProperties(true);
				itemConfVO.setProperty("QTDECONF", itemConfVO.asBigDecimalOrZero("QTDECONF").add(itemConfVO.asBigDecimalOrZero("QTDAVARIA")));
			}
			Collection<DynamicVO> itens = dados.itensConfVOPorCodProd.get(itemConfVO.asBigDecimal("CODPROD"));
			if (itens == null) {
				itens = new ArrayList<DynamicVO>();
				dados.itensConfVOPorCodProd.put(itemConfVO.asBigDecimal("CODPROD"), itens);
			}
			itens.add(itemConfVO);
		}

		dados.dadosEstoquePorCodProd = new HashMap<BigDecimal, BigDecimal>();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql queQtdNotas = new NativeSql(jdbc);
		queQtdNotas.appendSql(" SELECT ITE.CODPROD, SUM(ITE.QTDNEG) AS QTDNEG ");
		queQtdNotas.appendSql("   FROM TGFITE ITE ");
		queQtdNotas.appendSql("  WHERE EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = :NURECEBIMENTO AND RXN.NUNOTA = ITE.NUNOTA) ");
		queQtdNotas.appendSql("  GROUP BY ITE.CODPROD ");
		queQtdNotas.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		ResultSet rsQtdNotas = null;
		try {
			rsQtdNotas = queQtdNotas.executeQuery();
			while (rsQtdNotas.next()) {
				dados.dadosEstoquePorCodProd.put(rsQtdNotas.getBigDecimal("CODPROD"), BigDecimalUtil.getValueOrZero(rsQtdNotas.getBigDecimal("QTDNEG")));
			}
		} finally {
			JdbcUtils.closeResultSet(rsQtdNotas);
			NativeSql.releaseResources(queQtdNotas);
		}
		return dados;
	}

	/**
	 * Compares the conferred quantity of each product, less the difference accepted on it
	 * (QTDEDIF of items with ACEITARDIF 'S'), with the notes' quantity. With any other
	 * difference the conference fails: conferenciaOK and erroConfirmacaoNota stay set, or, with
	 * lancarErro, an exception is thrown. Otherwise every note not yet released ('L') and not of
	 * movement 'F' is confirmed; a note left unconfirmed sets erroConfirmacaoNota and adds the rule
	 * messages to msgErro.
	 */
	public void processaRecebimento(RecebimentoVO recVO, Collection<CabecalhoNotaVO> notasRecebimento, BigDecimal nuConferencia,
			Map<BigDecimal, Collection<DynamicVO>> itensConfVOPorCodProd, Map<BigDecimal, BigDecimal> dadosEstoquePorCodProd, BigDecimal codUsu,
			FinalWrapper<Boolean> conferenciaOK, FinalWrapper<Boolean> erroConfirmacaoNota, boolean lancarErro, JdbcWrapper jdbc,
			EntityFacade dwfEntityFacade, FinalWrapper<String> msgErro) throws Exception {
		Set<BigDecimal> produtos = new HashSet<BigDecimal>(dadosEstoquePorCodProd.keySet());
		produtos.addAll(itensConfVOPorCodProd.keySet());
		boolean divergente = false;

		for (BigDecimal codProd : produtos) {
			Collection<DynamicVO> itensConf = itensConfVOPorCodProd.get(codProd);
			BigDecimal qtdConferida = BigDecimal.ZERO;
			if (itensConf != null) {
				for (DynamicVO itemConfVO : itensConf) {
					qtdConferida = qtdConferida.add(itemConfVO.asBigDecimalOrZero("QTDECONF"));
					if ("S".equals(itemConfVO.asString("ACEITARDIF"))) {
						qtdConferida = qtdConferida.subtract(itemConfVO.asBigDecimalOrZero("QTDEDIF"));
					}
				}
			}
			BigDecimal qtdDiferenca = qtdConferida.subtract(BigDecimalUtil.getValueOrZero(dadosEstoquePorCodProd.get(codProd)));
			if (qtdDiferenca.signum() != 0) {
				divergente = true;
			}
		}

		if (divergente) {
			if (lancarErro) {
				throw new Exception("A conferência " + nuConferencia + " do recebimento " + recVO.asBigDecimal("NURECEBIMENTO") + " possui divergências.");
			}
			conferenciaOK.setWrapperReference(false);
			erroConfirmacaoNota.setWrapperReference(true);
			return;
		}

		conferenciaOK.setWrapperReference(true);
		JapeSession.putProperty("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.TRUE);
		for (CabecalhoNotaVO notaVO : notasRecebimento) {
			if ("L".equals(notaVO.getSTATUSNOTA()) || "F".equals(notaVO.asString("TIPMOV"))) {
				continue;
			}
			BarramentoRegra regras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
			ConfirmacaoNotaHelper.confirmarNota(notaVO.getNUNOTA(), regras);

			DynamicVO notaConfirmadaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", notaVO.getNUNOTA());
			if (!"L".equals(notaConfirmadaVO.asString("STATUSNOTA"))) {
				erroConfirmacaoNota.setWrapperReference(true);
				StringBuffer bufMensagem = new StringBuffer(msgErro.getWrapperReference());
				for (String msg : regras.getMensagens()) {
					bufMensagem.append(msg).append("\n");
				}
				msgErro.setWrapperReference(bufMensagem.toString());
			}
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
