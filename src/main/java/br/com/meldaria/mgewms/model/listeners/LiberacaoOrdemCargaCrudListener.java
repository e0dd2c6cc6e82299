/*
 * Overrides afterResult so it only passes a null JdbcWrapper to closeSession. The result
 * collection is never read or changed.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class LiberacaoOrdemCargaCrudListener extends CRUDServiceListenerAdapter {
	
	@Override
	public void afterResult(@SuppressWarnings("rawtypes") Collection results) throws Exception {
		JdbcWrapper jdbc = null;
		JdbcWrapper.closeSession(jdbc);
	}

}
