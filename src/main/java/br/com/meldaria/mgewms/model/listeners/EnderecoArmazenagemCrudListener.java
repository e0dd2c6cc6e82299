/*
 * Narrows a finder over storage addresses using filter values read from JapeSession properties
 * named "GeracaoTarefasContagem.filtro.*", then fills each returned address with computed columns.
 * beforeFind rewrites the finder's criteria and argument list together, so every "?" it appends
 * must line up with one value in params, in the same order. interceptMetadata marks the
 * POSSUIESTOQUE field visible in the entity's metadata. afterResult fills that field, plus the
 * counting user and the pending-count flag, by running per-address queries over one shared JDBC
 * session.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class EnderecoArmazenagemCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {

		// getEmptyAsNull makes an empty property count as an absent filter. Numeric filters are
		// later parsed with new BigDecimal, so non-numeric text throws NumberFormatException
		// before any query runs.
		String propCodEmpInv = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codEmpInv"));
		String propCodEndIni = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codEndIni"));
		String propCodEndFin = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codEndFin"));
		String propDiasOcorrencia = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.diasOcorr"));
		String propCodEmp = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codEmp"));
		String propCodProd = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codProd"));
		String propCodGrupoProd = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codGrupoProd"));
		String propCodParcForn = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.codParcForn"));
		String propMarca = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.marca"));
		String propDtUltCont = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.dtUltCont"));
		String propContPend = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.contPend"));
		String propTipoEnd = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.tipoEnd"));
		String propLado = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("GeracaoTarefasContagem.filtro.lado"));
		
		StringBuffer criteriaBuff = new StringBuffer();
		Collection<Object> params = new ArrayList<Object>();
		
		// These base conditions always apply. Special company addresses listed in TGFEMP,
		// addresses present in TGWDCA and address code 0 are excluded.
		criteriaBuff.append("this.ANALITICO = 'S'");
		criteriaBuff.append(" AND this.EXCLCONF = 'N' ");
		criteriaBuff.append(" AND this.ATIVO = 'S' ");
		criteriaBuff.append(" AND this.ENDMOVVERTICAL = 'N' ");
		criteriaBuff.append(" AND NOT EXISTS (SELECT 1 FROM TGFEMP WHERE this.CODEND IN(CODENDSOBRA, CODENDARMINDEF, CODENDDIVERG, CODENDPERDA, ENDECKTINDEF, ENDEMOVINDEF)) ");
		criteriaBuff.append(" AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.CODEND = this.CODEND) ");
		criteriaBuff.append(" AND this.CODEND <> 0 ");

		// The caller's condition is wrapped in parentheses so an OR inside it cannot escape the
		// AND chain. Its values are added first because its placeholders come before every one
		// appended below.
		if(finder.getWhere()!=null && !finder.getWhere().isEmpty()) {
			criteriaBuff.append(" AND (").append(finder.getWhere()).append(")");
			if(finder.getValues()!=null) {
				for(int i=0; i<finder.getValues().length; i++) {
					params.add(finder.getValues()[i]);
				}			
			}		
		}
		
		if(propCodEmpInv!=null) {
			criteriaBuff.append(" AND this.CODEMP = ? ");
			params.add(new BigDecimal(propCodEmpInv));
		}
		
		// propCodEmp is also applied to the product subquery further down, but only when some
		// product filter is present.
		if(propCodEmp!=null) {
			criteriaBuff.append(" AND this.CODEMP = ? ");
			params.add(new BigDecimal(propCodEmp));
		}
		
		// The bounds compare the ENDERECO text of the given address codes, not CODEND itself. For
		// example, with a start of 10, an address passes when its ENDERECO sorts at or after
		// address 10's ENDERECO. If no such address exists, the subquery yields NULL and the SQL
		// comparison excludes every row.
		if(propCodEndIni!=null) {
			criteriaBuff.append(" AND this.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = ?)");
			params.add(new BigDecimal(propCodEndIni));
		}
		
		if(propCodEndFin!=null) {
			criteriaBuff.append(" AND this.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = ?)");
			params.add(new BigDecimal(propCodEndFin));
		}
		
		// K keeps picking addresses, P keeps addresses that are neither picking nor flow rack, and
		// F keeps flow-rack addresses. Any other value adds no condition.
		if(propTipoEnd!=null) {
			if("K".equals(propTipoEnd)) {
				criteriaBuff.append(" AND this.PICKING = ?");
				params.add("S");
			} else if("P".equals(propTipoEnd)) {
				criteriaBuff.append(" AND this.PICKING = ? AND this.FLOWRACK = ?");
				params.add("N");
				params.add("N");
			} else if("F".equals(propTipoEnd)) {
				criteriaBuff.append(" AND this.FLOWRACK = ?");
				params.add("S");
			}			
		}
		
		// Any value other than "N" produces EXISTS. The check looks for a task with CODTAREFA 6
		// that has an item still not in situation C or F taking this address as its origin. No
		// parameters are added, because the values are inline.
		if(propContPend!=null) {
			criteriaBuff.append(" AND");
			if("N".equals(propContPend)) {
				criteriaBuff.append(" NOT");
			}
			criteriaBuff.append(" EXISTS (");
			criteriaBuff.append("SELECT 1 FROM TGWITT ITT");
			criteriaBuff.append(" INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			criteriaBuff.append(" WHERE");
			criteriaBuff.append(" ITT.CODENDORIGEM = this.CODEND");
			criteriaBuff.append(" AND ITT.SITUACAO NOT IN ('C','F')");
			criteriaBuff.append(" AND TAR.CODTAREFA = 6");
			criteriaBuff.append(")");
		}
		
		if(propLado!=null) {
			criteriaBuff.append(" AND this.PAR = ?");
			params.add(propLado);
		}
		
		// Keeps addresses with a TGWMOC movement dated after onlyDate(dbDate() - N). For example,
		// a value of 7 compares against the database date minus 7.
		if(propDiasOcorrencia!=null) {
			criteriaBuff.append(" AND EXISTS (SELECT 1 FROM TGWMOC WHERE CODEND = this.CODEND AND DHMOV > onlyDate(dbDate() - ?))");
			params.add(new BigDecimal(propDiasOcorrencia));
		}
		
		// Product-level filters go into a separate buffer so they can be applied inside one EXISTS
		// subquery. Each filter prepends AND only when the buffer already holds a condition. Their
		// params are added here, in the same order as the buffer, because the buffer is appended
		// after all earlier placeholders.
		StringBuffer filtroProdutoBuff = new StringBuffer();
		if(propCodProd!=null) {
			if(filtroProdutoBuff.length()>0) {
				filtroProdutoBuff.append(" AND ");
			}
			filtroProdutoBuff.append(" EEX.CODPROD = ?");
			params.add(propCodProd);
		}
		
		if(propCodGrupoProd!=null) {
			if(filtroProdutoBuff.length()>0) {
				filtroProdutoBuff.append(" AND ");
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codGrupoProd = new BigDecimal(propCodGrupoProd);
			DynamicVO grupoProdutoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", codGrupoProd);
			
			// An analytic group matches exactly. A non-analytic group matches every CODGRUPOPROD
			// strictly between its own code and the value getProximoNivel derives from the
			// GrupoProduto mask, and both ends are excluded.
			if(grupoProdutoVO.asBoolean("ANALITICO")) {
				filtroProdutoBuff.append(" EEX.CODGRUPOPROD = ?");
				params.add(codGrupoProd);				
			} else {
				int[] mask = BuilderHierarqUtil.buildMascaraEntidade("GrupoProduto");
				BigDecimal proxCodGrupo = MGEUtils.getProximoNivel(mask, codGrupoProd);
				
				filtroProdutoBuff.append(" EEX.CODGRUPOPROD > ? AND EEX.CODGRUPOPROD < ?");
				params.add(codGrupoProd);
				params.add(proxCodGrupo);
			}			
		}
		
		if(propCodParcForn!=null) {
			if(filtroProdutoBuff.length()>0) {
				filtroProdutoBuff.append(" AND ");
			}
			filtroProdutoBuff.append(" EEX.CODPARC = ?");
			params.add(new BigDecimal(propCodParcForn));
		}
		
		if(propMarca!=null) {
			if(filtroProdutoBuff.length()>0) {
				filtroProdutoBuff.append(" AND ");
			}
			filtroProdutoBuff.append(" EEX.MARCA = ?");
			params.add(propMarca);
		}
		
		// The subquery unions stock rows from TGWEST with rows from TGWEXP. Each row carries the
		// product's group, brand and supplier, where the supplier is PRO.CODPARCFORN or, when that
		// is null, the TGFPAP partner. For TGWEXP rows, CODEMP is taken from the company whose WMS
		// address ENDERECO is a prefix of the row's address. It is MAX when several match and 0
		// when none match.
		if(filtroProdutoBuff.length()>0) {
			if(propCodEmp!=null) {
				if(filtroProdutoBuff.length()>0) {
					filtroProdutoBuff.append(" AND ");
				}
				filtroProdutoBuff.append(" EEX.CODEMP = ?");
				params.add(new BigDecimal(propCodEmp));
			}
			
			StringBuffer eexBuff = new StringBuffer();
			eexBuff.append("SELECT");
			eexBuff.append(" EST.CODEMP,");
			eexBuff.append(" EST.CODEND,");
			eexBuff.append(" PRO.CODPROD,");
			eexBuff.append(" PRO.CODGRUPOPROD,");
			eexBuff.append(" PRO.MARCA,");
			eexBuff.append(" nullValue(PRO.CODPARCFORN,PAP.CODPARC) AS CODPARC ");
			eexBuff.append(" FROM TGWEST EST");
			eexBuff.append(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = EST.CODPROD)");
			eexBuff.append(" LEFT JOIN TGFPAP PAP ON (PAP.CODPROD = PRO.CODPROD)");
			eexBuff.append(" UNION");
			eexBuff.append(" SELECT");
			eexBuff.append(" (SELECT ");
			eexBuff.append("  \tnullValue(MAX(E.CODEMP),0) ");
			eexBuff.append(" \t\tFROM TGFEMP E ");
			eexBuff.append(" \t\tINNER JOIN TGWEND EMPEND ON (EMPEND.CODEND = E.CODENDWMS)");
			eexBuff.append("\t\tWHERE E.CODENDWMS IS NOT NULL AND ENDEXP.ENDERECO LIKE CONCATSTR(TRIM(EMPEND.ENDERECO), '%')) AS CODEMP,");
			eexBuff.append(" EXP.CODEND,");
			eexBuff.append(" PRO.CODPROD,");
			eexBuff.append(" PRO.CODGRUPOPROD,");
			eexBuff.append(" PRO.MARCA,");
			eexBuff.append(" nullValue(PRO.CODPARCFORN,PAP.CODPARC) AS CODPARC ");
			eexBuff.append(" FROM TGWEXP EXP");
			eexBuff.append(" INNER JOIN TGWEND ENDEXP ON(ENDEXP.CODEND = EXP.CODEND)");
			eexBuff.append(" INNER JOIN TGFPRO PRO ON(PRO.CODPROD = EXP.CODPROD)");
			eexBuff.append(" LEFT JOIN TGFPAP PAP ON (PAP.CODPROD = PRO.CODPROD)");
			
			criteriaBuff.append(" AND (EXISTS (SELECT 1 FROM (").append(eexBuff).append(") EEX");
			criteriaBuff.append(" WHERE ").append(filtroProdutoBuff);
			criteriaBuff.append(" AND EEX.CODEND = this.CODEND ))");
		}
		
		// Keeps addresses with no TGWIVR rows at all, or whose latest DHCONTAGEM is earlier than
		// the given date. buildTimestamp converts the property text into the bound value.
		if(propDtUltCont!=null) {
			criteriaBuff.append(" AND ((NOT EXISTS (SELECT 1 FROM TGWIVR WHERE CODEND = this.CODEND)) OR (");
			criteriaBuff.append("EXISTS (SELECT 1 FROM TGWIVR IVR WHERE (SELECT MAX(DHCONTAGEM) FROM TGWIVR WHERE CODEND = this.CODEND) < ?");
			criteriaBuff.append(" AND IVR.CODEND = this.CODEND )))");
			params.add(TimeUtils.buildTimestamp(propDtUltCont));
		}
		
		// The finder's original condition and values are replaced entirely. They survive only as
		// the parenthesised part added above.
		finder.setWhere(criteriaBuff.toString());
		finder.setFinderArguments(params.toArray());
		
	}

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		
		// Looks up the data-dictionary field POSSUIESTOQUE of TGWEND. If the field, its attribute
		// map or its "visivel" attribute is missing, the metadata is returned unchanged.
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nome = ? AND this.nomeTabela = ?", new Object[]{"POSSUIESTOQUE", "TGWEND"}));
		if(!campos.isEmpty()) {
			CampoVO campoVO = (CampoVO)campos.iterator().next();

			Map attributesByField = ((DataSetEntity)dataSetMetadata.getEntities().get("EnderecoArmazenagem")).getAttributesByField();
			Map referenciaAttributes = (Map)attributesByField.get(campoVO.getNumero());
			
			if(referenciaAttributes!=null) {
				AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
				if (ac != null) {
					ac.setValor("S");
				}
			}
		}

		return dataSetMetadata;
	}
	
	/**
	 * Each result row is a DynamicVO with CODEND. The same three prepared queries run once per row
	 * with only CODEND rebound, which is why statement reuse is enabled on each. The JDBC session
	 * is closed in finally even when a query fails.
	 */
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sqlEstoque = new NativeSql(jdbc);
			sqlEstoque.appendSql("SELECT 1 FROM TGWEST WHERE CODEND = :CODEND");
			sqlEstoque.setReuseStatements(true);
			
			NativeSql sqlUsuarioContagem = new NativeSql(jdbc);
			sqlUsuarioContagem.loadSql(LoaderSql.class, "queUsuarioContagem.sql"); 
			sqlUsuarioContagem.setReuseStatements(true);
			
			NativeSql sqlContagemPendente = new NativeSql(jdbc);
			sqlContagemPendente.loadSql(LoaderSql.class, "queContagemPendente.sql"); 
			sqlContagemPendente.setReuseStatements(true);
			
			for (Iterator<?> iterator = result.iterator(); iterator.hasNext();) {
				DynamicVO endVO = (DynamicVO) iterator.next();
				
				//Possui estoque
				sqlEstoque.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));
				ResultSet rsetEstoque = sqlEstoque.executeQuery();
				// "Sim" when at least one TGWEST row exists for the address, otherwise "Não".
				endVO.setProperty("POSSUIESTOQUE", rsetEstoque.next() ? "Sim" : "Não");
				rsetEstoque.close();
				
				//Usuário da contagem
				sqlUsuarioContagem.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));
				ResultSet rsetUsuarioContagem = sqlUsuarioContagem.executeQuery();
				// Only the first row of queUsuarioContagem.sql is used. With no row,
				// CODUSUTARCONTAGEM and Usuario stay unset rather than being cleared.
				if(rsetUsuarioContagem.next()) {
					BigDecimal codUsuExec = rsetUsuarioContagem.getBigDecimal("CODUSUEXEC");
					DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {codUsuExec});
					endVO.setProperty("CODUSUTARCONTAGEM", codUsuExec);
					endVO.setProperty("Usuario", usuVO);
				}
				rsetUsuarioContagem.close();

				//Contagem Pendente
				sqlContagemPendente.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));
				ResultSet rsetContagemPendente = sqlContagemPendente.executeQuery();
				// The flag is "Sim" whenever queContagemPendente.sql returns any row for the
				// address.
				endVO.setProperty("POSSUICONTPEND", rsetContagemPendente.next() ? "Sim" : "Não");
				rsetContagemPendente.close();				
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
