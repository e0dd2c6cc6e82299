/*
 * Filters and fills receipt listings. beforeFind adds an EXISTS clause so only receipts linked
 * through TGWRXN to notes of companies allowed (or not excluded) for the current user ID by
 * RestricaoPermissaoEmpresa are returned. afterResult sets the partner code and name on each
 * receipt. For ViewRecebimento.ValueObject rows it also replaces SITUACAO through
 * alteraSituacaoRecebimento, which can query dock stock through existeEstoqueDoca. Each phase uses
 * one JdbcWrapper per call and closes it in finally.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.helpper.SituacaoRecebimentoEnum;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class RecebimentoCrudListener extends CRUDServiceListenerAdapter {
	/**
	 * These two constants are STATUSCONF values compared in alteraSituacaoRecebimento, not
	 * SITUACAO values.
	 */
	private static final int PROBLEMA_CONFIRMACAO_NOTA = 2;
	private static final int AGUARDANDO_RECONTAGEM = 3;

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
    	try {
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();	
        	RestricaoPermissaoEmpresa restrPerm = new RestricaoPermissaoEmpresa(jdbc, codUsu);
        	
        	// When both sets are empty, the finder's where clause is left untouched.
        	if (!restrPerm.getEmpresasPermitidasSet().isEmpty() || ! restrPerm.getEmpresasNaoPermitidasSet().isEmpty()){
        		 // A null where clause becomes empty text, and the EXISTS clause is appended after
        		 // it.
        		 StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
        		 
        		 sql.append(" AND EXISTS (");
        		 sql.append("  SELECT 1 FROM TGWRXN RXN, TGFCAB CAB ");
        		 sql.append("  WHERE RXN.NURECEBIMENTO = this.NURECEBIMENTO AND ");
     			 sql.append("  RXN.NUNOTA = CAB.NUNOTA ");
        		 
        		 // The allowed set takes precedence, so when both sets are filled only the IN form
        		 // is built. A note matches when either CODEMP or CODEMPNEGOC is inside the list,
        		 // or, in the NOT IN branch, outside it.
        		 if(!restrPerm.getEmpresasPermitidasSet().isEmpty()){
        			 sql.append(" AND (CAB.CODEMP IN ( ").append(restrPerm.getEmpresasPermitidasStr()).append(" ) "); 
        			 sql.append("  OR CAB.CODEMPNEGOC IN ( ").append(restrPerm.getEmpresasPermitidasStr()).append(" ) )");
        		 } else if(!restrPerm.getEmpresasNaoPermitidasSet().isEmpty()){
        			 sql.append(" AND (CAB.CODEMP NOT IN ( ").append(restrPerm.getEmpresasNaoPermitidasStr()).append(" ) ");
        			 sql.append("  OR CAB.CODEMPNEGOC NOT IN ( ").append(restrPerm.getEmpresasNaoPermitidasStr()).append(" ) )");
        		 }
        		 
        		 sql.append(" ) ");
                 finder.setWhere(sql.toString());
        	}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterResult(@SuppressWarnings("rawtypes") Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlBuscaParc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			DynamicVO recVO;
			for (Iterator<DynamicVO> ite = result.iterator(); ite.hasNext(); ) {
				recVO = ite.next();
				
				// Built once per call and reused for each receipt in the result.
				if(sqlBuscaParc == null) {
					sqlBuscaParc = new NativeSql(jdbc);
					sqlBuscaParc.setReuseStatements(true);
					sqlBuscaParc.appendSql("SELECT C.CODPARC, P.NOMEPARC FROM TGFCAB C, TGWRXN R, TGFPAR P");
					sqlBuscaParc.appendSql(" WHERE C.NUNOTA = R.NUNOTA AND");
					sqlBuscaParc.appendSql(" P.CODPARC = C.CODPARC AND ");
					sqlBuscaParc.appendSql(" R.NURECEBIMENTO = :NUREC ");
				}
				
				sqlBuscaParc.setNamedParameter("NUREC", recVO.asBigDecimal("NURECEBIMENTO"));
				ResultSet rs = sqlBuscaParc.executeQuery();
				// Only the first partner row is used. With no row, neither the partner fields nor
				// SITUACAO are touched for that receipt.
				if(rs.next()){
					recVO.setProperty("CODPARC", rs.getBigDecimal("CODPARC"));
					recVO.setProperty("NOMEPARC", rs.getString("NOMEPARC"));
					if ("ViewRecebimento.ValueObject".equals(recVO.getValueObjectID())) {
						this.alteraSituacaoRecebimento(recVO, jdbc);
					}
				}
				rs.close();
			} 
		} finally {
			NativeSql.releaseResources(sqlBuscaParc);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void alteraSituacaoRecebimento(DynamicVO recebimentoVO, final JdbcWrapper jdbc) throws Exception {
		// Read once on entry, so all three checks below compare the original situation and never a
		// value set by an earlier block.
		final int situacaoRecebimento = recebimentoVO.asInt("SITUACAO");
		int statusConferencia = recebimentoVO.asInt("STATUSCONF");

		if (situacaoRecebimento == SituacaoRecebimentoEnum.CONFERENCIA_DIVERGENCIA.getValue()) {
			// Example: a SITUACAO of CONFERENCIA_DIVERGENCIA with STATUSCONF 3 becomes
			// AGUARDANDO_RECONTAGEM. Any STATUSCONF other than 2 or 3 keeps the original SITUACAO.
			if (statusConferencia == PROBLEMA_CONFIRMACAO_NOTA) {
				recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.PROBLEMAS_CONFIRMACAO_NOTA.getValue()));
			} else if (statusConferencia == AGUARDANDO_RECONTAGEM) {
				recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.AGUARDANDO_RECONTAGEM.getValue()));
			}
		}
		
		if (situacaoRecebimento == SituacaoRecebimentoEnum.AGUARDANDO_ARMAZENAGEM.getValue()) {
			if (recebimentoVO.asBoolean("USACONFPARCIAL") && !recebimentoVO.asBoolean("CONFFINAL")) {
				recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.PARCIALMENTE_CONFERIDO.getValue()));
			}
		}
		
		if (situacaoRecebimento == SituacaoRecebimentoEnum.ARMAZENADO.getValue()) {
			// && binds tighter than ||, so the dock query runs only when the
			// USACONFPARCIAL-without-CONFFINAL test fails. Either condition being true turns
			// ARMAZENADO into ARMAZENADO_PARCIAL.
			if (recebimentoVO.asBoolean("USACONFPARCIAL") && !recebimentoVO.asBoolean("CONFFINAL") || 
					existeEstoqueDoca(recebimentoVO.asBigDecimal("CODENDDOCA"), jdbc)) {
				recebimentoVO.setProperty("SITUACAO", BigDecimal.valueOf(SituacaoRecebimentoEnum.ARMAZENADO_PARCIAL.getValue()));
			}
		}
	}

	private boolean existeEstoqueDoca(final BigDecimal codEndDoca, JdbcWrapper jdbc) throws Exception {
		// With no dock address there is nothing to look up, so the method answers false without a
		// query.
		if (codEndDoca == null) {
			return false;
		}
		
		NativeSql queBuscaEstoqueDoca = null;
		ResultSet rs = null;
		try {
			queBuscaEstoqueDoca = new NativeSql(jdbc);
			queBuscaEstoqueDoca.appendSql(" SELECT 1 ");
			queBuscaEstoqueDoca.appendSql("   FROM TGWEST ");
			// A row counts when ENTRPENDVOLPAD plus ESTOQUEVOLPAD at that address is above zero.
			// The method returns true as soon as one such row exists.
			queBuscaEstoqueDoca.appendSql("  WHERE CODEND = :CODEND AND (ENTRPENDVOLPAD + ESTOQUEVOLPAD) > 0 ");
			queBuscaEstoqueDoca.setNamedParameter("CODEND", codEndDoca);

			rs = queBuscaEstoqueDoca.executeQuery();
			
			return rs.next();
		} finally {
			// The result set and the statement are released whether or not the query succeeds.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queBuscaEstoqueDoca);
		}
	}
}
