/*
 * Adds company-permission filtering to dock searches and rejects a new dock on an address already
 * in use. beforeFind loads the current user's allowed and disallowed companies. When either set is
 * non-empty, it appends an EXISTS subquery requiring the dock's TGWEND address row, matched on
 * this.CODEND, to belong to a permitted company. beforeInsert searches for docks with the new
 * row's CODEND and throws, naming the occupying dock, when one exists. Both methods close their
 * JDBC session in finally, even on failure.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class DocasCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		UsuarioVO usuarioVO = AuthenticationInfo.getCurrent().getUsuVO();
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			RestricaoPermissaoEmpresa restrPermEmp = new RestricaoPermissaoEmpresa(jdbc, usuarioVO.getCODUSU());
			
			// When both sets are empty the user faces no restriction, so the where clause is left
			// exactly as it was.
			if (!restrPermEmp.getEmpresasPermitidasSet().isEmpty() || !restrPermEmp.getEmpresasNaoPermitidasSet().isEmpty()) {
				StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
				// The AND is added only when a prior condition exists, so an empty where becomes
				// just the EXISTS clause.
				if (sql.length() > 0) {
					sql.append(" AND EXISTS (");
				} else {
					sql.append(" EXISTS (");
				}
				sql.append("  SELECT 1 FROM TGWEND EDN ");
				sql.append("  WHERE EDN.CODEND = this.CODEND ");
				
				// When both sets hold companies, only the allowed set is applied, through IN; NOT
				// IN is used only when there is no allowed list.
				if (!restrPermEmp.getEmpresasPermitidasSet().isEmpty()) {
					sql.append(" AND EDN.CODEMP IN ( ").append(restrPermEmp.getEmpresasPermitidasStr()).append(" ) ");
				} else if (!restrPermEmp.getEmpresasNaoPermitidasSet().isEmpty()) {
					sql.append(" AND EDN.CODEMP NOT IN ( ").append(restrPermEmp.getEmpresasNaoPermitidasStr()).append(" ) ");					
				}
				sql.append(" ) ");
				
				finder.setWhere(sql.toString());
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void beforeInsert(DynamicVO vo) throws Exception {

		JdbcWrapper jdbc = null;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<DynamicVO> docas = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("Doca", " this.CODEND = " + vo.asBigDecimal("CODEND")));

			// Any match blocks the insert, and only the first dock found is named in the message.
			if (docas.size() > 0) {
				DynamicVO docaVO = docas.iterator().next();
				throw new Exception("A doca " + docaVO.asBigDecimal("CODDOCA")
						+ " já está utilizando o endereço " + vo.asBigDecimal("CODEND") + ". Escolha outro endereço!");
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
