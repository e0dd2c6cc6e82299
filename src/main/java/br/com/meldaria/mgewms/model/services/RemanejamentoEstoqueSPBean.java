/*
 * Session bean that answers two JSON service calls. gerarTarefasRemanejamento turns the request's
 * ESTOQUE entries into InfoEstoqueProduto objects and asks RemanejamentoEstoqueHelper for a task
 * list inside a transaction that is then cancelled. The response carries that list under
 * "tarefas". confirmarTarefasRemanejamento passes the TAREFASREMANEJAMENTO array to the same
 * helper outside any TXBlock. On failure it marks the container transaction rollback-only.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgewms.model.builders.ProcessadorRemanejamentoEstoque;
import br.com.meldaria.mgewms.model.helpper.RemanejamentoEstoqueHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RemanejamentoEstoqueSPBean implements SessionBean {
	/**
	 * Set only by setSessionContext; throwsMGEExceptionRollingBack dereferences it, so the
	 * container must call setSessionContext before any business method fails.
	 */
	private SessionContext context;

	public RemanejamentoEstoqueSPBean() {

	}

	public void gerarTarefasRemanejamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray estoque = requestBody.getAsJsonArray("ESTOQUE");
			// Only the exact strings turn the flags on: PREFENDDESTINO "C" gives ordemCapacidade
			// true, while "P" or "c" gives false. A missing key makes get() return null, and
			// getAsString() then throws. That lands in the catch block and is rethrown as
			// MGEModelException.
			boolean ordemCapacidade = "C".equals(requestBody.getAsJsonObject().get("PREFENDDESTINO").getAsString());
			boolean abastecerPicking = "S".equals(requestBody.getAsJsonObject().get("ABASTECERPICKING").getAsString());

			// The anonymous TXBlock cannot assign an outer local, so the helper's result is passed
			// out through this wrapper and read after execWithTX returns.
			final FinalWrapper<JsonArray> tarefasWrapper = new FinalWrapper<>();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfEntityFacade.getJdbcWrapper();
						// The helper relies on the shared WmsHelper cache, so the facade and JDBC
						// wrapper are registered before it is built. The finally block must undo
						// this even when the block throws.
						WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
						WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
						RemanejamentoEstoqueHelper remanejamentoEstoqueHelper = new RemanejamentoEstoqueHelper(jdbc, dwfEntityFacade);

						List<ProcessadorRemanejamentoEstoque.InfoEstoqueProduto> listInfoEstoquePulmao = new ArrayList<>();
						// Each ESTOQUE element must be a JSON object; an empty array still reaches
						// the helper as an empty list.
						for (JsonElement jsElement : estoque) {
							JsonObject jsObjectEstoque = jsElement.getAsJsonObject();
							listInfoEstoquePulmao.add(new ProcessadorRemanejamentoEstoque.InfoEstoqueProduto(jsObjectEstoque));
						}
						tarefasWrapper.setWrapperReference(remanejamentoEstoqueHelper.gerarTarefasRemanejamento(listInfoEstoquePulmao, ordemCapacidade, abastecerPicking));

						// Simulation only: the transaction is cancelled so nothing is persisted
						throw new JapeSession.CanceledTransactionException();
					} finally {
						WmsHelper.CacheCenter.unregistry();
						WmsHelper.CacheCenter.reset();
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});

			JsonObject result = new JsonObject();
			// If the helper returned null, the "tarefas" member is added as null.
			result.add("tarefas", tarefasWrapper.getWrapperReference());

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The helper runs directly in the session rather than inside a TXBlock, so failure handling
	 * depends on the container rollback in throwsMGEExceptionRollingBack.
	 */
	public void confirmarTarefasRemanejamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray tarefasRemanejamento = requestBody.getAsJsonArray("TAREFASREMANEJAMENTO");

			RemanejamentoEstoqueHelper remanejamentoEstoqueHelper = new RemanejamentoEstoqueHelper(jdbc, dwfEntityFacade);
			remanejamentoEstoqueHelper.confirmarTarefasRemanejamento(tarefasRemanejamento);

			JsonArray retorno = new JsonArray();
			// Successful replies are always {"retorno":[{"concluido":true}]}; errors never reach
			// this point.
			retorno.add(JsonUtils.convertStringToJsonObject("{concluido: true}"));
			JsonObject result = new JsonObject();
			result.add("retorno", retorno);

			ctx.setJsonResponse(result);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Marks the container transaction for rollback before rethrowing, so work already done by the
	 * helper is not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}
}
