/*
 * Adds computed columns to each task item row of a loaded result, matching items by NUTAREFA and
 * SEQUENCIA. afterResult opens a Jape session and a JDBC session, then builds four native queries
 * once. For each row it binds that row's keys, runs the queries one after another, and copies
 * their answers into transient properties: whether the item has dependents, whether it depends on
 * others and whether they are finished, the executing user's name, and the separation area name.
 * Both sessions are closed in a finally block, so they are released even when a query throws.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class GerenciaWmsItensTarefaCrudListener extends DatasetCRUDListenerAdapter {
	@Override
	public void afterResult(Collection result) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql quePossuiDependente = buildQuePossuiDependente(jdbc);
			NativeSql queDependeDeOutra = buildQueDependeDeOutra(jdbc);
			NativeSql queUsuarioExecutante = buildQueUsuarioExecutante(jdbc);
			NativeSql queNomeAreaSeparacao = buildQueNomeAreaSeparacao(jdbc);
			// The four queries were built before the loop and are rebound on every pass, so each
			// row costs four executions but no new statements.
			for(Iterator it = result.iterator(); it.hasNext();) {
			
				DynamicVO vo = (DynamicVO)it.next();
				// This is set before any setProperty call so the computed fields can be attached
				// to the row.
				vo.setAceptTransientProperties(true);
				
				quePossuiDependente.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				quePossuiDependente.setNamedParameter("SEQUENCIA", vo.asBigDecimal("SEQUENCIA"));
				ResultSet rsetPossuiDependente = null;
				try {
					// The query returns a row for any match, so POSSUIDEPENDENTE always ends up as
					// either S or N.
					rsetPossuiDependente = quePossuiDependente.executeQuery();
					if (rsetPossuiDependente.next()) {
						vo.setProperty("POSSUIDEPENDENTE", "S");
					} else {
						vo.setProperty("POSSUIDEPENDENTE", "N");
					}
				}finally {
					// Each result set is closed before the next query runs, so reused statements
					// do not keep open cursors across rows.
					JdbcUtils.closeResultSet(rsetPossuiDependente);
				}
				queDependeDeOutra.setNamedParameter("NUTAREFADEP", vo.asBigDecimal("NUTAREFA"));
				queDependeDeOutra.setNamedParameter("SEQUENCIADEP", vo.asBigDecimal("SEQUENCIA"));
				queDependeDeOutra.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				ResultSet rsetDependeDeOutra = null;
				try {
					rsetDependeDeOutra = queDependeDeOutra.executeQuery();
					// Only the first row is read and 'A' sorts first, so 'F' means no dependency has
					// an item in a situation other than 'F' or 'C'.
					if (rsetDependeDeOutra.next()) {
						if ("F".equals(rsetDependeDeOutra.getString("SITUACAO"))) {
							vo.setProperty("DEPENDEDEOUTRA", "Sim (Concluídas)");
						} else {
							vo.setProperty("DEPENDEDEOUTRA", "Sim (Pendente)");
						}
					} else {
						vo.setProperty("DEPENDEDEOUTRA", "N");
					}
				}finally {
					JdbcUtils.closeResultSet(rsetDependeDeOutra);
				}
				queUsuarioExecutante.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				queUsuarioExecutante.setNamedParameter("SEQUENCIA", vo.asBigDecimal("SEQUENCIA"));
				ResultSet rsetUsu = null;
				try {
					rsetUsu = queUsuarioExecutante.executeQuery();
					// If the item has no executing user, or no matching user exists, NOMEUSUTAR
					// stays unset rather than being blanked.
					if(rsetUsu.next()) {
						vo.setProperty("NOMEUSUTAR", rsetUsu.getString("NOMEUSUTAR"));
					} 
				}finally {
					JdbcUtils.closeResultSet(rsetUsu);
				}
				
				queNomeAreaSeparacao.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				queNomeAreaSeparacao.setNamedParameter("SEQUENCIA", vo.asBigDecimal("SEQUENCIA"));
				ResultSet rsetNomeArea = null;
				try {
					rsetNomeArea = queNomeAreaSeparacao.executeQuery();
					// As with the user name, NOMEAREASEP is left untouched when no area matches.
					if(rsetNomeArea.next()) {
						vo.setProperty("NOMEAREASEP", rsetNomeArea.getString("NOMEAREASEP"));
					} 
				}finally {
					JdbcUtils.closeResultSet(rsetNomeArea);
				}
			} 
		} finally {
			// The JDBC session is closed before the Jape session, in reverse order of opening.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Matches TGWTDP rows keyed by this item, or rows keyed by the mother item that TGWSVAR links
	 * to this item as a daughter (SEPF/SEQITTFILHA to SEPM/SEQITTMAE). The correlated EXISTS is
	 * checked for each TDP row.
	 */
	private NativeSql buildQuePossuiDependente(JdbcWrapper jdbc) {
		NativeSql quePossuiDependente = new NativeSql(jdbc);
		quePossuiDependente.appendSql(" SELECT 1  ");
		quePossuiDependente.appendSql(" FROM TGWTDP TDP  ");
		quePossuiDependente.appendSql("WHERE (TDP.NUTAREFA = :NUTAREFA AND TDP.SEQUENCIA = :SEQUENCIA) ");
		quePossuiDependente.appendSql(" OR EXISTS( ");
		quePossuiDependente.appendSql(" \t\t\tSELECT 1  ");
		quePossuiDependente.appendSql(" \t\t\tFROM TGWSEP SEPF ");
		quePossuiDependente.appendSql(" \t\t\t\tINNER JOIN TGWSVAR VAR ON (SEPF.NUSEPARACAO = VAR.NUSEPFILHA) ");
		quePossuiDependente.appendSql(" \t\t\t\tINNER JOIN TGWSEP SEPM ON (SEPM.NUSEPARACAO  = VAR.NUSEPMAE) ");
		quePossuiDependente.appendSql(" \t\t    WHERE ");
		quePossuiDependente.appendSql(" \t\t\t\tSEPF.NUTAREFA = :NUTAREFA AND VAR.SEQITTFILHA = :SEQUENCIA ");
		quePossuiDependente.appendSql(" \t\t\t\tAND TDP.NUTAREFA = SEPM.NUTAREFA AND TDP.SEQUENCIA = VAR.SEQITTMAE ");
		quePossuiDependente.appendSql(" ) ");
		// The prepared statement is kept and reused with new parameter values on every loop pass.
		quePossuiDependente.setReuseStatements(true);
		return quePossuiDependente;
	}

	/**
	 * Collects the TGWTDP rows whose NUTAREFADEP/SEQUENCIADEP point at this item, or at its mother
	 * item through TGWSVAR. For each one it yields 'A' if the referenced task item still has a
	 * TGWITT row outside F/C, and 'F' otherwise. Example: with one open and one finished
	 * dependency, the distinct ordered rows are A then F, and the caller reports pending.
	 */
	private NativeSql buildQueDependeDeOutra(JdbcWrapper jdbc) {
		NativeSql queDependeDeOutra = new NativeSql(jdbc);
		queDependeDeOutra.appendSql(" SELECT DISTINCT SITUACAO ");
		queDependeDeOutra.appendSql(" FROM ( ");
		queDependeDeOutra.appendSql("SELECT DISTINCT(CASE WHEN EXISTS (SELECT 1 FROM TGWITT ITT WHERE ITT.NUTAREFA = TDP.NUTAREFA AND ITT.SEQUENCIA = TDP.SEQUENCIA AND SITUACAO NOT IN ('F','C') ) THEN 'A' ELSE 'F'  END) AS SITUACAO ");
		queDependeDeOutra.appendSql(" FROM TGWTDP TDP ");
		queDependeDeOutra.appendSql("WHERE (TDP.NUTAREFADEP = :NUTAREFADEP AND TDP.SEQUENCIADEP = :SEQUENCIADEP) ");
		queDependeDeOutra.appendSql("  UNION ALL\t");
		queDependeDeOutra.appendSql("SELECT DISTINCT(CASE WHEN EXISTS (SELECT 1 FROM TGWITT ITT WHERE ITT.NUTAREFA = TDP.NUTAREFA AND ITT.SEQUENCIA = TDP.SEQUENCIA AND SITUACAO NOT IN ('F','C') ) THEN 'A' ELSE 'F'  END) AS SITUACAO ");
		queDependeDeOutra.appendSql(" FROM TGWTDP TDP ");
		queDependeDeOutra.appendSql("WHERE  ");
		queDependeDeOutra.appendSql(" EXISTS( ");
		queDependeDeOutra.appendSql(" \t\t\tSELECT 1  ");
		queDependeDeOutra.appendSql(" \t\t\tFROM TGWSEP SEPF ");
		queDependeDeOutra.appendSql(" \t\t\t\tINNER JOIN TGWSVAR VAR ON (SEPF.NUSEPARACAO = VAR.NUSEPFILHA) ");
		queDependeDeOutra.appendSql(" \t\t\t\tINNER JOIN TGWSEP SEPM ON (SEPM.NUSEPARACAO  = VAR.NUSEPMAE) ");
		queDependeDeOutra.appendSql(" \t\t    WHERE ");
		queDependeDeOutra.appendSql(" \t\t\t\tSEPF.NUTAREFA = :NUTAREFADEP AND VAR.SEQITTFILHA = :SEQUENCIADEP ");
		queDependeDeOutra.appendSql(" \t\t\t\tAND TDP.NUTAREFADEP = SEPM.NUTAREFA AND TDP.SEQUENCIADEP = VAR.SEQITTMAE ");
		queDependeDeOutra.appendSql(" )) SITUACAO ");
		queDependeDeOutra.appendSql(" ORDER BY SITUACAO ");
		queDependeDeOutra.setReuseStatements(true);
		return queDependeDeOutra;
	}
	
	/**
	 * The item's TGWITT row is joined to TSIUSU through CODUSUEXEC. No row is returned when the
	 * item or its executor is missing.
	 */
	private NativeSql buildQueUsuarioExecutante(JdbcWrapper jdbc) {
		NativeSql queUsu = new NativeSql(jdbc);
		queUsu.appendSql(" SELECT USU.NOMEUSU AS NOMEUSUTAR  ");
		queUsu.appendSql(" FROM TSIUSU USU  ");
		queUsu.appendSql("     INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = :NUTAREFA AND ITT.SEQUENCIA = :SEQUENCIA)  ");
		queUsu.appendSql(" WHERE USU.CODUSU = ITT.CODUSUEXEC");
		queUsu.setReuseStatements(true);
		return queUsu;
	}
	
	/**
	 * The separation area name is found through the item's CODAREASEP. It works like the user
	 * query, with TGWARS in place of TSIUSU.
	 */
	private NativeSql buildQueNomeAreaSeparacao(JdbcWrapper jdbc) {
		NativeSql queNomeArea = new NativeSql(jdbc);
		queNomeArea.appendSql(" SELECT NOMEAREASEP AS NOMEAREASEP  ");
		queNomeArea.appendSql(" FROM TGWARS ");
		queNomeArea.appendSql("\t\tINNER JOIN TGWITT ITT ON (ITT.NUTAREFA = :NUTAREFA AND ITT.SEQUENCIA = :SEQUENCIA) ");
		queNomeArea.appendSql(" WHERE TGWARS.CODAREASEP = ITT.CODAREASEP");
		queNomeArea.setReuseStatements(true);
		return queNomeArea;
	}

}
