/*
 * Serves task-management requests for warehouse tasks: listing and saving the users assigned to
 * execute a task, saving item priorities, cancelling transfer and replenishment tasks or single
 * items, summarising tasks by type, and listing UMA records of a separation. Each public method
 * follows the same pattern: it opens a JapeSession, reads the JSON request body from the
 * ServiceContext, runs native SQL or entity-facade operations through the DWF facade, writes a
 * JSON response when it returns data, and closes the session in finally. Read-only and
 * dataset-save methods wrap failures with MGEModelException.throwMe. Methods that delete or insert
 * rows go through throwsMGEExceptionRollingBack, which needs the SessionContext stored by
 * setSessionContext to mark the transaction for rollback.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.DatasetCRUDListener;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The only instance state is the SessionContext. Every service method keeps its queries, result
 * sets and JSON in locals, so the calls share nothing except the container context used for
 * rollback.
 */
public class GerenciaWMSSPBean implements SessionBean {
	/**
	 * Assigned by setSessionContext and read only by throwsMGEExceptionRollingBack. If it were
	 * still null when a write method fails, marking the rollback would throw a
	 * NullPointerException instead of the intended model exception.
	 */
	private SessionContext context;

	/**
	 * Responds with two arrays. executantes holds the users already stored in TGWUXT for the key
	 * and task type, and it is filled only when exactly one key is sent. executantesDisponivel
	 * holds the users allowed to run the task codes, minus anyone already listed in executantes.
	 * Both lists are sorted by user name.
	 */
	public void buscaExecutantesTarefa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray chaves = requestBody.getAsJsonArray("CHAVE");
			// CODTAREFA is required: codtarefa.intValue() below dereferences it, so a missing
			// value ends in a NullPointerException, which throwMe converts.
			BigDecimal codtarefa = JsonUtils.getBigDecimal(requestBody, "CODTAREFA");
			String tipoTarefa = JsonUtils.getString(requestBody, "TIPTAREFA");
			// NUTAREFA stays null unless it is sent. It is bound only when the conference-area
			// filter is appended further down.
			BigDecimal nutarefa = null;
			if (JsonUtils.getBigDecimal(requestBody, "NUTAREFA") != null) {
				nutarefa = JsonUtils.getBigDecimal(requestBody, "NUTAREFA");
			}
			// Task codes whose enabled users count as candidates. Example: CODTAREFA 2 yields IN
			// (2, 1, 7), CODTAREFA 3 yields IN (3, 1, 8), and any other code yields only itself.
			// intValue truncates, so 2.5 is also treated as 2.
			Collection<BigDecimal> codTarefasExecutante = new ArrayList<BigDecimal>();
			codTarefasExecutante.add(codtarefa);

			if (codtarefa.intValue() == 2) {
				codTarefasExecutante.add(BigDecimal.ONE);
				codTarefasExecutante.add(BigDecimal.valueOf(7));
			} else if (codtarefa.intValue() == 3) {
				codTarefasExecutante.add(BigDecimal.ONE);
				codTarefasExecutante.add(BigDecimal.valueOf(8));
			}

			NativeSql queExecutante = new NativeSql(jdbc);
			queExecutante.appendSql(" SELECT UXT.CODUSUEXEC AS CODUSU, USU.NOMEUSU AS NOMEUSU ");
			queExecutante.appendSql(" FROM TGWUXT UXT, TSIUSU USU ");
			queExecutante.appendSql(" WHERE UXT.TIPTAREFA = :TIPTAREFA ");
			queExecutante.appendSql(" \t\tAND UXT.CHAVE = :CHAVE ");
			queExecutante.appendSql(" \t\tAND UXT.CODUSUEXEC = USU.CODUSU ");
			queExecutante.appendSql(" ORDER BY USU.NOMEUSU ");
			queExecutante.setReuseStatements(true);

			NativeSql queExecutanteDisponivel = new NativeSql(jdbc);
			queExecutanteDisponivel.appendSql(" SELECT DISTINCT ");
			queExecutanteDisponivel.appendSql(" \tWUSU.CODUSU AS CODUSU, USU.NOMEUSU AS NOMEUSU");
			queExecutanteDisponivel.appendSql(" FROM TGWUSU WUSU, TSIUSU USU ");
			queExecutanteDisponivel.appendSql(" WHERE WUSU.CODUSU = USU.CODUSU  AND ");
			// Closes the WHERE clause with an IN list built from codTarefasExecutante, so the SQL
			// text changes with the number of codes.
			queExecutanteDisponivel
					.appendSql(SQLUtils.buildINClauseByValues(" WUSU.CODTAREFA", codTarefasExecutante));

			// With the parameter on and task type "E", a user qualifies only if TGWUAS links them
			// to a separation area whose address range, from CODENDINI to CODENDFIM, contains the
			// origin address of some item of NUTAREFA. If NUTAREFA is null, ITT.NUTAREFA = NULL is
			// never true in SQL, so the EXISTS fails and the available list comes back empty.
			if (MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia")
					&& "E".equals(tipoTarefa)) {

				queExecutanteDisponivel.appendSql(" AND EXISTS (SELECT 1 FROM TGWITT ITT ");
				queExecutanteDisponivel
						.appendSql(" \t\t\t\tINNER JOIN TGWEND EN ON (ITT.CODENDORIGEM = EN.CODEND), TGWEAS EAS ");
				queExecutanteDisponivel
						.appendSql(" \t\t\t\tINNER JOIN TGWEND E1 ON (E1.CODEND = EAS.CODENDINI) ");
				queExecutanteDisponivel.appendSql(" \t\t\t\tINNER JOIN TGWEND E2 ON (E2.CODEND = EAS.CODENDFIM) ");
				queExecutanteDisponivel
						.appendSql(" \t\t\t\tINNER JOIN TGWUAS UAS ON (UAS.CODAREASEP = EAS.CODAREASEP) ");
				queExecutanteDisponivel.appendSql(" \t\t\tWHERE ITT.NUTAREFA = :NUTAREFA   ");
				queExecutanteDisponivel.appendSql(
						" \t\t\t\tAND EN.ENDERECO BETWEEN E1.ENDERECO AND E2.ENDERECO AND UAS.CODUSUSEP = WUSU.CODUSU) ");
				queExecutanteDisponivel.setNamedParameter("NUTAREFA", nutarefa);
			}
			// Drops users whose access limit date has passed. A null DTLIMACESSO means no limit,
			// so those users stay in the list.
			queExecutanteDisponivel.appendSql(" AND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO > dbDate()) ");
			queExecutanteDisponivel.appendSql(" ORDER BY USU.NOMEUSU ");

