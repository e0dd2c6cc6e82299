/*
 * Adds product description, reference and code to each row of a loaded result. The shared product
 * query is built once inside a Jape/JDBC session, rebound with each row's NUTAREFA, and its result
 * set is closed after every row.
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

public class GerenciaWmsReabastecimentoCrudListener extends DatasetCRUDListenerAdapter {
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

			for (Iterator it = result.iterator(); it.hasNext();) {
				DynamicVO vo = (DynamicVO) it.next();
				// This must be set before the setProperty calls below, which attach fields outside
				// the entity's own columns.
				vo.setAceptTransientProperties(true);
				queProduto.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				ResultSet rsetPro = null;
				try {
					rsetPro = queProduto.executeQuery();
					// When the task has no product row, the three product fields are left unset.
					if (rsetPro.next()) {
						vo.setProperty("DESCRPROD", rsetPro.getString("DESCRPROD"));
						vo.setProperty("REFERENCIA", rsetPro.getString("REFERENCIA"));
						vo.setProperty("CODPROD", rsetPro.getString("CODPROD"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsetPro);
				}
			}
		} finally {
			// This runs even if a query fails, closing the JDBC session before the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


}
