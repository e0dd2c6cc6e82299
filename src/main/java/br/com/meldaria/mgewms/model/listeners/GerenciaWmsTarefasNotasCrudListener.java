/*
 * Replaces each task-note row's QTDNEG with its quantity in the row's alternative volume. The
 * quantity is first rounded using the product's TGFPRO.DECQTD decimal count, read with one reused
 * statement per row, and then converted by ComercialUtils from CODPROD, CODVOL and CONTROLE.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class GerenciaWmsTarefasNotasCrudListener extends DatasetCRUDListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();

		NativeSql sql = new NativeSql(jdbc);
		try {
		// A null or zero DECQTD is read as 2 decimals.
		sql.appendSql("SELECT (CASE WHEN nullValue(DECQTD,0) = 0 THEN 2 ELSE DECQTD END) AS DECQTD FROM TGFPRO PRO WHERE PRO.CODPROD = :CODPROD");
		sql.setReuseStatements(true);

		for (Object obj : result) {
			DynamicVO vo = (DynamicVO) obj;
			vo.setAceptTransientProperties(true);

			sql.setNamedParameter("CODPROD", vo.asBigDecimal("CODPROD"));

			// 2 is also used when the product has no TGFPRO row.
			int decQtd = 2;
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				decQtd = rset.getInt("DECQTD");
			}
			rset.close();

			BigDecimal qtdNeg = BigDecimalUtil.getRounded(vo.asBigDecimal("QTDNEG"), decQtd);

			@SuppressWarnings("deprecation")
			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(vo.asBigDecimal("CODPROD"),
					vo.asString("CODVOL"), vo.asString("CONTROLE"), qtdNeg, BigDecimal.ZERO);

			// The raw quantity is overwritten, so later readers of QTDNEG on these rows see the
			// alternative-volume amount.
			vo.setProperty("QTDNEG", montantesVolAlt.getQtdVolAlternativo());
		}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