			ResultSet rsetExecutante = null;
			JsonArray executantes = new JsonArray();
			JsonArray executantesDisponivel = new JsonArray();
			// Used as a set of the CODUSU values already assigned; the values are always null.
			// Lookups rely on BigDecimal.equals, which compares scale as well as value.
			Map<BigDecimal, Object> executantesSelecionados = new HashMap<BigDecimal, Object>();

			// When zero keys or several keys are sent, no current assignment is loaded.
			// executantes stays empty and every enabled user shows up as available. A missing
			// CHAVE array makes chaves null and fails here.
			if (chaves.size() == 1) {
				JsonElement chave = chaves.iterator().next();

				queExecutante.setNamedParameter("CHAVE", chave.getAsBigDecimal());
				queExecutante.setNamedParameter("TIPTAREFA", tipoTarefa);

				try {
					rsetExecutante = queExecutante.executeQuery();
					while (rsetExecutante.next()) {
						JsonObject itemObj = new JsonObject();
						itemObj.addProperty("CODUSU", rsetExecutante.getString("CODUSU"));
						itemObj.addProperty("NOMEUSU", rsetExecutante.getString("NOMEUSU"));
						executantes.add(itemObj);
						// Recorded so the second query's loop can skip users who are already
						// assigned and does not list them twice.
						executantesSelecionados.put(rsetExecutante.getBigDecimal("CODUSU"), null);
					}
				} finally {
					JdbcUtils.closeResultSet(rsetExecutante);
				}
			}

			ResultSet rsetExecutanteDisponivel = null;
			try {
				rsetExecutanteDisponivel = queExecutanteDisponivel.executeQuery();
				while (rsetExecutanteDisponivel.next()) {
					if (executantesSelecionados.containsKey(rsetExecutanteDisponivel.getBigDecimal("CODUSU"))) {
						continue;
					}

					JsonObject itemObj = new JsonObject();
					itemObj.addProperty("CODUSU", rsetExecutanteDisponivel.getString("CODUSU"));
					itemObj.addProperty("NOMEUSU", rsetExecutanteDisponivel.getString("NOMEUSU"));
					executantesDisponivel.add(itemObj);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetExecutanteDisponivel);
			}

