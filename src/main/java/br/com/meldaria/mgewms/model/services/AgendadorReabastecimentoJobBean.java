/*
 * Runs queued replenishment requests. onSchedule first copies every TGWRAG row, oldest DHINC
 * first, into ReabastecimentoAgendado objects, using a short session that is closed before any
 * processing. For each request it opens a new low-priority session and sets two thread-bound
 * values. Then, in a transaction, it loads or builds the address stock record with
 * getEstoqueEndereco and hands it to RessuprimentoHelperNew or RessuprimentoHelper, as a parameter
 * chooses. A failing request is printed and skipped without stopping the others. Its row is then
 * deleted by removeAgendamento, and the loop sleeps one second between requests.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.TransactionListener;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelper;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelperNew;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPTransactionListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

public abstract class AgendadorReabastecimentoJobBean implements SessionBean {

	public String getScheduleConfig() throws Exception {
		// Returns "&300000", since 5 * 60 * 1000 is 300000.
		return "&" + (5 * 60 * 1000);
	}

	public void onSchedule() throws MGEModelException {
		try {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql queReabastecimentos = null;
			ResultSet rset = null;
			Collection<ReabastecimentoAgendado> reabastecimentosAgendados = null;

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			try {
				hnd = JapeSession.open();
				hnd.setFindersMaxRows(-1);

				reabastecimentosAgendados = new ArrayList<ReabastecimentoAgendado>();

				jdbc = dwfEntityFacade.getJdbcWrapper();
				queReabastecimentos = new NativeSql(jdbc);
				// Ordering by DHINC makes the loop below handle the oldest requests first.
				queReabastecimentos.appendSql("SELECT CODEMP, CODPROD, CODVOL, CODEND, CONTROLE FROM TGWRAG ORDER BY DHINC");

				rset = queReabastecimentos.executeQuery();

				while (rset.next()) {
					ReabastecimentoAgendado rag = new ReabastecimentoAgendado();

					rag.codEmp = rset.getBigDecimal("CODEMP");
					rag.codProd = rset.getBigDecimal("CODPROD");
					rag.codEnd = rset.getBigDecimal("CODEND");
					rag.codVol = rset.getString("CODVOL");
					// The trimmed CONTROLE value is reused as part of the stock lookup key in
					// getEstoqueEndereco and the delete key in removeAgendamento.
					rag.controle = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));

					reabastecimentosAgendados.add(rag);
				}

				rset.close();
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(queReabastecimentos);
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}

			// Read once per run, so every request in this run uses the same replenishment routine.
			final boolean usaNovaRotinaRessuprimento = MGECoreParameter.getParameterAsBoolean("mgewms.habilita.nova.rotina.ressuprimento");
			Iterator<ReabastecimentoAgendado> ite = reabastecimentosAgendados.iterator();

			while (ite.hasNext()) {
				final ReabastecimentoAgendado rag = ite.next();

				JapeSession.SessionHandle hnd2 = null;
				try {
					hnd2 = JapeSession.open();
					// Each request gets its own low-priority session that does not reuse a JDBC
					// connection; the session is closed in the finally block whatever the outcome.
					hnd2.setReuseJDBCConnection(false);
					hnd2.setPriorityLevel(JapeSession.LOW_PRIORITY);
					hnd2.setFindersMaxRows(-1);

					// Both values are bound to the current thread before the transaction and
					// removed in the finally block, so each request starts with a new empty map.
					TransactionListener.txListenerName.set(MgeWmsSPTransactionListener.class.getCanonicalName());
					MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

					hnd2.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;

							try {
								// The cache center is registered with the facade and given this
								// block's JDBC session; both are released in the finally block
								// even when the helper fails.
								WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);

								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();
								WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

								EstoqueEnderecoVO estReceptorVO = getEstoqueEndereco(rag, dwfEntityFacade);
								// The storage address passed to the helpers comes from the stock
								// record itself, whether that record was found or built by
								// default.
								DynamicVO enderecoVO = (DynamicVO) estReceptorVO.getEnderecoArmazenagem();

								if (usaNovaRotinaRessuprimento) {
									RessuprimentoHelperNew ressuprimentoHelper = new RessuprimentoHelperNew(dwfEntityFacade, jdbc);
									RessuprimentoHelperNew.RessuprimentoInfoParameter ressuprimentoInfo = ressuprimentoHelper.buildRessuprimentoInfo(estReceptorVO, enderecoVO, true);

									ressuprimentoHelper.processarReabastecimento(ressuprimentoInfo);
								} else {
									RessuprimentoHelper ressuprimentoHelper = new RessuprimentoHelper();
									ressuprimentoHelper.processarReabastecimento(dwfEntityFacade, jdbc, estReceptorVO, enderecoVO);
								}
							} finally {
								WmsHelper.CacheCenter.unregistry();
								JdbcWrapper.closeSession(jdbc);
							}
						}

					});
				} catch (Exception e) {
					// Falls back to the fixed text when the exception message is null or empty,
					// then prints the stack trace; the loop continues with the next request.
					System.out.println("[AgendadorReabastecimento] Não possivel reabastecer o endereço " + rag.codEnd + ", produto " + rag.codProd + ": " + (StringUtils.getEmptyAsNull(e.getMessage()) == null ? "<Sem mensagem de erro>" : e.getMessage()));
					e.printStackTrace();
				} finally {
					MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
					TransactionListener.txListenerName.remove();
					JapeSession.close(hnd2);
				}

				// Runs after both success and a caught failure, so a request that failed is
				// deleted and is not retried by later runs.
				removeAgendamento(rag);

				// Sleeps only between requests, never after the last one.
				if (ite.hasNext()) {
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			// Failures in the read phase, in the parameter lookup or in the sleep are rethrown as
			// MGEModelException.
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Deletes one ReabastecimentoAgendado entity by its composite key (codEmp, codProd, codVol,
	 * controle, codEnd) in its own low-priority transaction. Errors are printed and swallowed, so
	 * onSchedule always moves on to the next request.
	 */
	private void removeAgendamento(final ReabastecimentoAgendado rag) {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;

					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						dwfEntityFacade.removeEntity("ReabastecimentoAgendado", new Object[]{rag.codEmp, rag.codProd, rag.codVol, rag.controle, rag.codEnd});
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks up the EstoqueEndereco record by primary key, with zero in the second and last key
	 * positions. If the finder throws FinderException, it builds a default record with the same
	 * key values, CODLOCAL and CODPARC set to zero and every quantity field set to zero, and lets
	 * the DAO populate the detached object.
	 */
	private EstoqueEnderecoVO getEstoqueEndereco(ReabastecimentoAgendado rag, EntityFacade dwfEntityFacade) throws Exception {
		EstoqueEnderecoVO estoqueVO = null;

		try {
			estoqueVO = (EstoqueEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco", new Object[]{rag.codEmp, BigDecimal.ZERO, rag.controle, rag.codEnd, rag.codProd,
					rag.codVol, BigDecimal.ZERO}, EstoqueEnderecoVO.class);
		} catch (FinderException ignored) {
			estoqueVO = (EstoqueEnderecoVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco", EstoqueEnderecoVO.class);
			estoqueVO.setProperty("CODEMP", rag.codEmp);
			estoqueVO.setProperty("CODPROD", rag.codProd);
			estoqueVO.setProperty("CODVOL", rag.codVol);
			estoqueVO.setProperty("CONTROLE", rag.controle);
			estoqueVO.setProperty("CODLOCAL", BigDecimal.ZERO);
			estoqueVO.setProperty("CODEND", rag.codEnd);
			estoqueVO.setProperty("CODPARC", BigDecimal.ZERO);
			estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
			estoqueVO.setProperty("ESTOQUEVOLPAD", BigDecimal.ZERO);
			estoqueVO.setProperty("ENTRADASPEND", BigDecimal.ZERO);
			estoqueVO.setProperty("ENTRPENDVOLPAD", BigDecimal.ZERO);
			estoqueVO.setProperty("SAIDASPEND", BigDecimal.ZERO);
			estoqueVO.setProperty("SAIDPENDVOLPAD", BigDecimal.ZERO);

			dwfEntityFacade.getDAOInstance("EstoqueEndereco").populateDeattachedValueObject(estoqueVO, null, true);
		}

		return estoqueVO;
	}

	/**
	 * One TGWRAG row: the key fields used to find the stock record and to delete the request
	 * afterwards.
	 */
	private static class ReabastecimentoAgendado {
		private BigDecimal codEmp;
		private BigDecimal codProd;
		private BigDecimal codEnd;
		private String codVol;
		private String controle;
	}
}
