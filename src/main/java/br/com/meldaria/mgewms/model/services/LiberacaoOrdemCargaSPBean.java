/*
 * Runs a warehouse session bean's service calls that act on load orders ("ordens de carga") sent
 * as ORDENSCARGA XML elements: it summarises separations per separation area, releases restocking
 * and separations, and moves orders to another dock. Each public service opens a JapeSession and
 * usually a JdbcWrapper from the DWF facade, and closes them in finally. The two calls that change
 * tasks register WmsHelper.CacheCenter with that facade and JDBC, and unregister it at the end.
 * When releasing a separation, processaPickingIntermediario reroutes task items through an
 * intermediate picking address. It adds a corrective restocking task, per-item copies, dependency
 * rewiring and a final merge of equal items. The dock and separation services mark the EJB
 * transaction rollback-only on failure.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelper;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.helper.WmsHelper.AtualizadorEstoque;
import br.com.meldaria.modelcore.helper.WmsHelper.CacheCenter;
import br.com.meldaria.modelcore.helper.WmsHelper.EstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.WmsHelper.ItemTarefaPK;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LiberacaoOrdemCargaSPBean implements SessionBean {
	/**
	 * Container-supplied context, set in setSessionContext; throwsMGEExceptionRollingBack needs it
	 * to mark the transaction for rollback.
	 */
	private SessionContext context;
	
	/**
	 * Returns one SEPARACAO element per separation area found for all requested load orders. Areas
	 * are merged across orders, so an area appearing under two orders yields a single element.
	 */
	public void gerarResumoSeparacao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			Element ordensCarga = ctx.getRequestBody().getChild("ORDENSCARGA");
			// With an empty ORDENSCARGA element no RESUMOSEPARACAO element is added to the
			// response at all.
			if (ordensCarga.getChildren().size() > 0) {
				// Keyed by CODAREASEP; each value holds string versions of the aggregated columns,
				// so the running weight total is reparsed on every row.
				Map<BigDecimal, Map<String, String>> resumoSeparacaoMap = new HashMap<BigDecimal, Map<String, String>>();
				
				// Preparador da SQL (os parâmetros serão preenchidos no loop):
				NativeSql queResumoSeparacaoSql = new NativeSql(jdbc);
				// One prepared statement serves every load order in the loop, with only the named
				// parameters changing between executions.
				queResumoSeparacaoSql.setReuseStatements(true);
				queResumoSeparacaoSql.loadSql(LoaderSql.class, "queResumoSeparacao.sql");
				
				Iterator<Element> ite = ordensCarga.getChildren().iterator();
				while (ite.hasNext()) {
					Element ordemCargaElem = ite.next();
					BigDecimal codOrdemCarga = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "ORDEMCARGA");
					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODEMP");
					
					queResumoSeparacaoSql.setNamedParameter("ORDEMCARGA", codOrdemCarga);
					queResumoSeparacaoSql.setNamedParameter("CODEMP", codEmp);
					ResultSet rs = queResumoSeparacaoSql.executeQuery();
					while (rs.next()) {
						BigDecimal codAreaSep = rs.getBigDecimal("CODAREASEP");
						Map<String, String> atributosSeparacao = resumoSeparacaoMap.get(codAreaSep);
						if (atributosSeparacao == null) {
							atributosSeparacao = new HashMap<String, String>();
							resumoSeparacaoMap.put(codAreaSep, atributosSeparacao);
						}
						
						// PESOTOTAL accumulates across rows and orders: if area 5 returns 10.5 for
						// one order and 4 for another, the stored value becomes "14.5".
						BigDecimal pesoTotal = BigDecimal.ZERO;
						if (atributosSeparacao.get("PESOTOTAL") != null) {
							pesoTotal = new BigDecimal(atributosSeparacao.get("PESOTOTAL"));
						}
						atributosSeparacao.put("PESOTOTAL", pesoTotal.add(
								rs.getBigDecimal("PESOTOTAL")).toString());

						// Unlike the weight, LIBERADA, LIBERAREAB and QTDTAREFA are overwritten,
						// so the area keeps the values of the last row read for it.
						atributosSeparacao.put("LIBERADA", rs.getString("LIBERADA"));
						atributosSeparacao.put("LIBERAREAB", rs.getString("LIBERAREAB"));
						// QTDTAREFA must be non-null in the query result, since toString is called
						// on it directly.
						atributosSeparacao.put("QTDTAREFA", rs.getBigDecimal("QTDTAREFA").toString());
					}
					rs.close();
				}
				
				// Output order follows HashMap iteration over area codes, not the order of the
				// query rows.
				Element resumoSeparacaoElem = new Element("RESUMOSEPARACAO");
				Iterator<BigDecimal> ite1 = resumoSeparacaoMap.keySet().iterator();
				while (ite1.hasNext()) {
					BigDecimal codAreaSep = ite1.next();
					Map<String, String> resumoSep = resumoSeparacaoMap.get(codAreaSep);
					
					// Only the area's NOMEAREASEP is used from the AreaSeparacao entity, as the
					// description attribute.
					DynamicVO areaSepacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao", codAreaSep);
					Element separacaoElem = new Element("SEPARACAO");
					separacaoElem.setAttribute("AREASEP", codAreaSep.toString());
					separacaoElem.setAttribute("DESCRAREASEP", areaSepacaoVO.asString("NOMEAREASEP"));
					separacaoElem.setAttribute("PESOTOTAL", resumoSep.get("PESOTOTAL"));
					separacaoElem.setAttribute("LIBERADA", resumoSep.get("LIBERADA"));
					separacaoElem.setAttribute("LIBERAREAB", resumoSep.get("LIBERAREAB"));
					separacaoElem.setAttribute("QTDTAREFA", resumoSep.get("QTDTAREFA"));
					resumoSeparacaoElem.addContent(separacaoElem);
				}
				ctx.getBodyElement().addContent(resumoSeparacaoElem);
			}
		} catch (Exception e) {
			// Errors are rethrown as MGEModelException here without marking the transaction
			// rollback-only, unlike the dock and separation services.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Sets LIBERAREAB to "S" on each separation of each requested order that sits on the given
	 * CODDOCA. It passes a null area so liberarReabastecimento selects by dock.
	 */
	public void liberarReabastecimentos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element ordensCarga = ctx.getRequestBody().getChild("ORDENSCARGA");
			if (ordensCarga.getChildren().size() > 0) {
				Iterator<Element> ite = ordensCarga.getChildren().iterator();
				while (ite.hasNext()) {
					Element ordemCargaElem = ite.next();
					BigDecimal codOrdemCarga = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "ORDEMCARGA");
					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODEMP");
					BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODDOCA");
					
					liberarReabastecimento(dwfEntityFacade, null, codOrdemCarga, codEmp, codDoca);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reassigns each requested load order to the dock CODDOCADEST and fleet number NROFROTA. When
	 * the dock really changes, it also moves the order's separations and task destinations and
	 * updates both docks' SITUACAO.
	 */
	public void alterarDocaOrdensCarga(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			// The cache is registered before any WmsHelper call so that alterarEnderecoDestino can
			// use the same facade and JDBC; it is unregistered in finally.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			
			Element ordensCarga = ctx.getRequestBody().getChild("ORDENSCARGA");
			if (ordensCarga.getChildren().size() > 0) {
				// Returns a row if any task item of the order's separations has SITUACAO other
				// than 'A' or 'C'; a dock change is refused in that case.
				NativeSql verificaAreaSepIniciada = new NativeSql(jdbc);
				verificaAreaSepIniciada.appendSql(" SELECT SEP.NUSEPARACAO  ");
				verificaAreaSepIniciada.appendSql("  FROM ");
				verificaAreaSepIniciada.appendSql(" TGWSEP SEP ");
				verificaAreaSepIniciada.appendSql(" INNER JOIN TGWITT ITT ON(ITT.NUTAREFA = SEP.NUTAREFA) ");
				verificaAreaSepIniciada.appendSql(" WHERE ITT.SITUACAO NOT IN('A','C') AND ");
				verificaAreaSepIniciada.appendSql(" SEP.ORDEMCARGA = :ORDEMCARGA AND");
				verificaAreaSepIniciada.appendSql(" SEP.CODEMPOC = :CODEMP ");
				verificaAreaSepIniciada.appendSql(" GROUP BY SEP.NUSEPARACAO ");
				verificaAreaSepIniciada.setReuseStatements(true);
				Iterator<Element> ite = ordensCarga.getChildren().iterator();
				while (ite.hasNext()) {
					Element ordemCargaElem = ite.next();
					BigDecimal codOrdemCarga = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "ORDEMCARGA");
					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODEMP");
					BigDecimal codDocaAnt = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODDOCAORIG");
					BigDecimal codFrota = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "NROFROTA");
					BigDecimal codDocaNova = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODDOCADEST");

					PersistentLocalEntity docaAntEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDocaAnt);
					DynamicVO docaAntVO = (DynamicVO) docaAntEntity.getValueObject();
					
					PersistentLocalEntity docaNovaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDocaNova);
					DynamicVO docaNovaVO = (DynamicVO) docaNovaEntity.getValueObject();

					// Compares dock codes as ints, so sending the same dock as origin and
					// destination only updates CODDOCA and NROFROTA.
					boolean mudouDoca = (docaAntVO.asInt("CODDOCA") != docaNovaVO.asInt("CODDOCA"));
					
					PersistentLocalEntity ordemCargaEntity = 
							dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, codOrdemCarga });
					
					DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
					
					//Atualiza doca e nro da frota
					ordemCargaVO.setProperty("CODDOCA", docaNovaVO.asBigDecimal("CODDOCA"));
					ordemCargaVO.setProperty("NROFROTA", codFrota);
					// The order is updated before the availability checks below; if those throw,
					// the rollback-only mark is what undoes this write.
					ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
					
					if (mudouDoca) {
						// The destination must be in situation "L" before the order can move to
						// it.
						if (!docaNovaVO.asString("SITUACAO").equals("L")) {
							throw new Exception("Doca " + docaNovaVO.asInt("CODDOCA") + " não está disponível.");
						}
						
						verificaAreaSepIniciada.setNamedParameter("ORDEMCARGA", codOrdemCarga);
						verificaAreaSepIniciada.setNamedParameter("CODEMP", codEmp);
						ResultSet rs = verificaAreaSepIniciada.executeQuery();
						if (rs.next()) {
							throw new Exception("Não é póssível alterar a doca para a O.C " + codOrdemCarga + ", pois já existem tarefas iniciadas");
						}
						rs.close();
						
						// Atualiza a situação das docas
						if (docaNovaVO.asInt("CODDOCA") == MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida")) {
							docaNovaVO.setProperty("SITUACAO", "L");
						} else {
							docaNovaVO.setProperty("SITUACAO", "R");
						}
						docaNovaEntity.setValueObject((EntityVO) docaNovaVO);
						
						// Atualiza a separação ligada à OC e o endereço das tarefas de não devem ser feitas pela nota:
						Collection<PersistentLocalEntity> colSeparacoesEntity =
								dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", "this.ORDEMCARGA = ? AND this.CODEMPOC = ?", new Object[] { codOrdemCarga, codEmp }));
						
						// Gathers task items only from separations whose NUMNOTA is 0; every
						// separation of the order still gets the new CODDOCA and CODENDDOCA below.
						Collection<PersistentLocalEntity> colItensTarefa = new ArrayList<PersistentLocalEntity>();
						Iterator<PersistentLocalEntity> iteSeparacoesEntity = colSeparacoesEntity.iterator();
						while (iteSeparacoesEntity.hasNext()) {
							PersistentLocalEntity separacaoEntity = iteSeparacoesEntity.next();
							DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
							BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");
							if (separacaoVO.asInt("NUMNOTA") == 0) {
								Collection<PersistentLocalEntity> itensTarefaEntity =
										dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", nuTarefa));
								colItensTarefa.addAll(itensTarefaEntity);
							}
						
							separacaoVO.setProperty("CODDOCA", docaNovaVO.asBigDecimal("CODDOCA"));
							separacaoVO.setProperty("CODENDDOCA", docaNovaVO.asBigDecimal("CODEND"));
							separacaoEntity.setValueObject((EntityVO) separacaoVO);
						}
						// Task destinations move from the old dock's CODEND to the new dock's
						// CODEND only when at least one such item was collected.
						if (!colItensTarefa.isEmpty()) {
							WmsHelper.alterarEnderecoDestino(dwfEntityFacade, docaAntVO.asBigDecimal("CODEND"), colItensTarefa, docaNovaVO.asBigDecimal("CODEND"));
						}
						// The old dock is set back to "L" regardless of how many other orders may
						// still reference it.
						docaAntVO.setProperty("SITUACAO", "L");
						docaAntEntity.setValueObject((EntityVO) docaAntVO);
					}
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			
			WmsHelper.CacheCenter.unregistry();
		}
	}
	
	/**
	 * For each selected load order and each selected separation area, releases or cancels
	 * separation and releases restocking according to the area's flags. The RESUMO element must
	 * contain both ORDENSCARGA and AREASSEP children.
	 */
	public void liberarSeparacoes(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			
			// Ordens de carga marcadas para liberar:
			Element resumo = ctx.getRequestBody().getChild("RESUMO");
			Element ordensCarga = resumo.getChild("ORDENSCARGA");

			Element areasSeparacao = resumo.getChild("AREASSEP");
			// At least one area is required; the IllegalStateException is caught below and turned
			// into a rolled-back MGEModelException.
			if (areasSeparacao.getChildren().size() <= 0) {
				throw new IllegalStateException("Selecione pelo menos uma área se separação para que seja possível liberar as separações correspondentes.");
			}
			
			// Returns the area code if any task item for that area, company and order has SITUACAO
			// other than 'A' or 'C'; cancelling is refused in that case.
			NativeSql verificaAreaSepIniciada = new NativeSql(jdbc);
			verificaAreaSepIniciada.setReuseStatements(true);
			verificaAreaSepIniciada.appendSql(" SELECT SEP.CODAREASEP  ");
			verificaAreaSepIniciada.appendSql("  FROM ");
			verificaAreaSepIniciada.appendSql(" TGWSEP SEP ");
			verificaAreaSepIniciada.appendSql(" INNER JOIN TGWITT ITT ON(ITT.NUTAREFA = SEP.NUTAREFA) ");
			verificaAreaSepIniciada.appendSql(" WHERE ITT.SITUACAO NOT IN('A','C') AND ");
			verificaAreaSepIniciada.appendSql(" SEP.CODAREASEP = :AREASSEP AND ");
			verificaAreaSepIniciada.appendSql(" SEP.CODEMPOC = :CODEMP AND ");
			verificaAreaSepIniciada.appendSql(" SEP.ORDEMCARGA = :ORDEMCARGA ");
			verificaAreaSepIniciada.appendSql(" GROUP BY SEP.CODAREASEP ");
			
			Iterator<Element> ite = ordensCarga.getChildren().iterator();
			while (ite.hasNext()) {
				Element ordemCargaElem = ite.next();
				BigDecimal codOrdemCarga = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "ORDEMCARGA");
				BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODEMP");

				DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, codOrdemCarga });
				// The order's current dock is read once per order and checked only when a
				// separation is being released.
				DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", ordemCargaVO.asBigDecimal("CODDOCA"));

				Iterator<Element> iteSep = areasSeparacao.getChildren().iterator();
				while (iteSep.hasNext()) {
					Element areaSep = iteSep.next();
					BigDecimal codAreaSep = XMLUtils.getAttributeAsBigDecimal(areaSep, "AREASEP");
					// LIBERADA must be present on the area element; only exactly "S" counts as
					// release.
					boolean liberarSeparacao = XMLUtils.getAttributeAsString(areaSep, "LIBERADA").equals("S");
					// Releasing the separation implies releasing restocking too, so LIBERAREAB is
					// only consulted when LIBERADA is not "S".
					boolean liberarReabastecimento = liberarSeparacao || XMLUtils.getAttributeAsString(areaSep, "LIBERAREAB").equals("S");

					if (liberarReabastecimento) {
						liberarReabastecimento(dwfEntityFacade, codAreaSep, codOrdemCarga, codEmp, null);
					}
					if (liberarSeparacao) {
						// The split runs before the dock check; if the dock is the placeholder
						// one, the exception makes the rollback discard the split together with
						// the rest.
						WmsHelper.gerarSplitSeparacoes(codEmp, codOrdemCarga, codAreaSep, jdbc, dwfEntityFacade);

						if (docaVO.asInt("CODDOCA") == MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida")) {
							throw new Exception("Não é possível efetuar a liberação da O.C " + codOrdemCarga + " pois a doca utilizada é indefinida " + docaVO.asInt("CODDOCA"));
						}
					
						alterarLiberacaoOc(dwfEntityFacade, codAreaSep, codOrdemCarga, codEmp, liberarSeparacao);
						// Runs after LIBERADA has been set to "S" for the area's separations, with
						// the cache registered above available to insereItemPickingIntermediario.
						processaPickingIntermediario(codOrdemCarga, codEmp, codAreaSep, dwfEntityFacade, jdbc);
					} else {
						verificaAreaSepIniciada.setNamedParameter("AREASSEP", codAreaSep);
						verificaAreaSepIniciada.setNamedParameter("CODEMP", codEmp);
						verificaAreaSepIniciada.setNamedParameter("ORDEMCARGA", codOrdemCarga);
						ResultSet rs = verificaAreaSepIniciada.executeQuery();
						// Cancelling (LIBERADA not "S") is allowed only while no task item of that
						// area has started; otherwise the whole request fails and rolls back.
						if (rs.next()) {
							throw new Exception("Não é possível cancelar a liberação da área de separação " + rs.getBigDecimal("CODAREASEP") + " pois já existem tarefas iniciadas para essa área.");
						}
						rs.close();
						alterarLiberacaoOc(dwfEntityFacade, codAreaSep, codOrdemCarga, codEmp, liberarSeparacao);
					}
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Finds task items of the order and area that need an intermediate picking step (per
	 * queTarefasPickingIntermediario.sql). It routes them through one intermediate address and
	 * groups them by CODGEN. Each group gets its own corrective restocking task, whose items are
	 * then merged by agrupaTarefasPickingIntermediario.
	 */
	private void processaPickingIntermediario(BigDecimal ordemCarga, BigDecimal codEmp, BigDecimal codAreaSep, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		Map<BigDecimal, Collection<ItemTarefaPK>> itensTarefaPorGrupoEndereco = new HashMap<BigDecimal, Collection<ItemTarefaPK>>();
		
		NativeSql queTarefasPickingInterm = new NativeSql(jdbc);
		queTarefasPickingInterm.loadSql(LoaderSql.class, "queTarefasPickingIntermediario.sql");
		queTarefasPickingInterm.setNamedParameter("ORDEMCARGA", ordemCarga);
		queTarefasPickingInterm.setNamedParameter("CODEMP", codEmp);
		queTarefasPickingInterm.setNamedParameter("CODAREASEP", codAreaSep);
		
		ResultSet rsetItens = null;
		try {
			rsetItens = queTarefasPickingInterm.executeQuery();
			BigDecimal codEndPickingIntermediario = null;
			if (rsetItens.next()) {
				// Bloqueia a busca de picking intermediário disponível para a área de separação
				TXLock.getSingleton().lockResource("wms.busca.picking.intermediario.disponivel:" + codAreaSep);
				
				codEndPickingIntermediario = buscaPickingIntermediario(ordemCarga, codEmp, codAreaSep, jdbc);
				// A null or zero address means none is free and aborts the release; nothing is
				// locked or searched when the query returns no rows.
				if (BigDecimalUtil.getValueOrZero(codEndPickingIntermediario).intValue() == 0) {
					throw new Exception("Não há picking intermediário disponível para esta ordem de carga: " + ordemCarga + ".");
				}
				
				// Do-while because the first row was already consumed by the next() call above.
				do {
					// A null CODGEN is grouped under zero together with any real zero code.
					BigDecimal codGEn = BigDecimalUtil.getValueOrZero(rsetItens.getBigDecimal("CODGEN"));
					if (!itensTarefaPorGrupoEndereco.containsKey(codGEn)) {
						itensTarefaPorGrupoEndereco.put(codGEn, new ArrayList<ItemTarefaPK>());
					}

					itensTarefaPorGrupoEndereco.get(codGEn).add(
									new WmsHelper.ItemTarefaPK(
											rsetItens.getBigDecimal("NUTAREFA"),
											rsetItens.getBigDecimal("SEQUENCIA")
									)
							);
				} while (rsetItens.next());

				// Um reabastecimento por grupo de endereço..
				Iterator<Entry<BigDecimal, Collection<ItemTarefaPK>>> ite = itensTarefaPorGrupoEndereco.entrySet().iterator();
				while (ite.hasNext()) {
					Entry<BigDecimal, Collection<ItemTarefaPK>> entry = ite.next();
					
					Collection<ItemTarefaPK> itensTarefa = entry.getValue();
					BigDecimal nuTarefaReab = null;
					
					// Tratamento dos itens de tarefa para encontrar a troca de endereço
					Collection<DynamicVO> ittsPkIntermediario = new ArrayList<DynamicVO>();
					Iterator<ItemTarefaPK> ite2 = itensTarefa.iterator();
					while (ite2.hasNext()) {
						ItemTarefaPK ittPK = ite2.next();
						// The task is created lazily on the first item; because every group holds
						// at least one item, exactly one restocking task is created per CODGEN
						// group.
						if (nuTarefaReab == null) {
							nuTarefaReab = criaReabastecimentoPickingItermediario(ordemCarga, codEmp, dwfEntityFacade);
						}
						
						PersistentLocalEntity ittOld = ittPK.findEntity(dwfEntityFacade);
						ittsPkIntermediario.add(
								insereItemPickingIntermediario(nuTarefaReab, ittOld, 
										codEndPickingIntermediario, dwfEntityFacade)
						);
					}
					
					// Merging happens only after all items of the group have been inserted, since
					// it needs the full list to find equal product/address/unit/control
					// combinations.
					agrupaTarefasPickingIntermediario(nuTarefaReab, ittsPkIntermediario, dwfEntityFacade);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetItens);
			NativeSql.releaseResources(queTarefasPickingInterm);
		}
	}
	
	/**
	 * Merges the newly created intermediate-picking items of one restocking task when they share
	 * the key built by GrupoTarefas.generateKey. Groups of one item are left untouched.
	 */
	private void agrupaTarefasPickingIntermediario(
			BigDecimal nuTarefaReab, 
			Collection<DynamicVO> ittsPkIntermediario, 
			EntityFacade dwfEntityFacade) throws Exception {
		Map<String, GrupoTarefas> grupoTarefas = new HashMap<String, GrupoTarefas>();
		Iterator<?> ite2 = ittsPkIntermediario.iterator();
		while (ite2.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite2.next();
			String ittKey = GrupoTarefas.generateKey(ittVO);
			if (!grupoTarefas.containsKey(ittKey)) {
				GrupoTarefas grupo = new GrupoTarefas();
				grupo.setProperties(ittVO);
				grupoTarefas.put(ittKey, grupo);
			}
			
			grupoTarefas.get(ittKey).addItemTarefa(ittVO);
		}
		
		Iterator<Entry<String, GrupoTarefas>> ite21 = grupoTarefas.entrySet().iterator();
		while (ite21.hasNext()) {
			Entry<String, GrupoTarefas> entry2 = ite21.next();
			GrupoTarefas grupo = entry2.getValue();
			
			// A group of two or more items is replaced by one new item; a single item stays as it
			// is.
			boolean agruparItensTarefa = (grupo.getItensTarefa().size() > 1);
			if (agruparItensTarefa) {
				// Criando o ITT agrupado (baseando-se no primeiro ITT encontrado, para reaproveitar os campos importantes para o reabastecimento, e realizando o build clone para zerar os elementos desnecessários)
				DynamicVO ittModeloVO = grupo.getItensTarefa().iterator().next();
				DynamicVO ittAgrupadaVO = ittModeloVO.buildClone();
				ittAgrupadaVO.setPrimaryKey(null);
				ittAgrupadaVO.setProperty("NUTAREFA", nuTarefaReab);
				ittAgrupadaVO.setProperty("SEQUENCIA", null);
				// Quantity is the sum of QTDORIG of the group: items with 2, 3 and 5 give one item
				// with QTDORIG and QTDDEST 10.
				ittAgrupadaVO.setProperty("QTDORIG", grupo.getQtdTarefas());
				ittAgrupadaVO.setProperty("QTDDEST", grupo.getQtdTarefas());
				ProdutoVO prodVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", grupo.codProd, ProdutoVO.class);
				// QTDVOLPAD is recomputed from the summed quantity, converting from the group's
				// unit CODVOLORIG to the product's own CODVOL.
				ittAgrupadaVO.setProperty("QTDVOLPAD", WmsHelper.converteQuantidadePorUnidadeVolume(prodVO, grupo.getQtdTarefas(), grupo.codVol, prodVO.getCODVOL()));
				PersistentLocalEntity ittAgrupadaEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittAgrupadaVO);
				// Re-read after creation so the generated SEQUENCIA is available to
				// migraDependencias.
				ittAgrupadaVO = (DynamicVO) ittAgrupadaEntity.getValueObject();
				
				// Alterar TODAS as dependências para o nova ItemTarefa
				migraDependencias(grupo.getItensTarefa(), ittAgrupadaVO, dwfEntityFacade);
			}
			
			Iterator<?> ite3 = grupo.getItensTarefa().iterator();
			// The agruparItensTarefa test keeps single-item groups from being deleted.
			while (agruparItensTarefa && ite3.hasNext()) {
				// Apagar os ITT que foram agrupados
				DynamicVO ittVO = (DynamicVO) ite3.next();
				PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA") });
				ittEntity.remove();
			}
		}
	}
	
	/**
	 * Repoints every TarefaDependente row that references any of the merged items, on either side,
	 * to the grouped item. A row is deleted instead when an equivalent row already links the
	 * grouped item with the same counterpart, so repeated links collapse into one.
	 */
	private void migraDependencias(Collection<DynamicVO> ittsModelo, DynamicVO ittAgrupadaVO, EntityFacade dwfEntityFacade) throws Exception {
		Collection<DynamicVO> tdps = new ArrayList<DynamicVO>();
		Collection<DynamicVO> tdpsDep = new ArrayList<DynamicVO>();
		
		FinderWrapper tdpFinder = new FinderWrapper("TarefaDependente", "this.NUTAREFA = ? and this.SEQUENCIA = ?");
		FinderWrapper tdpDepFinder = new FinderWrapper("TarefaDependente", "this.NUTAREFADEP = ? and this.SEQUENCIADEP = ?");
		
		Iterator<DynamicVO> ite = ittsModelo.iterator();
		while (ite.hasNext()) {
			DynamicVO ittModeloVO = ite.next();
			
			// The same finder objects are reused with new arguments per item; the results are
			// collected first and changed only afterwards.
			tdpFinder.setFinderArguments(new Object[] { ittModeloVO.asBigDecimal("NUTAREFA"), ittModeloVO.asBigDecimal("SEQUENCIA") });
			tdps.addAll(dwfEntityFacade.findByDynamicFinder(tdpFinder));
			
			tdpDepFinder.setFinderArguments(new Object[] { ittModeloVO.asBigDecimal("NUTAREFA"), ittModeloVO.asBigDecimal("SEQUENCIA") });
			tdpsDep.addAll(dwfEntityFacade.findByDynamicFinder(tdpDepFinder));
		}
		
		// Alterar referências para novo ITT - tudo o que estiver nas chamadas, tem que ser chamado pelo ITT agrupado
		Iterator<?> ite1 = tdps.iterator();
		while (ite1.hasNext()) {
			PersistentLocalEntity tdp = (PersistentLocalEntity) ite1.next();
			
			DynamicVO tdpVO = (DynamicVO) tdp.getValueObject();
			try {
				// Está chamando aquele que será agrupado, usar apenas uma dependência
				dwfEntityFacade.findEntityByPrimaryKey("TarefaDependente", 
						new Object[] {
								tdpVO.asBigDecimal("NUTAREFADEP"), 
								tdpVO.asBigDecimal("SEQUENCIADEP"),
								ittAgrupadaVO.asBigDecimal("NUTAREFA"),
								ittAgrupadaVO.asBigDecimal("SEQUENCIA")
						}
				);
				
				tdp.remove();
			} catch (FinderException ignored) {
				tdpVO.setProperty("NUTAREFA", ittAgrupadaVO.asBigDecimal("NUTAREFA"));
				tdpVO.setProperty("SEQUENCIA", ittAgrupadaVO.asBigDecimal("SEQUENCIA"));
				tdp.setValueObject((EntityVO) tdpVO);
			}
		}
		
		// Alterar dependências para nova ItemTarefa
		Iterator<?> ite2 = tdpsDep.iterator();
		while (ite2.hasNext()) {
			PersistentLocalEntity tdpDep = (PersistentLocalEntity) ite2.next();
			
			DynamicVO tdpDepVO = (DynamicVO) tdpDep.getValueObject();
			try {
				// Está dependente desse agrupado
				dwfEntityFacade.findEntityByPrimaryKey("TarefaDependente", 
						new Object[] {
								ittAgrupadaVO.asBigDecimal("NUTAREFA"), 
								ittAgrupadaVO.asBigDecimal("SEQUENCIA"),
								tdpDepVO.asBigDecimal("NUTAREFA"), 
								tdpDepVO.asBigDecimal("SEQUENCIA")
						}
				);
				
				tdpDep.remove();
			} catch (FinderException ignored) {
				tdpDepVO.setProperty("NUTAREFADEP", ittAgrupadaVO.asBigDecimal("NUTAREFA"));
				tdpDepVO.setProperty("SEQUENCIADEP", ittAgrupadaVO.asBigDecimal("SEQUENCIA"));
				tdpDep.setValueObject((EntityVO) tdpDepVO);
			}
		}
	}
	
	/**
	 * Creates an open ("A") corrective restocking task tied to the load order with priority zero,
	 * stamped with the current user and time. It returns the task number read back from the
	 * created entity.
	 */
	private BigDecimal criaReabastecimentoPickingItermediario(BigDecimal ordemCarga, BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO tarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
		tarVO.setProperty("CODTAREFA", BigDecimal.valueOf(RessuprimentoHelper.TIPO_TAREFA_REABASTECIMENTO_CORRETIVO));
		tarVO.setProperty("SITUACAO", "A");
		tarVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		Timestamp now = TimeUtils.getNow();
		tarVO.setProperty("DTALTER", now);
		tarVO.setProperty("DTTAREFA", now);
		tarVO.setProperty("ORDEMCARGA", ordemCarga);
		tarVO.setProperty("CODEMPOC", codEmp);
		tarVO.setProperty("PRIORIDADE", BigDecimal.ZERO);
		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarVO);
		tarVO = (DynamicVO) tarEntity.getValueObject();
		
		return tarVO.asBigDecimal("NUTAREFA");
	}
	
	/**
	 * Returns the first column of the first row of quePickingIntermediario.sql, or null when the
	 * query yields no rows.
	 */
	private BigDecimal buscaPickingIntermediario(
			BigDecimal ordemCarga, 
			BigDecimal codEmp, 
			BigDecimal codAreaSep,
			JdbcWrapper jdbc) throws Exception {
		NativeSql quePkInt = new NativeSql(jdbc);
		quePkInt.loadSql(
				br.com.meldaria.mgewms.model.resources.LoaderSql.class, 
				"quePickingIntermediario.sql"
		);
		quePkInt.setNamedParameter("ORDEMCARGA", ordemCarga);
		quePkInt.setNamedParameter("CODEMPOC", codEmp);
		quePkInt.setNamedParameter("CODAREASEP", codAreaSep);
		
		ResultSet rset = quePkInt.executeQuery();
		BigDecimal codEnd = null;
		if (rset.next()) {
			codEnd = rset.getBigDecimal(1);
		}
		NativeSql.releaseResources(quePkInt);
		
		return codEnd;
	}
	
	/**
	 * Returns a single space when StringUtils.getEmptyAsNull gives null for the control value,
	 * otherwise the value trimmed, e.g. "  L1 " becomes "L1".
	 */
	public String getControle(String controle) {
		return (StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim());
	}
	
	/**
	 * Sets LIBERADA to "S" or "N" on every separation of the given area, order and company; with
	 * no matching separations nothing changes.
	 */
	private void alterarLiberacaoOc(EntityFacade dwfEntityFacade, BigDecimal codAreaSep, BigDecimal codOrdemCarga, BigDecimal codEmp, boolean liberar) throws Exception {
		// Atualiza a liberação das separações da área ligadas à OC
		Collection<PersistentLocalEntity> colSeparacoesEntity =
				dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", "this.CODAREASEP = ?  AND this.ORDEMCARGA = ? and this.CODEMPOC = ?", new Object[] { codAreaSep, codOrdemCarga, codEmp }));
		
		Iterator<PersistentLocalEntity> iteSeparacoesEntity = colSeparacoesEntity.iterator();
		while (iteSeparacoesEntity.hasNext()) {
			PersistentLocalEntity separacaoEntity = iteSeparacoesEntity.next();
			DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
			separacaoVO.setProperty("LIBERADA", (liberar ? "S" : "N"));
			separacaoEntity.setValueObject((EntityVO) separacaoVO);
		}
	}
	
	/**
	 * Sets LIBERAREAB to "S" on the order's separations still marked "N", filtered by area when
	 * codAreaSep is given and by dock otherwise. Already released separations are not touched
	 * again.
	 */
	private void liberarReabastecimento(EntityFacade dwfEntityFacade, BigDecimal codAreaSep, BigDecimal codOrdemCarga, BigDecimal codEmp, BigDecimal codDoca) throws Exception {
		Collection<PersistentLocalEntity> colSeparacoesEntity = null;

		// Libera o reabastecimento das separações ligadas à OC, pela área de separação ou pela doca:
		if (codAreaSep != null) {
			colSeparacoesEntity =
					dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", "this.CODAREASEP = ?  AND this.ORDEMCARGA = ? and this.CODEMPOC = ? AND this.LIBERAREAB = 'N'", new Object[] { codAreaSep, codOrdemCarga, codEmp }));
		} else {
			colSeparacoesEntity =
					dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", "this.CODDOCA = ?  AND this.ORDEMCARGA = ? and this.CODEMPOC = ? AND this.LIBERAREAB = 'N'", new Object[] { codDoca, codOrdemCarga, codEmp }));
		}
		
		Iterator<PersistentLocalEntity> it = colSeparacoesEntity.iterator();
		while (it.hasNext()) {
			PersistentLocalEntity separacaoEntity = it.next();
			DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
			separacaoVO.setProperty("LIBERAREAB", "S");
			separacaoEntity.setValueObject((EntityVO) separacaoVO);
		}
	}
	
	/**
	 * Turns one original task item into a two-step move through the intermediate address. The
	 * original item now starts at the intermediate address. A new item in the restocking task
	 * carries the goods from the original origin to that address. Returns the new item's value
	 * object.
	 */
	private DynamicVO insereItemPickingIntermediario(BigDecimal nuTarefaReabastecimento, PersistentLocalEntity itemTarefaOriginalEntity, BigDecimal codEndPickingIntermediario, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO itemTarefaOriginalVO = (DynamicVO) itemTarefaOriginalEntity.getValueObject();
		
		// Unit, origin address and the stock key are captured before CODENDORIGEM is overwritten,
		// because the new restocking item and the stock update need the old origin.
		String codVolOrig = itemTarefaOriginalVO.asString("CODVOLORIG");
		BigDecimal codEndOrig = itemTarefaOriginalVO.asBigDecimal("CODENDORIGEM");
		EstoqueEnderecoPK estOrigemOriginalPK = EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaOriginalVO);
		
		BigDecimal qtdOrig = itemTarefaOriginalVO.asBigDecimal("QTDORIG");
		BigDecimal qtdVolPad = itemTarefaOriginalVO.asBigDecimal("QTDVOLPAD");
		itemTarefaOriginalVO.setProperty("CODENDORIGEM", codEndPickingIntermediario);
		itemTarefaOriginalEntity.setValueObject((EntityVO) itemTarefaOriginalVO);
		
		// Movimentação de estoque (das tarefas para o picking intermediário)
		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater is shared through CacheCenter, so it is reset before each use to drop fields
		// left by a previous call. It is then loaded with equal pending entry and pending exit
		// quantities for the intermediate address.
		atualizador.reset();
		atualizador.setPK(estOrigemOriginalPK);
		atualizador.setCodEnd(codEndPickingIntermediario);
		atualizador.setEntPend(qtdOrig);
		atualizador.setEntPendVolPad(qtdVolPad);
		atualizador.setSaiPend(qtdOrig);
		atualizador.setSaiPendVolPad(qtdVolPad);
		atualizador.adicionarEstoque();

		// Item de tarefa do picking intermediário -> ITT Controlado 2:
		DynamicVO ittControlado2PickingIntermVO = itemTarefaOriginalVO.buildClone();
		ittControlado2PickingIntermVO.setPrimaryKey(null);
		ittControlado2PickingIntermVO.setProperty("NUTAREFA", nuTarefaReabastecimento);
		ittControlado2PickingIntermVO.setProperty("SEQUENCIA", null);
		ittControlado2PickingIntermVO.setProperty("CODVOLORIG", codVolOrig);
		ittControlado2PickingIntermVO.setProperty("CODVOLDEST", codVolOrig);
		ittControlado2PickingIntermVO.setProperty("CODENDORIGEM", codEndOrig);
		ittControlado2PickingIntermVO.setProperty("CODENDDESTINO", codEndPickingIntermediario);
		ittControlado2PickingIntermVO.setProperty("QTDORIG", qtdOrig);
		ittControlado2PickingIntermVO.setProperty("QTDDEST", qtdOrig);
		ittControlado2PickingIntermVO.setProperty("QTDVOLPAD", qtdVolPad);
		
		PersistentLocalEntity ittControlado2PickingInterm
									  = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittControlado2PickingIntermVO);
		ittControlado2PickingIntermVO = (DynamicVO) ittControlado2PickingInterm.getValueObject();
		// Rows that had the original item on the dependency side are moved to the new restocking
		// item, and then a dependency between the original item and the new one is added with the
		// new item's QTDDEST.
		Collection<?> dependencias = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper(
						"TarefaDependente", 
						"this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?", 
						new Object[] { 
								itemTarefaOriginalVO.asBigDecimal("NUTAREFA"),
								itemTarefaOriginalVO.asBigDecimal("SEQUENCIA")
						}
				)
		);
		
		Iterator<?> ite = dependencias.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity tdpEntity = (PersistentLocalEntity) ite.next();
			DynamicVO tdpVO = (DynamicVO) tdpEntity.getValueObject();
			tdpVO.setProperty("NUTAREFADEP", ittControlado2PickingIntermVO.asBigDecimal("NUTAREFA"));
			tdpVO.setProperty("SEQUENCIADEP", ittControlado2PickingIntermVO.asBigDecimal("SEQUENCIA"));
			tdpEntity.setValueObject((EntityVO) tdpVO);
		}
		
		WmsHelper.insereDependencia(
				itemTarefaOriginalVO.asBigDecimal("NUTAREFA"),
				itemTarefaOriginalVO.asBigDecimal("SEQUENCIA"),
				ittControlado2PickingIntermVO.asBigDecimal("NUTAREFA"),
				ittControlado2PickingIntermVO.asBigDecimal("SEQUENCIA"),
				ittControlado2PickingIntermVO.asBigDecimal("QTDDEST"),
				dwfEntityFacade
		);
		
		// Clears the session cache for EstoqueEndereco so later reads see the stock changed by the
		// updater above.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
		return ittControlado2PickingIntermVO;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Marks the container transaction rollback-only before rethrowing, so all entity writes made
	 * during the service call are discarded.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Accumulates the intermediate-picking items that share product, origin address, origin unit
	 * and trimmed control. It also keeps the sum of their QTDORIG.
	 */
	private static class GrupoTarefas {
		private Collection<DynamicVO> itensTarefa = new ArrayList<DynamicVO>();
		private BigDecimal qtdTarefas = BigDecimal.ZERO;

		private BigDecimal codProd;
		private BigDecimal codEnd;
		private String codVol;
		private String controle;
		
		public GrupoTarefas() {}
		
		/**
		 * Builds the grouping key, e.g. CODPROD 100, no CODENDORIGEM and CODVOLORIG "UN" give
		 * "100|0|UN|" followed by the trimmed CONTROLE. A null origin address counts as 0 here.
		 */
		public static String generateKey(DynamicVO itemTarefaVO) {
			StringBuffer key = new StringBuffer();
			key.append(itemTarefaVO.asBigDecimal("CODPROD"));
			key.append("|").append(itemTarefaVO.asBigDecimalOrZero("CODENDORIGEM"));
			key.append("|").append(itemTarefaVO.asString("CODVOLORIG"));
			key.append("|").append(ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE")));

			return key.toString();
		}
		
		/**
		 * Fields are taken from the first item added to the group; codProd and codVol are read by
		 * agrupaTarefasPickingIntermediario for the unit conversion.
		 */
		public void setProperties(DynamicVO itemTarefaVO) {
			this.codProd = itemTarefaVO.asBigDecimal("CODPROD");
			this.codEnd = itemTarefaVO.asBigDecimalOrZero("CODENDORIGEM");
			this.codVol = itemTarefaVO.asString("CODVOLORIG");
			this.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));			
		}
		
		public void addItemTarefa(DynamicVO itemTarefaVO) {
			this.itensTarefa.add(itemTarefaVO);
			// A null QTDORIG adds zero to the group total.
			this.qtdTarefas = this.qtdTarefas.add(itemTarefaVO.asBigDecimalOrZero("QTDORIG"));
		}
		
		public Collection<DynamicVO> getItensTarefa() {
			return this.itensTarefa;
		}
		
		public BigDecimal getQtdTarefas() {
			return this.qtdTarefas;
		}
	}
}
