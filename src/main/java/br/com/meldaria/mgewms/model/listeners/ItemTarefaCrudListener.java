/*
 * Adds the receipt number to task item records and makes that column visible. beforeLoadRecord
 * runs the query loaded from the resource queRecebimentoTarefa.sql with the record's NUTAREFA and
 * copies NURECEBIMENTO from the first row into the record. interceptMetadata looks up the
 * dictionary field NURECEBIMENTO of table TGWITT and sets its "visivel" attribute to "S" in the
 * ItemTarefa entity metadata. It then returns the same DataSet it was given.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ItemTarefaCrudListener extends CRUDServiceListenerAdapter {
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queRecebimento = new NativeSql(jdbc);
			queRecebimento.loadSql(LoaderSql.class, "queRecebimentoTarefa.sql");
			
			queRecebimento.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
			
			ResultSet rset = null;

			// The inner finally closes the result set even when the query or the read fails. The
			// outer finally then closes the session.
			try {
				rset = queRecebimento.executeQuery();
				// If the task has no matching row, NURECEBIMENTO is not set on the record.
				if (rset.next()) {
					vo.setProperty("NURECEBIMENTO", rset.getBigDecimal("NURECEBIMENTO"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {

		Object params[] = { "TGWITT", "NURECEBIMENTO" };
		Collection<?> campos = EntityFacadeFactory.getCoreFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

		for (Iterator<?> ite = campos.iterator(); ite.hasNext();) {
			CampoVO campoVO = (CampoVO) ite.next();
			Map<?, ?> attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("ItemTarefa")).getAttributesByField();
			// Attributes are keyed by the field's number. A field with no entry, or an entry
			// without a "visivel" attribute, is left as it is.
			Map<?, ?> referenciaAttributes = (Map<?, ?>) attributesByField.get(campoVO.getNumero());
			if (referenciaAttributes != null) {
				AtributoCampo ac = ((AtributoCampo) referenciaAttributes.get("visivel"));
				if (ac != null) {
					ac.setValor("S");
				}
			}
		}

		return dataSetMetadata;
	}
}