			JsonObject result = new JsonObject();
			result.add("executantes", executantes);
			result.add("executantesDisponivel", executantesDisponivel);
			ctx.setJsonResponse(result);

		} catch (Exception e) {
			// Any failure, SQL errors included, is converted to MGEModelException. The transaction
			// is not marked rollback-only because this method only reads.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes TGWUXT assignments of executing users to task keys. For a single key it replaces the
	 * whole set, as described below. For several keys it optionally clears each key first, then
	 * adds the sent users to every key, applying the conference-area rule for type "E". Any
	 * escaping exception marks the transaction rollback-only, so deletes already run are discarded
	 * together with any inserts.
	 */
	public void salvaExecutantesTarefa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray chaves = null;
			JsonArray nutarefas = null;
			String sitTarefa = null;
			chaves = requestBody.getAsJsonArray("CHAVE");
			String tipoTarefa = JsonUtils.getString(requestBody, "TIPTAREFA");
			JsonArray arrayExecutantes = requestBody.getAsJsonArray("ARRAYEXECUTANTE");
			// REMOVEREXECUTANTE is required: requestBody.get returns null when the field is
			// absent, and getAsBoolean on it throws, which rolls the call back.
			boolean removerExecutantes = requestBody.get("REMOVEREXECUTANTE").getAsBoolean();
			nutarefas = requestBody.getAsJsonArray("NUTAREFA");
			// SITTAREFA is optional. When absent, every inserted row gets a null SITTAREFA.
			if (requestBody.get("SITTAREFA") != null) {
				sitTarefa = requestBody.get("SITTAREFA").getAsString();
			}

			NativeSql queDeletaExecutante = new NativeSql(jdbc);
			queDeletaExecutante.appendSql(" DELETE FROM TGWUXT ");
			queDeletaExecutante.appendSql(" WHERE CHAVE = :CHAVE AND TIPTAREFA = :TIPTAREFA ");
			queDeletaExecutante.setReuseStatements(true);
			queDeletaExecutante.setNamedParameter("TIPTAREFA", tipoTarefa);

			NativeSql queInsereExecutante = new NativeSql(jdbc);
			queInsereExecutante.appendSql(" INSERT INTO TGWUXT ");
			queInsereExecutante.appendSql(" (CODUSUEXEC,NUTAREFA,SITTAREFA,CODUSU,DTALTER,TIPTAREFA,CHAVE) ");
			queInsereExecutante.appendSql(" VALUES (:CODUSUEXEC,");
			queInsereExecutante.appendSql(" :NUTAREFA, ");
			queInsereExecutante.appendSql(" :SITTAREFA,:CODUSU,:DTALTER,:TIPTAREFA,:CHAVE) ");
			queInsereExecutante.setReuseStatements(true);

			// With a single key, the executor set is replaced: every TGWUXT row for the key and task
			// type is deleted, then one row is inserted per user sent. Only the first NUTAREFA entry is
			// used, and that array must have at least one element.
			if (chaves.size() == 1) {
				BigDecimal nutarefa;
				JsonElement chave = chaves.iterator().next();
				// A JSON null as the first NUTAREFA element stores the rows with a null NUTAREFA.
				// Otherwise that first element's value is used for every inserted user.
				if (nutarefas.iterator().next().isJsonNull()) {
					nutarefa = null;
				} else {
					JsonElement nutarefaE = nutarefas.iterator().next();
					nutarefa = nutarefaE.getAsBigDecimal();
				}
				queDeletaExecutante.setNamedParameter("CHAVE", chave.getAsBigDecimal());
				queDeletaExecutante.executeUpdate();

				for (int i = 0; i < arrayExecutantes.size(); i++) {
					JsonObject dataCodusu = arrayExecutantes.get(i).getAsJsonObject();
					persisteExecutanteTarefa(sitTarefa, tipoTarefa, dataCodusu.get("CODUSU").getAsBigDecimal(),
							queInsereExecutante, nutarefa, chave.getAsBigDecimal());
				}
				// Releases the insert statement once all rows for the single key are written; the
				// multi-key branch does not reach this call.
				NativeSql.releaseResources(queInsereExecutante);
			} else {
				// Existing assignments for each key are deleted only when REMOVEREXECUTANTE is
				// true. Otherwise the sent users are inserted next to the rows already present.
				if (removerExecutantes) {
					for (JsonElement chave : chaves) {
						queDeletaExecutante.setNamedParameter("CHAVE", chave.getAsBigDecimal());
						queDeletaExecutante.executeUpdate();
					}
				}

				// Read once per call, so every key and user in this request is checked against the
				// same parameter value.
				boolean hasAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");
				// Returns a row when the given user's separation area covers the origin address of
				// an item of the given task. This is the same range rule buscaExecutantesTarefa
				// applies, checked here for one specific user.
				NativeSql queValidaAreaSep = new NativeSql(jdbc);
				queValidaAreaSep.appendSql(" SELECT 1 ");
				queValidaAreaSep.appendSql(" FROM TGWITT ITT ");
				queValidaAreaSep.appendSql(" \tINNER JOIN TGWEND EN ON (ITT.CODENDORIGEM = EN.CODEND), TGWEAS EAS ");
				queValidaAreaSep.appendSql("\tINNER JOIN TGWEND E1 ON (E1.CODEND = EAS.CODENDINI) ");
				queValidaAreaSep.appendSql("\tINNER JOIN TGWEND E2 ON (E2.CODEND = EAS.CODENDFIM) ");
				queValidaAreaSep.appendSql("\tINNER JOIN TGWUAS UAS ON (UAS.CODAREASEP = EAS.CODAREASEP) ");
				queValidaAreaSep.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA  AND EN.ENDERECO BETWEEN E1.ENDERECO ");
				queValidaAreaSep.appendSql(" \tAND E2.ENDERECO AND UAS.CODUSUSEP = :CODUSUEXEC ");
				queValidaAreaSep.setReuseStatements(true);

				// CHAVE and NUTAREFA are walked in parallel by position. NUTAREFA needs at least
				// as many elements as CHAVE, or iteratorTarefas.next() throws
				// NoSuchElementException and the call rolls back. Example: CHAVE [10, 11] with
				// NUTAREFA [500, null] pairs key 11 with a null task. With the area check active,
				// that null task matches no row, so nothing is inserted for key 11.
				Iterator<JsonElement> iteratorChaves = chaves.iterator();
				Iterator<JsonElement> iteratorTarefas = nutarefas.iterator();
				while (iteratorChaves.hasNext()) {
					JsonElement chave = iteratorChaves.next();
					JsonElement nutarefaE = iteratorTarefas.next();
					BigDecimal nutarefaSep = null;
					if (!nutarefaE.isJsonNull()) {
						nutarefaSep = nutarefaE.getAsBigDecimal();
					}

					for (int i = 0; i < arrayExecutantes.size(); i++) {
						JsonObject dataCodusu = arrayExecutantes.get(i).getAsJsonObject();

						// Defaults to allowed, so the area check filters users only when the
						// parameter is on and the task type is "E".
						boolean hasAcessoAreaSep = true;
						if (hasAreaConferencia && "E".equals(tipoTarefa)) {
							queValidaAreaSep.setNamedParameter("NUTAREFA", nutarefaSep);
							queValidaAreaSep.setNamedParameter("CODUSUEXEC",
									dataCodusu.get("CODUSU").getAsBigDecimal());

							ResultSet rsetValidaAreaSep = null;
							try {
								rsetValidaAreaSep = queValidaAreaSep.executeQuery();
								if (!rsetValidaAreaSep.next()) {
									hasAcessoAreaSep = false;
								}
							} finally {
								JdbcUtils.closeResultSet(rsetValidaAreaSep);
							}
						}

						// An insert that throws for one key and user pair is swallowed. The loop
						// goes on with the next user, and the failure neither stops the call nor
						// marks a rollback.
						if (hasAcessoAreaSep) {
							try {
								persisteExecutanteTarefa(sitTarefa, tipoTarefa,
										dataCodusu.get("CODUSU").getAsBigDecimal(), queInsereExecutante, nutarefaSep,
										chave.getAsBigDecimal());
							} catch (Exception ignored) {
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Marking rollback before rethrowing makes the container discard every delete and
			// insert already run in this call, not only the step that failed.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Binds all seven parameters on every call because the same statement object is reused across
	 * users and keys. CODUSU records the logged-in user making the change, CODUSUEXEC records the
	 * executing user, and DTALTER is the current time. Insert failures propagate to the caller.
	 */
	private void persisteExecutanteTarefa(String sitTarefa, String tipoTarefa, BigDecimal codUsu,
			NativeSql queInsereExecutante, BigDecimal nutarefaSep, BigDecimal chave) throws Exception {
		queInsereExecutante.setNamedParameter("CODUSUEXEC", codUsu);
		queInsereExecutante.setNamedParameter("NUTAREFA", nutarefaSep);
		queInsereExecutante.setNamedParameter("SITTAREFA", sitTarefa);
		queInsereExecutante.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		queInsereExecutante.setNamedParameter("DTALTER", TimeUtils.getNow());
		queInsereExecutante.setNamedParameter("TIPTAREFA", tipoTarefa);
		queInsereExecutante.setNamedParameter("CHAVE", chave);
		queInsereExecutante.executeUpdate();
	}

	/**
	 * Saves dataset records the way a generic dataset save does: it loads each record by primary
	 * key or starts from a default value object, then applies the modified values. Before each
	 * record is stored, a lower priority on a separation item is pushed up to the parent item it
	 * is linked to through TGWSVAR. Afterwards it notifies the request's CRUD listener and builds
	 * the standard save response.
	 */
	public void savePrioridadeItemTarefa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		NativeSql queBuscaTarefaMae = null;
		ResultSet rsBuscaTarefaMae = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			DatasetUtils.SaveRequest request = (DatasetUtils.SaveRequest) DatasetUtils.Request
					.fromJson(DatasetUtils.SaveRequest.class, ctx.getJsonRequestBody());
			DatasetUtils.DatasetInfo dsInfo = request.buildDsInfo(dwfFacade);
			Collection<DynamicVO> savedVOs = new ArrayList<DynamicVO>();

			queBuscaTarefaMae = new NativeSql(jdbc);
			queBuscaTarefaMae.setReuseStatements(true);
			queBuscaTarefaMae.appendSql("       SELECT ITT.NUTAREFA, ");
			queBuscaTarefaMae.appendSql("              ITT.SEQUENCIA ");
			queBuscaTarefaMae.appendSql("         FROM TGWSEP SEP ");
			queBuscaTarefaMae.appendSql("   INNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPFILHA = SEP.NUSEPARACAO) ");
			queBuscaTarefaMae.appendSql("   INNER JOIN TGWSEP SEP2 ON (SEP2.NUSEPARACAO = SVAR.NUSEPMAE) ");
			queBuscaTarefaMae.appendSql(
					"   INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP2.NUTAREFA AND ITT.SEQUENCIA = SVAR.SEQITTMAE) ");
			queBuscaTarefaMae.appendSql("        WHERE SEP.NUTAREFA = :NUTAREFA ");
			queBuscaTarefaMae.appendSql("          AND SVAR.SEQITTFILHA = :SEQUENCIA ");

			for (DatasetUtils.Record record : request.records) {
				// A null key, or a FinderException because no row has that key, leaves entity
				// null. The record then starts from the DAO's default value object and is created
				// at the end of the iteration instead of updated.
				EntityPrimaryKey key = record.buildEntityPK(dsInfo.entityDAO);
				PersistentLocalEntity entity = null;
				DynamicVO vo = null;

				if (key != null) {
					try {
						entity = dwfFacade.findEntityByPrimaryKey(request.entityName, key);
						vo = (DynamicVO) entity.getValueObject();
					} catch (FinderException ignored) {
					}
				}

				if (vo == null) {
					vo = (DynamicVO) dsInfo.entityDAO.getDefaultValueObjectInstance();
				}

				// Only the modified values are applied, so fields the client did not send keep the
				// stored values, or the defaults for a new record.
				Map<String, Object> values = record.buildModifiedValues(dsInfo);
				record.populateVO(vo, values);

				// A lower priority on the child item is propagated to the parent separation item
				queBuscaTarefaMae.setNamedParameter("NUTAREFA", vo.asBigDecimal("NUTAREFA"));
				queBuscaTarefaMae.setNamedParameter("SEQUENCIA", vo.asBigDecimal("SEQUENCIA"));
				rsBuscaTarefaMae = queBuscaTarefaMae.executeQuery();
				if (rsBuscaTarefaMae.next()) {
					PersistentLocalEntity itemTarefaMaeEntity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
							new Object[] { rsBuscaTarefaMae.getBigDecimal("NUTAREFA"),
									rsBuscaTarefaMae.getBigDecimal("SEQUENCIA") });
					DynamicVO itemTarefaMaeVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();

					if (vo.asBigDecimalOrZero("PRIORIDADE")
							.intValue() < itemTarefaMaeVO.asBigDecimalOrZero("PRIORIDADE").intValue()) {
						itemTarefaMaeVO.setProperty("PRIORIDADE", vo.asBigDecimal("PRIORIDADE"));
						itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaMaeVO);
					}
				}

				// The parent item is updated before the child is stored. An existing entity gets
				// the merged VO and a new one is created under request.entityName.
				if (entity != null) {
					entity.setValueObject((EntityVO) vo);
				} else {
					dwfFacade.createEntity(request.entityName, (EntityVO) vo);
				}

				// The collected VOs feed the listener callback and the save response, in the same
				// order as the request records.
				savedVOs.add(vo);
			}

			DatasetCRUDListener listener = request.getCRUDListener();
			if (listener != null) {
				listener.afterResult(savedVOs);
			}

			DatasetUtils.buildSaveResponse(ctx, request, savedVOs);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			// Runs after the session is closed and releases the query reused across all records.
			NativeSql.releaseResources(queBuscaTarefaMae);
			JdbcUtils.closeResultSet(rsBuscaTarefaMae);
		}
	}

	/**
	 * For each record, finds the ItemTarefa with the NUTAREFA and SEQUENCIA of the record's stored
	 * or default value object and writes only its PRIORIDADE. The record's own entity is looked up
	 * but not saved, and savedVOs is never added to, so the listener and the response receive an
	 * empty collection.
	 */
	public void savePrioridadeDependencias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DatasetUtils.SaveRequest request = (DatasetUtils.SaveRequest) DatasetUtils.Request
					.fromJson(DatasetUtils.SaveRequest.class, ctx.getJsonRequestBody());
			DatasetUtils.DatasetInfo dsInfo = request.buildDsInfo(dwfFacade);
			Collection<DynamicVO> savedVOs = new ArrayList<DynamicVO>();

			for (DatasetUtils.Record record : request.records) {
				EntityPrimaryKey key = record.buildEntityPK(dsInfo.entityDAO);
				PersistentLocalEntity entity = null;
				DynamicVO vo = null;

				if (key != null) {
					try {
						entity = dwfFacade.findEntityByPrimaryKey(request.entityName, key);
						vo = (DynamicVO) entity.getValueObject();
					} catch (FinderException ignored) {
					}
				}

				if (vo == null) {
					vo = (DynamicVO) dsInfo.entityDAO.getDefaultValueObjectInstance();
				}

				Map<String, Object> values = record.buildModifiedValues(dsInfo);

				// If no ItemTarefa has that key, findEntityByPrimaryKey throws, throwMe converts
				// the exception, and the remaining records are not processed.
				PersistentLocalEntity itemDependenciaEntity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
						new Object[] { vo.asBigDecimal("NUTAREFA"), vo.asBigDecimal("SEQUENCIA") });
				DynamicVO itemDependenciaVO = (DynamicVO) itemDependenciaEntity.getValueObject();

				// The value is read under the qualified key "ItemTarefa.PRIORIDADE". When the
				// client did not modify it, Map.get returns null and the priority is set to null.
				itemDependenciaVO.setProperty("PRIORIDADE", values.get("ItemTarefa.PRIORIDADE"));
				itemDependenciaEntity.setValueObject((EntityVO) itemDependenciaVO);
			}

			DatasetCRUDListener listener = request.getCRUDListener();
			if (listener != null) {
				listener.afterResult(savedVOs);
			}

			DatasetUtils.buildSaveResponse(ctx, request, savedVOs);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels each transfer task listed in NUTAREFA. Three checks run first, and any failure
	 * throws with a message naming the task. If one task fails, the rollback also undoes tasks
	 * cancelled earlier in the same request. After the checks it deletes TGWITR rows, then per
	 * item the in-transit rows, the item itself and a reversing stock update, then the
	 * TransferenciaWMS rows, and finally the Tarefa.
	 */
	public void cancelaTransferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray nutarefas = requestBody.getAsJsonArray("NUTAREFA");

			// First check: a transfer linked to a receipt, meaning a non-null NURECEBIMENTO,
			// cannot be cancelled.
			NativeSql queValidaTarefaRecebimento = new NativeSql(jdbc);
			queValidaTarefaRecebimento.appendSql(
					" SELECT * FROM TGWTRA TRA WHERE TRA.NUTAREFA = :NUTAREFA AND TRA.NURECEBIMENTO IS NOT NULL ");
			queValidaTarefaRecebimento.setReuseStatements(true);

			// Second check: a single item in any situation other than 'A' blocks cancelling the
			// whole task.
			NativeSql queValidaTarefa = new NativeSql(jdbc);
			queValidaTarefa.appendSql(" SELECT ITT.NUTAREFA, ITT.SEQUENCIA ");
			queValidaTarefa.appendSql(" FROM TGWITT ITT ");
			queValidaTarefa.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA ");
			queValidaTarefa.appendSql("   AND ITT.SITUACAO <> 'A' ");
			queValidaTarefa.setReuseStatements(true);

			// Third check: blocks when any item of this task depends, through TGWTDP, on an item
			// that is still in situation 'A' or 'E'.
			NativeSql queValidaSituacaoDependencia = new NativeSql(jdbc);
			queValidaSituacaoDependencia.appendSql(" SELECT 1  ");
			queValidaSituacaoDependencia.appendSql(" FROM TGWTDP TDP  ");
			queValidaSituacaoDependencia
					.appendSql(" \tINNER JOIN TGWITT ITT ON (TDP.NUTAREFA = ITT.NUTAREFA AND TDP.SEQUENCIA = ITT.SEQUENCIA ) ");
			queValidaSituacaoDependencia
					.appendSql(" \tINNER JOIN TGWITT ITT2 ON (ITT2.NUTAREFA = TDP.NUTAREFADEP AND ITT2.SEQUENCIA = TDP.SEQUENCIADEP) ");
			queValidaSituacaoDependencia.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA ");
			queValidaSituacaoDependencia.appendSql(" \tAND ITT2.SITUACAO IN ('A','E') ");
			queValidaSituacaoDependencia.setReuseStatements(true);

			NativeSql queDeleteTGWITR = new NativeSql(jdbc);
			queDeleteTGWITR.appendSql(
					" DELETE TGWITR WHERE  EXISTS (SELECT 1 FROM TGWTRA TRA WHERE TRA.NUTRANSFERENCIA = TGWITR.NUTRANSFERENCIA AND TRA.NUTAREFA = :NUTAREFA)");
			queDeleteTGWITR.setReuseStatements(true);

			WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
			for (int i = 0; i < nutarefas.size(); i++) {
				BigDecimal nutarefa = nutarefas.get(i).getAsBigDecimal();

				queValidaTarefaRecebimento.setNamedParameter("NUTAREFA", nutarefa);
				ResultSet rsetValidaTarefaRecebimento = queValidaTarefaRecebimento.executeQuery();
				if (rsetValidaTarefaRecebimento.next()) {
					// The message embeds an HTML line break followed by the task number, for
					// example ending in " Nro. Tarefa: 123".
					throw new Exception(
							"Transferência vinculada a um recebimento não pode ser cancelada<html><br></html>"
									+ " Nro. Tarefa: " + nutarefa);
				}
				rsetValidaTarefaRecebimento.close();

				queValidaTarefa.setNamedParameter("NUTAREFA", nutarefa);
				ResultSet rsetValidaTarefa = queValidaTarefa.executeQuery();
				if (rsetValidaTarefa.next()) {
					throw new Exception("Apenas Transferências abertas podem ser canceladas."
							+ "<html><br></html>" + " Nro. Tarefa: " + nutarefa);
				}
				rsetValidaTarefa.close();

				queValidaSituacaoDependencia.setNamedParameter("NUTAREFA", nutarefa);
				ResultSet rsetValidaSituacaoDependencia = queValidaSituacaoDependencia.executeQuery();
				if (rsetValidaSituacaoDependencia.next()) {
					throw new Exception(
							"Existem dependências da tarefa pendentes de execução, não é possível cancelar."
									+ "<html><br></html>" + " Nro. Tarefa: " + nutarefa);
				}
				rsetValidaSituacaoDependencia.close();

				// This delete finds its rows through TGWTRA, so it must run before the
				// TransferenciaWMS rows are removed further down. Otherwise the EXISTS would match
				// nothing and the TGWITR rows would remain.
				queDeleteTGWITR.setNamedParameter("NUTAREFA", nutarefa);
				queDeleteTGWITR.executeUpdate();

				Collection<PersistentLocalEntity> ittEntities = dwfFacade.findByDynamicFinder(
						new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[] { nutarefa }));
				for (PersistentLocalEntity ittEntity : ittEntities) {
					DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
					// TarefaEmTransito rows for the item are removed before the item itself.
					dwfFacade.removeByCriteria(new FinderWrapper("TarefaEmTransito",
							"this.NUTAREFA = ? AND this.SEQUENCIA = ?",
							new Object[] { ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA") }));

					ittEntity.remove();
					// ittVO was read before remove, so the quantities are still available. Both
					// quantities are negated to reverse the stock effect; for example, QTDORIG 10
					// and QTDDEST 10 are applied as -10 and -10.
					wmsHelper.atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(),
							ittVO.asBigDecimal("QTDDEST").negate(), null);
				}

				dwfFacade.removeByCriteria(
						new FinderWrapper("TransferenciaWMS", "this.NUTAREFA = ? ", new Object[] { nutarefa }));
				// The Tarefa is removed last, after every row that refers to it by NUTAREFA has
				// been deleted.
				dwfFacade.removeEntity("Tarefa", new Object[] { nutarefa });
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels whole replenishment tasks. For each NUTAREFA it runs a dependency check, then
	 * removes every open item with a reversing stock update. The Tarefa header is deleted once no
	 * items remain. A failure on any task rolls back the whole request.
	 */
	public void cancelaReabastecimento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray nutarefas = requestBody.getAsJsonArray("NUTAREFA");

			// Taken together, the conditions keep items in situation 'A' of tasks whose
			// TAR.SITUACAO is not 'F'; the <> 'E' and <> 'F' tests on ITT add nothing beyond =
			// 'A'.
			NativeSql queValidaTarefa = new NativeSql(jdbc);
			queValidaTarefa.appendSql(" SELECT ITT.NUTAREFA, ITT.SEQUENCIA ");
			queValidaTarefa.appendSql(" FROM TGWTAR TAR ");
			queValidaTarefa.appendSql(" \tINNER JOIN TGWITT ITT ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			queValidaTarefa.appendSql(" WHERE TAR.NUTAREFA = :NUTAREFA ");
			queValidaTarefa.appendSql(" \tAND TAR.SITUACAO <> 'F' ");
			queValidaTarefa.appendSql(" \tAND ITT.SITUACAO <> 'E' ");
			queValidaTarefa.appendSql(" \tAND ITT.SITUACAO <> 'F' ");
			queValidaTarefa.appendSql(" \tAND ITT.SITUACAO = 'A' ");

			// Any row returned blocks the cancellation. The check looks at TGWTDP and TGWTRAN for
			// the item's NUTAREFA and SEQUENCIA.
			NativeSql queItemTarefaEmTransito = new NativeSql(jdbc);
			queItemTarefaEmTransito.appendSql(" SELECT 1  ");
			queItemTarefaEmTransito.appendSql(" FROM TGWTDP TDP  ");
			queItemTarefaEmTransito
					.appendSql(" \tINNER JOIN TGWITT ITT ON (ITT.NUTAREFA = :NUTAREFA AND ITT.SEQUENCIA = :SEQUENCIA) ");
			queItemTarefaEmTransito.appendSql(" WHERE TDP.NUTAREFA = ITT.NUTAREFA ");
			queItemTarefaEmTransito.appendSql(" \tAND TDP.SEQUENCIA = ITT.SEQUENCIA ");
			queItemTarefaEmTransito
					.appendSql(" \tOR EXISTS(SELECT 1 FROM TGWTRAN TRANS WHERE TRANS.NUTAREFA = ITT.NUTAREFA ");
			queItemTarefaEmTransito.appendSql("\t\t\t\t\tAND TRANS.SEQUENCIA = ITT.SEQUENCIA) ");
			queItemTarefaEmTransito.setReuseStatements(true);

			// Returns one row holding the number of TGWTDP rows for the task and the number of
			// TGWITT items. Cancelling is refused when the two counts are equal as strings.
			// Example: 3 and 3 blocks, 2 and 3 passes, and 0 and 0 also blocks.
			NativeSql queDependente = new NativeSql(jdbc);
			queDependente.appendSql(" SELECT TOTAL_ITENS_DEPENDENCIA, (SELECT COUNT(1) ");
			queDependente.appendSql(" FROM TGWITT WHERE TGWITT.NUTAREFA = :NUTAREFA) ");
			queDependente.appendSql(
					" TOTAL_ITENS  FROM (SELECT COUNT(1) TOTAL_ITENS_DEPENDENCIA ");
			queDependente.appendSql(" FROM TGWTDP TDP WHERE TDP.NUTAREFA = :NUTAREFA)  ");
			queDependente.setReuseStatements(true);

			ResultSet rsetDependente = null;
			ResultSet rsetTarefaCancelamento = null;
			ResultSet rsetItemTarefaEmTransito = null;
			// Stock updates are done on behalf of the logged-in user.
			WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

			try {
				for (int i = 0; i < nutarefas.size(); i++) {
					JsonElement nutarefa = nutarefas.get(i);
					queDependente.setNamedParameter("NUTAREFA", nutarefa.getAsBigDecimal());
					rsetDependente = queDependente.executeQuery();

					if (rsetDependente.next()
							&& rsetDependente.getString("TOTAL_ITENS_DEPENDENCIA")
									.equals(rsetDependente.getString("TOTAL_ITENS"))) {
						throw new Exception("Tarefa não pode ser cancelada, pois, existem outras "
								+ "tarefas que dependem dele para sua execução.");
					}

					rsetDependente.close();
					queValidaTarefa.setNamedParameter("NUTAREFA", nutarefa.getAsBigDecimal());
					rsetTarefaCancelamento = queValidaTarefa.executeQuery();
					// Tracks whether this task had at least one item eligible for cancelling.
					boolean hasTarefaCancelamento = false;
					while (rsetTarefaCancelamento.next()) {
						hasTarefaCancelamento = true;
						BigDecimal sequencia = rsetTarefaCancelamento.getBigDecimal("SEQUENCIA");

						queItemTarefaEmTransito.setNamedParameter("NUTAREFA", nutarefa.getAsBigDecimal());
						queItemTarefaEmTransito.setNamedParameter("SEQUENCIA", sequencia);
						rsetItemTarefaEmTransito = queItemTarefaEmTransito.executeQuery();
						if (rsetItemTarefaEmTransito.next()) {
							throw new Exception(
									"Existem itens da tarefa está em trânsito não pode ser cancelada");
						}
						rsetItemTarefaEmTransito.close();

						PersistentLocalEntity ittEntity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
								new Object[] { nutarefa.getAsBigDecimal(), sequencia });
						DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

						// The item is removed first, and its stock effect is then reversed using
						// the quantities read beforehand.
						ittEntity.remove();
						wmsHelper.atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(),
								ittVO.asBigDecimal("QTDDEST").negate(), null);
						// Deletes the Tarefa header only when no TGWITT rows remain for it. The
						// check runs after every item removal, so the header goes together with
						// the last item.
						dwfFacade.removeByCriteria(new FinderWrapper("Tarefa",
								"this.NUTAREFA = ? AND NOT EXISTS( SELECT 1 "
										+ "FROM TGWITT ITT WHERE  ITT.NUTAREFA = this.NUTAREFA)",
								new Object[] { nutarefa.getAsBigDecimal() }));
					}

					rsetTarefaCancelamento.close();

					// A task with no open item, because it is closed or already executing, aborts
					// the whole request, including tasks cancelled earlier in the loop.
					if (!hasTarefaCancelamento) {
						throw new Exception("Reabastecimento fechado ou em execução não pode ser cancelado.");
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetDependente);
				JdbcUtils.closeResultSet(rsetTarefaCancelamento);
				JdbcUtils.closeResultSet(rsetItemTarefaEmTransito);
				NativeSql.releaseResources(queValidaTarefa);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels selected items of one replenishment task, given by NUTAREFA and the SEQUENCIA list.
	 * Each eligible item is removed with a reversing stock update. Unlike cancelaReabastecimento,
	 * the Tarefa header is never deleted here, even after its last item goes.
	 */
	public void cancelaItemReabastecimento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal nutarefa = JsonUtils.getBigDecimal(requestBody, "NUTAREFA");
			JsonArray sequencias = requestBody.getAsJsonArray("SEQUENCIA");

			NativeSql queValidaTarefa = new NativeSql(jdbc);
			queValidaTarefa.appendSql(" SELECT ITT.NUTAREFA, ITT.SEQUENCIA ");
			queValidaTarefa.appendSql(" FROM TGWTAR TAR ");
			queValidaTarefa.appendSql(" \tINNER JOIN TGWITT ITT ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			queValidaTarefa.appendSql(" WHERE ITT.NUTAREFA = :NUTAREFA AND ITT.SEQUENCIA = :SEQUENCIA");
			queValidaTarefa.appendSql(" \tAND TAR.SITUACAO <> 'F' ");
			queValidaTarefa.appendSql(" \tAND ITT.SITUACAO <> 'E' ");
			queValidaTarefa.appendSql(" \tAND ITT.SITUACAO <> 'F' ");
			queValidaTarefa.appendSql(" \tAND ITT.SITUACAO = 'A' ");

			NativeSql queItemTarefaEmTransito = new NativeSql(jdbc);
			queItemTarefaEmTransito.appendSql(" SELECT 1  ");
			queItemTarefaEmTransito.appendSql(" FROM TGWTDP TDP  ");
			queItemTarefaEmTransito
					.appendSql(" \tINNER JOIN TGWITT ITT ON (ITT.NUTAREFA = :NUTAREFA AND ITT.SEQUENCIA = :SEQUENCIA) ");
			queItemTarefaEmTransito.appendSql(" WHERE TDP.NUTAREFA = ITT.NUTAREFA ");
			queItemTarefaEmTransito.appendSql(" \tAND TDP.SEQUENCIA = ITT.SEQUENCIA ");
			queItemTarefaEmTransito
					.appendSql(" \tOR EXISTS(SELECT 1 FROM TGWTRAN TRANS WHERE TRANS.NUTAREFA = ITT.NUTAREFA ");
			queItemTarefaEmTransito.appendSql("\t\t\t\t\tAND TRANS.SEQUENCIA = ITT.SEQUENCIA) ");
			queItemTarefaEmTransito.setReuseStatements(true);

			NativeSql queDependente = new NativeSql(jdbc);
			queDependente.appendSql(" SELECT TOTAL_ITENS_DEPENDENCIA, (SELECT COUNT(1) ");
			queDependente.appendSql(" FROM TGWITT WHERE TGWITT.NUTAREFA = :NUTAREFA) ");
			queDependente.appendSql(
					" TOTAL_ITENS  FROM (SELECT COUNT(1) TOTAL_ITENS_DEPENDENCIA ");
			queDependente.appendSql(" FROM TGWTDP TDP WHERE TDP.NUTAREFA = :NUTAREFA)  ");
			queDependente.setReuseStatements(true);

			ResultSet rsetDependente = null;
			ResultSet rsetTarefaCancelamento = null;
			ResultSet rsetItemTarefaEmTransito = null;
			WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

			try {
				// Declared outside the loop, so the request fails only when none of the sequences
				// was eligible. Ineligible sequences are skipped silently as long as at least one
				// item is cancelled.
				boolean hasTarefaCancelamento = false;

				for (int i = 0; i < sequencias.size(); i++) {
					JsonElement jsonSequencia = sequencias.get(i);
					BigDecimal sequencia = jsonSequencia.getAsBigDecimal();

					// The dependency check reruns for each sequence against the same task. Because
					// it runs after the earlier removals, the item count it sees drops as items
					// are cancelled.
					queDependente.setNamedParameter("NUTAREFA", nutarefa);
					rsetDependente = queDependente.executeQuery();

					if (rsetDependente.next()
							&& rsetDependente.getString("TOTAL_ITENS_DEPENDENCIA")
									.equals(rsetDependente.getString("TOTAL_ITENS"))) {
						throw new Exception("Tarefa não pode ser cancelada, pois, existem outras "
								+ "tarefas que dependem dele para sua execução.");
					}

					rsetDependente.close();
					queValidaTarefa.setNamedParameter("NUTAREFA", nutarefa);
					queValidaTarefa.setNamedParameter("SEQUENCIA", sequencia);
					rsetTarefaCancelamento = queValidaTarefa.executeQuery();
					while (rsetTarefaCancelamento.next()) {
						hasTarefaCancelamento = true;

						queItemTarefaEmTransito.setNamedParameter("NUTAREFA", nutarefa);
						queItemTarefaEmTransito.setNamedParameter("SEQUENCIA", sequencia);
						rsetItemTarefaEmTransito = queItemTarefaEmTransito.executeQuery();
						if (rsetItemTarefaEmTransito.next()) {
							throw new Exception(
									"Existem itens da tarefa está em trânsito não pode ser cancelada");
						}
						rsetItemTarefaEmTransito.close();

						PersistentLocalEntity ittEntity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
								new Object[] { nutarefa, sequencia });
						DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

						ittEntity.remove();
						wmsHelper.atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(),
								ittVO.asBigDecimal("QTDDEST").negate(), null);
					}
					rsetTarefaCancelamento.close();
				}

				if (!hasTarefaCancelamento) {
					throw new Exception("Reabastecimento fechado ou em execução não pode ser cancelado.");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetDependente);
				JdbcUtils.closeResultSet(rsetTarefaCancelamento);
				JdbcUtils.closeResultSet(rsetItemTarefaEmTransito);
				NativeSql.releaseResources(queValidaTarefa);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds one UNION query from bundled SQL files, one file per task type the caller is
	 * authorised for, and returns a summary row per type with quantities, weight, volume, and
	 * dependent and predecessor counts.
	 */
	public void buscaTodasTarefas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
			JsonArray results = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String dtIni = JsonUtils.getString(requestBody, "DTINI");
			String dtFim = JsonUtils.getString(requestBody, "DTFIM");
			boolean concluida = "S".equals(JsonUtils.getString(requestBody, "CONCLUIDA"));
			boolean dependente = "S".equals(JsonUtils.getString(requestBody, "DEPENDENTE"));

			NativeSql sqlTodosTiposTarefas = new NativeSql(jdbc);
			NativeSql sqlTipoTarefa = null;

			// The test runs on the JSON text of the POSSUIAUTORIZACAO array. Example: ["R","T"]
			// contains "R" and "T", so the receipt and transfer parts are used. Any element
			// containing a letter counts, so "RE" enables both R and E. If no letter matches, the
			// query text stays empty.
			if (requestBody.getAsJsonArray("POSSUIAUTORIZACAO").toString().contains("R")) {
				sqlTipoTarefa = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queTodosRecebimento.sql");
				sqlTodosTiposTarefas.appendSql(sqlTipoTarefa.getSqlBuf().toString());
			}

			if (requestBody.getAsJsonArray("POSSUIAUTORIZACAO").toString().contains("E")) {
				// " UNION " is inserted only when some earlier part was already appended, so the
				// combined SQL never starts with it.
				if (sqlTodosTiposTarefas.getSqlBuf().length() > 0) {
					sqlTodosTiposTarefas.appendSql(" UNION ");
				}
				sqlTipoTarefa = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queTodosExpedicao.sql");
				sqlTodosTiposTarefas.appendSql(sqlTipoTarefa.getSqlBuf().toString());
			}

			if (requestBody.getAsJsonArray("POSSUIAUTORIZACAO").toString().contains("B")) {
				if (sqlTodosTiposTarefas.getSqlBuf().length() > 0) {
					sqlTodosTiposTarefas.appendSql(" UNION ");
				}
				sqlTipoTarefa = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queTodosReabastecimento.sql");
				sqlTodosTiposTarefas.appendSql(sqlTipoTarefa.getSqlBuf().toString());
			}

			if (requestBody.getAsJsonArray("POSSUIAUTORIZACAO").toString().contains("T")) {
				if (sqlTodosTiposTarefas.getSqlBuf().length() > 0) {
					sqlTodosTiposTarefas.appendSql(" UNION ");
				}
				sqlTipoTarefa = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queTodosTransferencia.sql");
				sqlTodosTiposTarefas.appendSql(sqlTipoTarefa.getSqlBuf().toString());
			}

			if (requestBody.getAsJsonArray("POSSUIAUTORIZACAO").toString().contains("I")) {
				if (sqlTodosTiposTarefas.getSqlBuf().length() > 0) {
					sqlTodosTiposTarefas.appendSql(" UNION ");
				}
				sqlTipoTarefa = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queTodosInventario.sql");
				sqlTodosTiposTarefas.appendSql(sqlTipoTarefa.getSqlBuf().toString());
			}

			if (requestBody.getAsJsonArray("POSSUIAUTORIZACAO").toString().contains("W")) {
				if (sqlTodosTiposTarefas.getSqlBuf().length() > 0) {
					sqlTodosTiposTarefas.appendSql(" UNION ");
				}
				sqlTipoTarefa = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queTodosRecontagem.sql");
				sqlTodosTiposTarefas.appendSql(sqlTipoTarefa.getSqlBuf().toString());
			}

			// Fills marker comments in the combined SQL with filters that exclude finished
			// records: situation 6 for REC and SEP, 'F' for TAR and TRA. When CONCLUIDA is "S",
			// the markers stay as comments and finished records are included. A replacement only
			// has an effect in parts whose text contains that marker.
			if (!concluida) {
				StringUtils.replaceString("/*SITUACAO_REC*/", " AND REC.SITUACAO <> 6 ",
						sqlTodosTiposTarefas.getSqlBuf());
				StringUtils.replaceString("/*SITUACAO_SEP*/", " AND SEP.SITUACAO <> 6 ",
						sqlTodosTiposTarefas.getSqlBuf());
				StringUtils.replaceString("/*SITUACAO_TAR*/", " AND TAR.SITUACAO <> 'F' ",
						sqlTodosTiposTarefas.getSqlBuf());
				StringUtils.replaceString("/*SITUACAO_TRA*/", " AND TRA.SITUACAO <> 'F' ",
						sqlTodosTiposTarefas.getSqlBuf());
			}

			// With DEPENDENTE "S", each part keeps only rows whose task, or for RXN and SXN the
			// NUTAREFACAN task, has at least one TGWTDP row.
			if (dependente) {
				StringUtils.replaceString("/*DEPENDENTE_REC*/",
						" AND EXISTS (SELECT 1 FROM TGWTDP TDP  WHERE TDP.NUTAREFA = REC.NUTAREFA) ",
						sqlTodosTiposTarefas.getSqlBuf());

				StringUtils.replaceString("/*DEPENDENTE_RXN*/",
						" AND EXISTS (SELECT 1 FROM TGWTDP TDP  WHERE TDP.NUTAREFA = RXN.NUTAREFACAN) ",
						sqlTodosTiposTarefas.getSqlBuf());

				StringUtils.replaceString("/*DEPENDENTE_SEP*/",
						" AND EXISTS (SELECT 1 FROM TGWTDP TDP  WHERE TDP.NUTAREFA = SEP.NUTAREFA) ",
						sqlTodosTiposTarefas.getSqlBuf());

				StringUtils.replaceString("/*DEPENDENTE_SXN*/",
						" AND EXISTS (SELECT 1 FROM TGWTDP TDP  WHERE TDP.NUTAREFA = SXN.NUTAREFACAN) ",
						sqlTodosTiposTarefas.getSqlBuf());

				StringUtils.replaceString("/*DEPENDENTE_TAR*/",
						" AND EXISTS (SELECT 1 FROM TGWTDP TDP  WHERE TDP.NUTAREFA = TAR.NUTAREFA) ",
						sqlTodosTiposTarefas.getSqlBuf());

				StringUtils.replaceString("/*DEPENDENTE_TRA*/",
						" AND EXISTS (SELECT 1 FROM TGWTDP TDP  WHERE TDP.NUTAREFA = TRA.NUTAREFA) ",
						sqlTodosTiposTarefas.getSqlBuf());
			}

			// The same three parameters are bound once for the whole UNION. DTINI and DTFIM are
			// passed as the strings received, without parsing.
			sqlTodosTiposTarefas.setNamedParameter("CODEMP", codEmp);
			sqlTodosTiposTarefas.setNamedParameter("DTINI", dtIni);
			sqlTodosTiposTarefas.setNamedParameter("DTFIM", dtFim);

			ResultSet rsetTodos = null;
			try {
				rsetTodos = sqlTodosTiposTarefas.executeQuery();
				while (rsetTodos.next()) {
					// Types with QTD below 1 are left out. JDBC getInt returns 0 for SQL NULL, so
					// a null QTD is also left out.
					if (rsetTodos.getInt("QTD") >= 1) {
						JsonObject itemObj = new JsonObject();
						// Every value is sent as a string, and the TIPO column is exposed under
						// the key TIPOTAREFA.
						itemObj.addProperty("TIPOTAREFA", rsetTodos.getString("TIPO"));
						itemObj.addProperty("QTD", rsetTodos.getString("QTD"));
						itemObj.addProperty("OC", rsetTodos.getString("OC"));
						itemObj.addProperty("ITENS", rsetTodos.getString("ITENS"));
						itemObj.addProperty("PESO", rsetTodos.getString("PESO"));
						itemObj.addProperty("M3", rsetTodos.getString("M3"));
						itemObj.addProperty("DEPENDENTES", rsetTodos.getString("DEPENDENTES"));
						itemObj.addProperty("PREDECESSORAS", rsetTodos.getString("PREDECESSORAS"));
						results.add(itemObj);
					}
				}

				JsonObject result = new JsonObject();
				result.add("result", results);
				ctx.setJsonResponse(result);
			} finally {
				JdbcUtils.closeResultSet(rsetTodos);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the UMA rows of one separation using the bundled queBuscaUMA.sql, with start and end
	 * times formatted as dd/MM/yyyy HH:mm:ss. An empty result still responds with an empty array.
	 */
	public void buscaUMAs(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
			JsonArray results = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal nuseparacao = JsonUtils.getBigDecimal(requestBody, "NUSEPARACAO");

			NativeSql sql = new NativeSql(jdbc, GerenciaWMSSPBean.class, "queBuscaUMA.sql");
			sql.setNamedParameter("NUSEPARACAO", nuseparacao);

			ResultSet rset = null;
			try {
				rset = sql.executeQuery();
				while (rset.next()) {
					JsonObject itemObj = new JsonObject();
					itemObj.addProperty("CODUMA", rset.getString("CODUMA"));
					itemObj.addProperty("DESCREND", rset.getString("DESCREND"));
					// A new formatter is created for each row. A null DHINI or DHFIM makes format
					// throw, which fails the whole request through throwMe.
					SimpleDateFormat dhFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					itemObj.addProperty("DHINI", dhFormater.format(rset.getTimestamp("DHINI")));
					itemObj.addProperty("DHFIM", dhFormater.format(rset.getTimestamp("DHFIM")));
					itemObj.addProperty("CODUSU", rset.getString("CODUSU"));
					// The NOMEUSU column is exposed under the key DESCRUSU.
					itemObj.addProperty("DESCRUSU", rset.getString("NOMEUSU"));
					results.add(itemObj);
				}

				JsonObject result = new JsonObject();
				result.add("result", results);
				ctx.setJsonResponse(result);
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks the container transaction rollback-only before converting the error, so all database
	 * work done in the current call is undone. It depends on setSessionContext having already
	 * stored the context.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Called by the container. The stored context is what throwsMGEExceptionRollingBack later uses
	 * to request a rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Empty because the bean holds no resource of its own. Each service method closes its session
	 * and result sets before it returns.
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}
}
