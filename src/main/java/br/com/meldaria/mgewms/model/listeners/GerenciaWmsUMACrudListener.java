/*
 * Adds three extra values to each row of a result after it is loaded. afterResult opens one JDBC
 * session, prepares one native query and runs it once per row with that row's NUSEPARACAO and
 * CODENDCHECKOUT. DESCREND comes from the TGWEND address joined on CODENDCHECKOUT, CODAREASEP from
 * the separation and NOMEAREASEP from its area. The constructor lists these same names in
 * standAloneColumns. The statement and then the session are released in the finally block.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GerenciaWmsUMACrudListener extends CRUDServiceListenerAdapter {

	public GerenciaWmsUMACrudListener() {
		standAloneColumns = new ArrayList<>();
		standAloneColumns.add("DESCREND");
		standAloneColumns.add("CODAREASEP");
		standAloneColumns.add("NOMEAREASEP");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterResult(@SuppressWarnings("rawtypes") Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ED.DESCREND, SEP.CODAREASEP, ARS.NOMEAREASEP ");
			sql.appendSql(" FROM TGWEAX EAX  \t\t\t\t\t\t\t\t\t\t \t\t ");
			sql.appendSql(" \tINNER JOIN TGWEND ED ON (ED.CODEND = CODENDCHECKOUT) \t\t ");
			sql.appendSql(" \tINNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = EAX.NUSEPARACAO) ");
			// The LEFT JOIN keeps the row when the separation has no matching area, so NOMEAREASEP
			// can come back null while DESCREND and CODAREASEP are still filled.
			sql.appendSql(" \tLEFT JOIN TGWARS ARS ON (ARS.CODAREASEP = SEP.CODAREASEP)\t ");
			sql.appendSql(" WHERE EAX.NUSEPARACAO = :NUSEPARACAO AND EAX.CODENDCHECKOUT = :CODENDCHECKOUT ");
			DynamicVO vo;
			
			// Set once before the loop, so each iteration only rebinds the two named parameters
			// and executes again.
			sql.setReuseStatements(true);
			
			
			for (Iterator<DynamicVO> ite = result.iterator(); ite.hasNext(); ) {
				vo = ite.next();
				vo.setAceptTransientProperties(true);

				sql.setNamedParameter("NUSEPARACAO", vo.asBigDecimal("NUSEPARACAO"));
				sql.setNamedParameter("CODENDCHECKOUT", vo.asBigDecimal("CODENDCHECKOUT"));
				ResultSet rset = sql.executeQuery();
				// Only the first matching row is used. With no match, the three properties keep
				// whatever the row already had.
				if (rset.next()) {
					vo.setProperty("DESCREND", rset.getString("DESCREND"));
					vo.setProperty("CODAREASEP", rset.getBigDecimal("CODAREASEP"));
					vo.setProperty("NOMEAREASEP", rset.getString("NOMEAREASEP"));
				}
				rset.close();
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
