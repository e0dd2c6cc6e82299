/*
 * Prints pending labels on a schedule. onSchedule opens a session and a JDBC session, then makes a
 * fixed authentication and a service context current. It reads the unprinted TGWREV rows included
 * recently, sorted by separation, and gathers the IDREV values of consecutive rows that share a
 * NUSEPARACAO. Each finished group goes to imprimirEtiquetas, which runs the shared helper inside
 * hnd.execWithTX. The contexts are unregistered and both sessions closed in the outer finally. The
 * nested AgendadorSinc holds one lazily built instance with a timestamp that executarAgora clears.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgewms.model.helpper.ImpressaoEtiquetaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.SessionBean;

public abstract class AgendadorImpressaoEtiquetasJobBean implements SessionBean {

	/**
	 * Returns the schedule string "&5000": an ampersand followed by the number.
	 */
	public String getScheduleConfig() throws Exception {
		return "&" + 5000;
	}

	/**
	 * Job automatico que imprime as etiquetas ainda nao impressas, agrupadas por separacao.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		// These credentials are made current only after both sessions are open, so the helper
		// calls inside the loop run under them.
		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(
				Integer.MAX_VALUE));
		ServiceContext sctx = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			authInfo.makeCurrent();
			sctx = new ServiceContext(null);
			sctx.setAutentication(authInfo);
			sctx.makeCurrent();

			NativeSql queBuscaRegistroEtiquetas = new NativeSql(jdbc);
			queBuscaRegistroEtiquetas.appendSql(" SELECT REV.IDREV, REV.NUSEPARACAO ");
			queBuscaRegistroEtiquetas.appendSql(" 	FROM TGWREV REV ");
			queBuscaRegistroEtiquetas.appendSql("  WHERE REV.DHIMPRESSAO IS NULL");
			// Limits the rows to those whose DHINC is no earlier than dbDate() minus 5, so older
			// unprinted rows are never picked up.
			queBuscaRegistroEtiquetas.appendSql("      AND REV.DHINC >= dbDate() - 5");
			// Sorting by NUSEPARACAO first is what makes the grouping of consecutive rows below
			// correct; without it one separation could be split into several print batches.
			queBuscaRegistroEtiquetas.appendSql(" ORDER BY NUSEPARACAO,NUNOTA,SEQETIQUETA ");

			ResultSet rs = null;
			Collection<BigDecimal> idEtiquetas = new ArrayList<BigDecimal>();
			try {
				rs = queBuscaRegistroEtiquetas.executeQuery();

				BigDecimal nuSeparacao = null;

				// One helper, set to job mode, is shared by every batch printed in this run.
				final ImpressaoEtiquetaHelper impressaoEtiquetaHelper = new ImpressaoEtiquetaHelper(dwfEntityFacade, jdbc);
				impressaoEtiquetaHelper.setModoJob(true);
				// Cada separacao tem suas etiquetas impressas em uma transacao propria
				while (rs.next()) {

					// The first row seeds the current separation, so the comparison below does not
					// flush an empty batch.
					if (nuSeparacao == null) {
						nuSeparacao = rs.getBigDecimal("NUSEPARACAO");
					}

					// When the separation changes, the collected batch is printed before the
					// current row is added. For example, the rows (sep 7, id 1), (7, 2), (9, 3)
					// print [1, 2] when row 3 arrives, and [3] after the loop.
					if (nuSeparacao.longValue() != rs.getLong("NUSEPARACAO") ) {
						imprimirEtiquetas(hnd, idEtiquetas, impressaoEtiquetaHelper);
						// The same collection is reused for every batch, so it is cleared before
						// the new separation's first id is added.
						idEtiquetas.clear();
						nuSeparacao = rs.getBigDecimal("NUSEPARACAO");
					}

					idEtiquetas.add(rs.getBigDecimal("IDREV"));
				}

				// Flushes the last group, which the change test never reaches; an empty result set
				// prints nothing.
				if (!idEtiquetas.isEmpty()) {
					imprimirEtiquetas(hnd, idEtiquetas, impressaoEtiquetaHelper);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queBuscaRegistroEtiquetas);
			}
		} catch (Exception e) {
			// Any failure, including one raised inside a batch transaction, is rethrown through
			// MGEModelException.throwMe after the finally block cleans up.
			MGEModelException.throwMe(e);
		} finally {
			// sctx stays null if the failure happens before it is built, so it is only
			// unregistered when it exists.
			if (sctx != null) {
				sctx.unregistry();
			}

			AuthenticationInfo.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Passes the caller's collection to the helper from inside an anonymous transaction block,
	 * which is why both parameters are final.
	 */
	private void imprimirEtiquetas(JapeSession.SessionHandle hnd, final Collection<BigDecimal> idEtiquetas,
								   final ImpressaoEtiquetaHelper impressaoEtiquetaHelper) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				impressaoEtiquetaHelper.imprimirEtiquetas(idEtiquetas);
			}

		});
	}

	/**
	 * Holds one lazily created instance; executarAgora clears ultimaExecucao while holding the
	 * instance's lock.
	 */
	public static class AgendadorSinc {
		private static AgendadorSinc instance;
		private Timestamp ultimaExecucao;

		private AgendadorSinc() {
		}

		public static AgendadorSinc getInstance() {
			if (instance == null) {
				instance = new AgendadorSinc();
			}
			return instance;
		}

		public synchronized void executarAgora() {
			ultimaExecucao = null;
		}
	}
}
