/*
 * Enriches the separation grid on both read and write. beforeFind adds a subquery on
 * TGWSEP.NUSEPARACAO so users only see separations whose notes pass their TGFCAB access rules.
 * afterResult opens a session, builds reusable queries once, then fills transient display fields
 * on each row (conference, areas, task, destination, cancellation, mother separation,
 * dependencies) before closing the session. beforeUpdate copies a more urgent priority from a
 * child separation to its mother separations and to their tasks.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

public class GerenciaWmsSeparacaoCrudListener extends DatasetCRUDListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		// A null or zero user id skips the filter entirely, so the finder runs unchanged.
		if (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) {
			/* Aplica Central de Regras para que o usuário só visualize os dados liberados */
			FinderWrapper f = new FinderWrapper("CabecalhoNota", "");
			// The rules are built on a throwaway finder over the note header with alias CAB, so
			// its where clause and positional values can be grafted into the subquery below.
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", f, codUsuarioLogado, "CAB");
			// An empty rule clause means nothing is restricted, and the finder is left untouched.
			if (StringUtils.getEmptyAsNull(f.getWhere()) != null) {
				/* Gera um sub select para atender a restrição de usuário */
				StringBuffer buf = new StringBuffer();
				// The " AND " is only added when the caller already had a where clause, so an
				// empty where becomes just the EXISTS.
				buf.append(finder.getWhere());
				if (buf.length() > 0)
					buf.append(" AND ");
				buf.append(" EXISTS(");
				buf.append("    SELECT 1 FROM TGFCAB CAB");
				buf.append("    INNER JOIN TGWSXN SXN ON(SXN.NUNOTA = CAB.NUNOTA)");
				buf.append("    WHERE ");
				// This correlates with the outer TGWSEP alias, so the finder being filtered must
				// query TGWSEP.
				buf.append("    SXN.NUSEPARACAO = TGWSEP.NUSEPARACAO");
				buf.append("    AND (").append(f.getWhere()).append(")");
				buf.append(" )");
				finder.setWhere(buf.toString());
				/*
				 * Atualiza a lista de parametros para atender a nova clásula
				 * where
				 */
				Object[] newParams = f.getValues();
				// Values are rebuilt as old then new because the rule clause is appended after the
				// existing where, so its ? placeholders come last; e.g. old [10] and new [5, 7]
				// become [10, 5, 7].
				if (newParams != null && newParams.length > 0) {
					Collection<Object> c = new ArrayList<Object>(); 
					Object[] oldParams = finder.getValues();
					if (oldParams != null && oldParams.length > 0) {
						for (Object p : oldParams)
							c.add(p);
					}
					for (Object p : newParams)
						c.add(p);
					finder.setFinderArguments(c.toArray());
				}
			}
		}
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Each query is built once with statement reuse and rebound for every row, instead of
			// being prepared per row.
			NativeSql queItemTarefa = buildQueItemTarefa(jdbc);
			NativeSql queCancelada = buildQueCancelada(jdbc);
			NativeSql queBuscaSepMae = buildQueBuscaSepMae(jdbc);
			NativeSql queVerificaDependencia = buildQueDependenciasSep(jdbc);

			for (Object obj : result) {
				DynamicVO vo = (DynamicVO) obj;
				// Must be enabled before setProperty, because every field set below is a transient
				// column that the entity does not define.
				vo.setAceptTransientProperties(true);

				// The conference fields are set as strings. A FinderException leaves them unset
				// for that row.
				if (vo.asLong("NUCONFERENCIA") > 0) {
					try {
						DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
								new Object[] { vo.asBigDecimal("NUCONFERENCIA") });

						BigDecimal codUsu = conferenciaVO.asBigDecimal("CODUSU");
						String nomeUsu = null;
						// The user name is read through the Usuario relation only when CODUSU is
						// set.
						if(codUsu != null)	nomeUsu = conferenciaVO.asDymamicVO("Usuario").asString("NOMEUSU");
						

						vo.setProperty("NUCONFERENCIA", conferenciaVO.asBigDecimal("NUCONFERENCIA").toString());
						vo.setProperty("CODUSUCONF", codUsu != null ? codUsu.toString() : null);
						vo.setProperty("NOMEUSUCONF", nomeUsu);
						vo.setProperty("SITCONF", conferenciaVO.asString("SITUACAO"));
						vo.setProperty("DESTFINAL", conferenciaVO.asString("DESTFINAL"));
					} catch (FinderException e) {
					}
				}
				
				// Area names are looked up only when the code is present; if the row is not found,
				// the name stays unset.
				if (vo.asBigDecimal("CODAREACONF") != null) {
					try {
						DynamicVO areaConferenciaVO = (DynamicVO) dwfEntityFacade
								.findEntityByPrimaryKeyAsVO("AreaConferencia", new Object[] { vo.asBigDecimal("CODAREACONF") });
						vo.setProperty("NOMEAREACONF", areaConferenciaVO.asString("NOMEAREACONF"));
					} catch (FinderException e) {
					}
				}

				if (vo.asBigDecimal("CODAREASEP") != null) {
					try {
						DynamicVO areaSeparacaoVO = (DynamicVO) dwfEntityFacade
								.findEntityByPrimaryKeyAsVO("AreaSeparacao", new Object[] { vo.asBigDecimal("CODAREASEP") });
						vo.setProperty("NOMEAREASEP", areaSeparacaoVO.asString("NOMEAREASEP"));
					} catch (FinderException e) {
					}
				}

				if (vo.asLong("NUTAREFA") > 0) {
					try {
						DynamicVO tarefaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Tarefa",
								new Object[] { vo.asBigDecimal("NUTAREFA") });
						vo.setProperty("SITTAREFA", tarefaVO.asString("SITUACAO"));
					} catch (FinderException e) {
					}
				}

				// With a null NUTAREFA the "= NULL" comparison matches nothing, so the destination
				// fields stay unset.
				queItemTarefa.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));

				ResultSet rsetItemTarefa = null;
				try {
					rsetItemTarefa = queItemTarefa.executeQuery();
					// Only the first DISTINCT row is used, so a task with several destination
					// addresses shows just one.
					if (rsetItemTarefa.next()) {
						vo.setProperty("CODEMP", rsetItemTarefa.getBigDecimal("CODEMP").toString());
						vo.setProperty("CODENDDESTINO", rsetItemTarefa.getBigDecimal("CODENDDESTINO").toString());
						vo.setProperty("ENDDESTINO", rsetItemTarefa.getString("ENDDESTINO"));
						vo.setProperty("DESCRDESTINO", rsetItemTarefa.getString("DESCRDESTINO"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsetItemTarefa);
				}

				queCancelada.setNamedParameter("NUSEPARACAO", vo.asBigDecimal("NUSEPARACAO"));

				ResultSet rsetCancelada = null;
				try {
					rsetCancelada = queCancelada.executeQuery();
					// The sums always return one row; with no TGWSXN rows they are NULL and getInt
					// reads 0. E.g. 2 cancelled and 1 normal give "Parcial", 2 and 0 give "Sim", 0
					// cancelled gives "Não".
					if (rsetCancelada.next()) {
						if (rsetCancelada.getInt("CANCELADA") > 0) {
							if (rsetCancelada.getInt("NORMAL") > 0) {
								vo.setProperty("CANCELADA", "Parcial");
							} else {
								vo.setProperty("CANCELADA", "Sim");
							}
						} else {
							vo.setProperty("CANCELADA", "Não");
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsetCancelada);
				}

				queBuscaSepMae.setNamedParameter("NUSEPFILHA", vo.asBigDecimal("NUSEPARACAO"));

				ResultSet rsetBuscaSepMae = queBuscaSepMae.executeQuery();
				// A match means this separation is a child and shows its mother's number and text
				// status.
				if (rsetBuscaSepMae.next()) {
					vo.setProperty("NUSEPMAESVAR", rsetBuscaSepMae.getString("NUSEPMAE"));
					vo.setProperty("SITMAE", rsetBuscaSepMae.getString("SITMAE"));
				} else {
					NativeSql queBuscaSituacaoSepMae = null;
					ResultSet rsBuscaSitSepMae = null;
					try {
						// When no mother is found, the row is looked up as a mother itself. This
						// query binds its parameter at build time, so it is built and released per
						// row.
						queBuscaSituacaoSepMae = buildQueBuscaSituacaoSepMae(jdbc, vo.asBigDecimal("NUSEPARACAO"));
						rsBuscaSitSepMae = queBuscaSituacaoSepMae.executeQuery();
						if (rsBuscaSitSepMae.next()) {
							// The numeric SITMAE follows the same CASE branches as the text in
							// buildQueBuscaSepMae.
							vo.setProperty("DESCRSITUACAO", rsBuscaSitSepMae.getBigDecimal("SITMAE"));
						}
					} finally {
						NativeSql.releaseResources(queBuscaSituacaoSepMae);
						JdbcUtils.closeResultSet(rsBuscaSitSepMae);
					}

					// This branch always shows "Não há" as the mother status, even when
					// DESCRSITUACAO was filled just above.
					vo.setProperty("SITMAE", "Não há");
				}
				JdbcUtils.closeResultSet(rsetBuscaSepMae);

				// No TGWTDP row for the task gives "Não há". Only the first row is read and 'A'
				// sorts first, so any open dependency gives "Pendentes".
				queVerificaDependencia.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));

				ResultSet rsetVerificaDependencia = queVerificaDependencia.executeQuery();
				if (rsetVerificaDependencia.next()) {
					if ("F".equals(rsetVerificaDependencia.getString("SITUACAO"))) {
						vo.setProperty("HASDEPENDENCIA", "Concluídas");
					} else
						vo.setProperty("HASDEPENDENCIA", "Pendentes");
				} else {
					vo.setProperty("HASDEPENDENCIA", "Não há");
				}
				rsetVerificaDependencia.close();
			}
		} finally {
			// The JDBC session is closed before the Jape session it was opened inside.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike the other builders, this one takes the separation number and binds it itself, and it
	 * does not enable statement reuse.
	 */
	private NativeSql buildQueBuscaSituacaoSepMae(JdbcWrapper jdbc, BigDecimal nuSeparacao) {
		NativeSql queBuscaSituacaoSepMae = new NativeSql(jdbc);
		queBuscaSituacaoSepMae.appendSql(" SELECT SVAR.NUSEPMAE, ");
		queBuscaSituacaoSepMae.appendSql("    CASE WHEN SEPM.SITUACAO = 0 ");
		queBuscaSituacaoSepMae.appendSql("       THEN ");
		queBuscaSituacaoSepMae.appendSql("          0 ");
		queBuscaSituacaoSepMae.appendSql("       ELSE ");
		queBuscaSituacaoSepMae.appendSql("          (CASE WHEN (SEPM.SITUACAO = 1 ");
		queBuscaSituacaoSepMae.appendSql("                    AND EXISTS (SELECT 1 ");
		queBuscaSituacaoSepMae.appendSql("                                  FROM TGWITT ITT ");
		queBuscaSituacaoSepMae.appendSql("                                 WHERE ITT.SITUACAO IN ('E', 'F') ");
		queBuscaSituacaoSepMae.appendSql("                                   AND ITT.NUTAREFA = SEPM.NUTAREFA)) ");
		queBuscaSituacaoSepMae.appendSql("              THEN ");
		queBuscaSituacaoSepMae.appendSql("                 2 ");
		queBuscaSituacaoSepMae.appendSql("              ELSE ");
		queBuscaSituacaoSepMae.appendSql("                 (CASE WHEN SEPM.SITUACAO = 2 THEN 101 ");
		queBuscaSituacaoSepMae.appendSql("                             ELSE 1 ");
		queBuscaSituacaoSepMae.appendSql("  \t\t             END) ");
		queBuscaSituacaoSepMae.appendSql("           END) ");
		queBuscaSituacaoSepMae.appendSql("    END ");
		queBuscaSituacaoSepMae.appendSql("       AS SITMAE ");
		queBuscaSituacaoSepMae.appendSql("   FROM TGWSVAR SVAR INNER JOIN TGWSEP SEPM ON (SEPM.NUSEPARACAO = SVAR.NUSEPMAE) ");
		queBuscaSituacaoSepMae.appendSql("  WHERE SVAR.NUSEPMAE = :NUSEPMAE  ");

		queBuscaSituacaoSepMae.setNamedParameter("NUSEPMAE", nuSeparacao);

		return queBuscaSituacaoSepMae;
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		// Only separations tied to a task take part; a null NUTAREFA counts as zero and skips the
		// whole method.
		if (vo.asBigDecimalOrZero("NUTAREFA").longValue() != 0) {
			// VAR Filhas
			JapeSession.SessionHandle hnd = null;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			try {
				hnd = JapeSession.open();

				StringBuffer whereSeparacaoMae = new StringBuffer();
				// Matches mother separations that have a task and whose TGWSVAR link names this
				// row as the child, bound positionally to NUSEPARACAO.
				whereSeparacaoMae.append(
						"this.NUTAREFA IS NOT NULL AND EXISTS (SELECT 1 FROM TGWSVAR SVAR WHERE SVAR.NUSEPFILHA = ? AND this.NUSEPARACAO = SVAR.NUSEPMAE)");

				Collection<PersistentLocalEntity> separacoesMaeEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
						"Separacao", whereSeparacaoMae.toString(), vo.asBigDecimal("NUSEPARACAO")));

				for (PersistentLocalEntity sepMaeEntity : separacoesMaeEntity) {
					DynamicVO sepMaeVO = (DynamicVO) sepMaeEntity.getValueObject();

					// A lower number is treated as more urgent, and a null counts as 0. E.g. a
					// child with priority 1 and a mother with 3 set the mother and its task to 1,
					// while 5 against 3 changes nothing.
					if (vo.asBigDecimalOrZero("PRIORIDADE").intValue() < sepMaeVO.asBigDecimalOrZero("PRIORIDADE").intValue()) {
						sepMaeVO.setProperty("PRIORIDADE", vo.asBigDecimal("PRIORIDADE"));
						sepMaeEntity.setValueObject((EntityVO) sepMaeVO);

						// The mother's task gets the same priority, so the task and the separation
						// stay in step.
						PersistentLocalEntity tarefaEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa",
								sepMaeVO.asBigDecimal("NUTAREFA"));
						DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
						tarefaVO.setProperty("PRIORIDADE", vo.asBigDecimal("PRIORIDADE"));
						tarefaEntity.setValueObject((EntityVO) tarefaVO);
					}
				}
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	private NativeSql buildQueItemTarefa(JdbcWrapper jdbc) {
		NativeSql queItemTarefa = new NativeSql(jdbc);
		queItemTarefa.appendSql(" SELECT DISTINCT ITT.CODEMP, ITT.CODENDDESTINO, ");
		queItemTarefa.appendSql(" ED.ENDERECO AS ENDDESTINO, ED.DESCREND AS DESCRDESTINO ");
		queItemTarefa.appendSql(" FROM TGWITT ITT ");
		queItemTarefa.appendSql(" \t\tINNER JOIN TGWEND ED ON  (ITT.CODENDDESTINO = ED.CODEND ");
		// Only destination addresses with ENDMOVVERTICAL = 'N' are joined, so items going to other
		// addresses give no row.
		queItemTarefa.appendSql(" \t\tAND ED.ENDMOVVERTICAL = 'N') ");
		queItemTarefa.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA ");
		queItemTarefa.setReuseStatements(true);
		return queItemTarefa;
	}

	private NativeSql buildQueCancelada(JdbcWrapper jdbc) {
		NativeSql queCancelada = new NativeSql(jdbc);
		queCancelada.appendSql(" SELECT ");
		// Counts the separation's notes by STATUSNOTA; notes with any other status count in
		// neither sum.
		queCancelada.appendSql(" \tSUM(CASE WHEN STATUSNOTA = 'C' THEN 1 ELSE 0 END) AS CANCELADA,");
		queCancelada.appendSql(" \tSUM(CASE WHEN STATUSNOTA = 'N' THEN 1 ELSE 0 END) AS NORMAL ");
		queCancelada.appendSql(" FROM TGWSXN WHERE NUSEPARACAO = :NUSEPARACAO ");
		queCancelada.setReuseStatements(true);
		return queCancelada;
	}

	private NativeSql buildQueBuscaSepMae(JdbcWrapper jdbc) {
		NativeSql queBuscaSepMae = new NativeSql(jdbc);
		queBuscaSepMae.appendSql(" SELECT SVAR.NUSEPMAE, ");
		queBuscaSepMae.appendSql(" CASE  ");
		queBuscaSepMae.appendSql(" WHEN SITUACAO = 0 ");
		queBuscaSepMae.appendSql(" THEN 'Aguardando Separação' ");
		// A mother in SITUACAO 1 reads as in progress only once one of its task items is in 'E' or
		// 'F'; otherwise it falls through to the SITUACAO 2 test.
		queBuscaSepMae.appendSql(" ELSE (CASE WHEN (SITUACAO = 1 AND EXISTS(SELECT 1 FROM TGWITT ITT WHERE ITT.SITUACAO IN ('E','F') AND ITT.NUTAREFA = SEPM.NUTAREFA)) ");
		queBuscaSepMae.appendSql(" THEN 'Em processo de separação' ");
		queBuscaSepMae.appendSql(" ELSE (CASE WHEN SITUACAO = 2 THEN 'Separacao Finalizada'  else 'Enviado para separação' END) END) ");	
		queBuscaSepMae.appendSql(" END AS SITMAE ");
		queBuscaSepMae.appendSql(" \tFROM TGWSVAR SVAR ");
		queBuscaSepMae.appendSql(" \tINNER JOIN TGWSEP SEPM ON (SEPM.NUSEPARACAO = SVAR.NUSEPMAE) ");
		queBuscaSepMae.appendSql(" \tWHERE SVAR.NUSEPFILHA = :NUSEPFILHA ");
		queBuscaSepMae.setReuseStatements(true);
		return queBuscaSepMae;
	}

	private NativeSql buildQueDependenciasSep(JdbcWrapper jdbc) {
		NativeSql queDependeDeOutra = new NativeSql(jdbc);

		// Each dependency row of the task gives 'A' while its linked item in TGWITT, matched by
		// task and sequence, is not in 'F' or 'C', and gives 'F' otherwise.
		queDependeDeOutra.appendSql("SELECT DISTINCT(CASE WHEN EXISTS (SELECT 1 FROM TGWITT ITT WHERE ITT.NUTAREFA = TDP.NUTAREFA AND ITT.SEQUENCIA = TDP.SEQUENCIA AND SITUACAO NOT IN ('F','C') ) THEN 'A' ELSE 'F'  END) AS SITUACAO ");
		queDependeDeOutra.appendSql("FROM TGWTDP TDP ");
		queDependeDeOutra.appendSql("WHERE (TDP.NUTAREFADEP = :NUTAREFA) ");
		queDependeDeOutra.appendSql("ORDER BY SITUACAO ");
		queDependeDeOutra.setReuseStatements(true);

		return queDependeDeOutra;
	}
}
