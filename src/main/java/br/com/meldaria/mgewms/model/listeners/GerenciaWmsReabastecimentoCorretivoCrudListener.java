/*
 * Adds product data and a load order to each row of a loaded result, keyed only by NUTAREFA. A
 * shared product query and a local load-order query are built once inside a Jape/JDBC session,
 * rebound for each row, and their result sets are closed each time. Both sessions are released in
 * finally.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.util.GerenciaWmsUtil;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class GerenciaWmsReabastecimentoCorretivoCrudListener extends DatasetCRUDListenerAdapter {
	@Override
	public void afterResult(Collection result) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queProduto = GerenciaWmsUtil.buildQueProduto(jdbc);
			NativeSql queOrdemCarga = buildQueOrdemCarga(jdbc);
			for (Iterator it = result.iterator(); it.hasNext();) {
				DynamicVO vo = (DynamicVO) it.next();
				vo.setAceptTransientProperties(true);
				queProduto.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				ResultSet rsetProduto = null;
				try {
					rsetProduto = queProduto.executeQuery();
					// When no product row matches, DESCRPROD, REFERENCIA and CODPROD stay unset.
					if (rsetProduto.next()) {
						vo.setProperty("DESCRPROD", rsetProduto.getString("DESCRPROD"));
						vo.setProperty("REFERENCIA", rsetProduto.getString("REFERENCIA"));
						vo.setProperty("CODPROD", rsetProduto.getString("CODPROD"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsetProduto);
				}
				queOrdemCarga.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				ResultSet rsetOrdemCarga = null;
				try {
					rsetOrdemCarga = queOrdemCarga.executeQuery();
					// MAX is an aggregate, so this returns one row even when no note matches. In
					// that case the value is NULL.
					if (rsetOrdemCarga.next()) {
						// The null test turns an empty MAX into an empty string. Example: a task
						// with no linked notes gets ORDEMCARGA "" instead of null.
						if (rsetOrdemCarga.getBigDecimal("ORDEMCARGA") != null) {
							vo.setProperty("ORDEMCARGA", rsetOrdemCarga.getString("ORDEMCARGA"));
						} else {
							vo.setProperty("ORDEMCARGA", "");
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsetOrdemCarga);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Follows this task's TGWTDP rows to the tasks it depends on (NUTAREFADEP), then to their
	 * separations in TGWSEP, the notes linked in TGWSXN, and finally the largest ORDEMCARGA among
	 * those TGFCAB headers.
	 */
	private NativeSql buildQueOrdemCarga(JdbcWrapper jdbc) {
		NativeSql queOrdemCarga = new NativeSql(jdbc);
		queOrdemCarga.appendSql(" SELECT MAX(CAB.ORDEMCARGA) AS ORDEMCARGA ");
		queOrdemCarga.appendSql(" FROM TGFCAB CAB ");
		queOrdemCarga.appendSql(" WHERE CAB.NUNOTA IN (SELECT DISTINCT SXN.NUNOTA  ");
		queOrdemCarga.appendSql(" \t\t\t\t\t\tFROM TGWSXN SXN ");
		queOrdemCarga.appendSql(" \t\t\t\t\t\t\tINNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SXN.NUSEPARACAO) ");
		queOrdemCarga.appendSql(" \t\t\t\t\t\t\tINNER JOIN TGWTDP TDP ON (SEP.NUTAREFA = TDP.NUTAREFADEP)  ");
		queOrdemCarga.appendSql("  \t\t\t\t\t\tWHERE TDP.NUTAREFA = :NUTAREFA) ");
		queOrdemCarga.setReuseStatements(true);
		return queOrdemCarga;
	}

}
