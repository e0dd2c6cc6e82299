/*
 * Adds task and user details to each transfer row inside a Jape session and a JDBC session, and
 * closes both afterwards. For every row with a NUTAREFA, the task's number, status and priority
 * are copied in as strings; for every row with a CODUSU, the user's name is copied in. A task or
 * user that is not found leaves that row's fields unset.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

import javax.ejb.FinderException;

public class GerenciaWmsTransferenciaCrudListener extends DatasetCRUDListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			for (Object obj : result) {
				DynamicVO vo = (DynamicVO) obj;
				// Must be set before setProperty, because SITTAREFA, PRIORIDADE and NOMEUSU are
				// transient fields.
				vo.setAceptTransientProperties(true);

				if (vo.asBigDecimal("NUTAREFA") != null) {
					// Buscar dados da tarefa
					try {
						DynamicVO tarefaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Tarefa",
								new Object[] { vo.asBigDecimal("NUTAREFA") });

						// NUTAREFA is replaced with its string form, so the column holds text
						// after this listener runs.
						vo.setProperty("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA").toString());
						vo.setProperty("SITTAREFA", tarefaVO.asString("SITUACAO"));
						// A task without a priority shows "0" instead of being left empty.
						vo.setProperty("PRIORIDADE", tarefaVO.asBigDecimalOrZero("PRIORIDADE").toString());
					} catch (FinderException e) {
					}
				}

				if (vo.asBigDecimal("CODUSU") != null) {
					// Buscar usuário
					try {
						DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
								new Object[] { vo.asBigDecimal("CODUSU") });
						vo.setProperty("NOMEUSU", usuarioVO.asString("NOMEUSU"));
					} catch (FinderException e) {
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
