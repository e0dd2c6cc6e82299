/*
 * Fills separation area columns on task item rows and, for rows whose SITUACAO is "C", shows
 * values taken from the mother item they are linked to through TGWSVAR. afterResult walks the
 * result once. "C" rows go through the mother item lookup, and every other row goes through a
 * plain area lookup by its own CODAREASEP. Each of the two native queries is built only when its
 * branch is first reached and is then reused for later rows, so a result holding only one kind of
 * row never builds the other query. The session and both queries are released in the finally
 * block.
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

public class ItemTarefaExpedicaoCrudListener extends CRUDServiceListenerAdapter  {
	
	public ItemTarefaExpedicaoCrudListener() {
		standAloneColumns = new ArrayList<>();
		standAloneColumns.add("CODAREASEP");
		standAloneColumns.add("NOMEAREASEP");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterResult(@SuppressWarnings("rawtypes") Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queBuscaSitutacaoItemTarefaMae = null;
		NativeSql sqlAreaSep = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			DynamicVO vo;
			for (Iterator<DynamicVO> ite = result.iterator(); ite.hasNext(); ) {
				vo = ite.next();
				vo.setAceptTransientProperties(true);

				if ("C".equals(vo.asString("SITUACAO"))) {
					
					if(queBuscaSitutacaoItemTarefaMae == null) {
						queBuscaSitutacaoItemTarefaMae = new NativeSql(jdbc);
						queBuscaSitutacaoItemTarefaMae.appendSql("     SELECT ITT.SITUACAO, ");
						queBuscaSitutacaoItemTarefaMae.appendSql("     \t\t  ITT.CODUSUEXEC, ");
						queBuscaSitutacaoItemTarefaMae.appendSql("     \t\t  ITT.DHINICIALEXEC, ");
						queBuscaSitutacaoItemTarefaMae.appendSql("     \t\t  ITT.DHFINALEXEC, ");
						queBuscaSitutacaoItemTarefaMae.appendSql("     \t\t  ITT.CODEQUIP, ");
						queBuscaSitutacaoItemTarefaMae.appendSql("     \t\t  ITT.CODAREASEP, ");
						queBuscaSitutacaoItemTarefaMae.appendSql("     \t\t  ARS.NOMEAREASEP ");
						queBuscaSitutacaoItemTarefaMae.appendSql("       FROM TGWSVAR SVAR ");
						queBuscaSitutacaoItemTarefaMae.appendSql(" INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPMAE) ");
						queBuscaSitutacaoItemTarefaMae.appendSql(" INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA AND ITT.SEQUENCIA = SVAR.SEQITTMAE) ");
						queBuscaSitutacaoItemTarefaMae.appendSql(" LEFT JOIN TGWARS ARS ON (ARS.CODAREASEP = ITT.CODAREASEP) ");
						// Matches the TGWSVAR record whose child sequence equals this row's
						// SEQUENCIA and whose child separation belongs to this row's NUTAREFA. It
						// then joins the mother separation's task item at SEQITTMAE, and the LEFT
						// JOIN lets an item without an area still match.
						queBuscaSitutacaoItemTarefaMae.appendSql("      WHERE SVAR.SEQITTFILHA = :SEQUENCIAFILHA ");
						queBuscaSitutacaoItemTarefaMae.appendSql("        AND EXISTS (SELECT 1 ");
						queBuscaSitutacaoItemTarefaMae.appendSql("                      FROM TGWSEP SEPF ");
						queBuscaSitutacaoItemTarefaMae.appendSql("                     WHERE SEPF.NUTAREFA = :NUTAREFAFILHA ");
						queBuscaSitutacaoItemTarefaMae.appendSql("                       AND SEPF.NUSEPARACAO =  SVAR.NUSEPFILHA) ");
						queBuscaSitutacaoItemTarefaMae.setReuseStatements(true);
					}
					
					queBuscaSitutacaoItemTarefaMae.setNamedParameter("NUTAREFAFILHA", vo.asBigDecimal("NUTAREFA"));
					queBuscaSitutacaoItemTarefaMae.setNamedParameter("SEQUENCIAFILHA", vo.asBigDecimal("SEQUENCIA"));
					ResultSet rs = queBuscaSitutacaoItemTarefaMae.executeQuery();	
					// The mother's values replace the row's only when a mother row exists and its
					// own SITUACAO is not "C". Otherwise the row keeps its values and only gets an
					// empty NOMEAREASEP. Example: a "C" row whose mother is in another state shows
					// the mother's SITUACAO, CODUSUEXEC, both execution times, CODEQUIP and area.
					if (rs.next() && !"C".equals(rs.getString("SITUACAO"))) {
						vo.setProperty("SITUACAO", rs.getString("SITUACAO"));
						vo.setProperty("CODUSUEXEC", rs.getBigDecimal("CODUSUEXEC"));
						vo.setProperty("DHINICIALEXEC", rs.getTimestamp("DHINICIALEXEC"));
						vo.setProperty("DHFINALEXEC", rs.getTimestamp("DHFINALEXEC"));
						vo.setProperty("CODEQUIP", rs.getBigDecimal("CODEQUIP"));
						vo.setProperty("CODAREASEP", rs.getBigDecimal("CODAREASEP"));
						vo.setProperty("NOMEAREASEP", rs.getString("NOMEAREASEP"));
					} else {
						vo.setProperty("NOMEAREASEP", "");
					}
					rs.close();
				} else {
					
					if(sqlAreaSep == null) {
						sqlAreaSep = new NativeSql(jdbc);
						sqlAreaSep.appendSql("SELECT NOMEAREASEP,CODAREASEP FROM TGWARS ARS WHERE ARS.CODAREASEP = :CODAREASEP");
						sqlAreaSep.setReuseStatements(true);
					}
					
					// Bound from the row's own CODAREASEP. When no area matches, CODAREASEP and
					// NOMEAREASEP on the row stay unchanged.
					sqlAreaSep.setNamedParameter("CODAREASEP", vo.getProperty("CODAREASEP"));
					ResultSet rset = sqlAreaSep.executeQuery();
					vo.setAceptTransientProperties(true);
					if (rset.next()) {
						vo.setProperty("CODAREASEP", rset.getBigDecimal("CODAREASEP"));
						vo.setProperty("NOMEAREASEP", rset.getString("NOMEAREASEP"));
					}
					rset.close();
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc); 
			NativeSql.releaseResources(queBuscaSitutacaoItemTarefaMae);
			NativeSql.releaseResources(sqlAreaSep);
		}
	}

}
