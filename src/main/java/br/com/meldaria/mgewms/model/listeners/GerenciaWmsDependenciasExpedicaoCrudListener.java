/*
 * Tags each result row with a TIPO text taken from the TGWITT item matching the row's NUTAREFA and
 * SEQUENCIA. The text is 'Sep.Agrupada' when CODAREASEP is 4 and 'Própria' otherwise. A
 * JapeSession and a JDBC session are opened around the loop, and both are closed in finally, the
 * JDBC session first.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class GerenciaWmsDependenciasExpedicaoCrudListener extends DatasetCRUDListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql queTipoDependente = buildQueTipoDependente(jdbc);
			DynamicVO vo;
			for (Iterator iterator = result.iterator(); iterator.hasNext();) {
				vo = (DynamicVO) iterator.next();
				// Transient properties are enabled before TIPO is set on the row.
				vo.setAceptTransientProperties(true);
				ResultSet rsetPossuiDependente = null;
				queTipoDependente.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				queTipoDependente.setNamedParameter("SEQUENCIA", vo.asBigDecimal("SEQUENCIA"));
				try {
					rsetPossuiDependente = queTipoDependente.executeQuery();
					// Only the first matching item is read. A row with no match keeps TIPO unset.
					// The inner finally closes the result set even if the query throws.
					if(rsetPossuiDependente.next()){
						vo.setProperty("TIPO", rsetPossuiDependente.getString("TIPO"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsetPossuiDependente);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Built once per afterResult call and rebound for every row.
	 */
	private NativeSql buildQueTipoDependente(JdbcWrapper jdbc) {
		final NativeSql queTipoDependente = new NativeSql(jdbc);
		queTipoDependente.appendSql("SELECT CASE WHEN CODAREASEP = 4 THEN 'Sep.Agrupada' else 'Própria' end as TIPO ");
		queTipoDependente.appendSql("\t     FROM TGWITT ITT ");
		queTipoDependente.appendSql("\t     WHERE ITT.NUTAREFA = :NUTAREFA ");
		queTipoDependente.appendSql("\t       AND ITT.SEQUENCIA = :SEQUENCIA ");
		queTipoDependente.setReuseStatements(true);
		return queTipoDependente;
	}
}
