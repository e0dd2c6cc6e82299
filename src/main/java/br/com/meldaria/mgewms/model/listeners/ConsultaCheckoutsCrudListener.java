/*
 * Narrows every checkout query with the rule that CentralCertificacaoUtils builds for the current
 * user. beforeFind appends a marker token to the finder's where clause and asks for a filter per
 * listed entity, which here is only the company reached through this.CODEMP. It then replaces the
 * token with the AND-joined filters, or with nothing. Parameters the filters need are appended
 * after the finder's existing ones, matching the position of the filter text at the end of the
 * clause.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ConsultaCheckoutsCrudListener extends CRUDServiceListenerAdapter {
	/**
	 * This marker must not reach the executed query, which is why the replacement falls back to an
	 * empty string when no filter applies.
	 */
	private static String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";
	
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		// A null where or null value array starts empty instead of failing.
		StringBuffer where = finder.getWhere() != null ? new StringBuffer(finder.getWhere()) : new StringBuffer();
		Collection<Object> params = finder.getValues() != null ? new ArrayList<Object>(Arrays.asList(finder.getValues())) : new ArrayList<Object>();
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		
		where.append(CHAVE_WHERE_CERTIFICACAO);
		
		Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
		// The alias this with column CODEMP ties the company rule to the queried entity's own
		// company column.
		entidades.add(new CentralCertificacaoInfo("EMPRESA", "this", "CODEMP"));
		adicionaCriterioCentralCertificacao(codUsu, entidades, params, where);
		
		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());
	}
	
	private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, Collection<CentralCertificacaoInfo> entidades, Collection params, StringBuffer query) throws Exception {
		StringBuffer whereCentral = new StringBuffer();
		
		for (CentralCertificacaoInfo infoEntidade : entidades) {
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, infoEntidade.getNomeInstanciaEstrangeira(), infoEntidade.getAlias(), infoEntidade.getCampoFK());
			
			// An entity with no rule for this user adds neither text nor parameters.
			if (filtroCentral.getWhere() != null) {
				whereCentral.append(" AND (").append(filtroCentral.getWhere()).append(")");
				params.addAll(filtroCentral.getParametros());
			}
		}
		
		// The substitution edits the buffer passed in by beforeFind, which then writes that buffer
		// back to the finder.
		StringUtils.replaceString(CHAVE_WHERE_CERTIFICACAO, whereCentral.length() > 0 ? whereCentral.toString() : "", query, false);
	}
	
	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;
		
		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			this.nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias = alias;
			this.campoFK = campoFK;
		}

		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}

		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getCampoFK() {
			return campoFK;
		}

		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}
	}

}
