/*
 * Builds a native SQL query that takes one task number through the :NUTAREFA parameter and returns
 * the product code, reference and description for that task's item.
 */
package br.com.meldaria.mgewms.model.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class GerenciaWmsUtil {

	public static NativeSql buildQueProduto(JdbcWrapper jdbc) {
		NativeSql quePro = new NativeSql(jdbc);

		quePro.appendSql(" SELECT ITT.CODPROD , ");
		quePro.appendSql(" \t\tPRO.REFERENCIA , PRO.DESCRPROD ");
		quePro.appendSql(" FROM TGWITT ITT ");
		quePro.appendSql(" \t\tINNER JOIN TGFPRO PRO ON (ITT.CODPROD = PRO.CODPROD) ");
		// The correlated subquery keeps only rows whose SEQUENCIA equals the highest SEQUENCIA of
		// the same NUTAREFA, so earlier items of the task are dropped.
		quePro.appendSql(" WHERE ITT.SEQUENCIA = (SELECT MAX(ITT2.SEQUENCIA) ");
		quePro.appendSql(" \t\t\t\t\t\t\tFROM TGWITT ITT2  ");
		quePro.appendSql("  \t\t\t\t\t\tWHERE ITT2.NUTAREFA = ITT.NUTAREFA) ");
		quePro.appendSql("\tAND ITT.NUTAREFA = :NUTAREFA ");
		quePro.setReuseStatements(true);
		return quePro;
	}

}
