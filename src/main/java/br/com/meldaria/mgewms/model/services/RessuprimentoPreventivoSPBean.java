/*
 * Session bean serving two XML requests that build and confirm replenishment task items. Both
 * methods open a Jape session and a JDBC session on the DWF facade and register them in the
 * WmsHelper cache. The boolean parameter "mgewms.habilita.nova.rotina.ressuprimento" then picks
 * RessuprimentoHelperNew or RessuprimentoHelper. montarTarefaRessuprimento turns each "param"
 * child into "itemTarefa" elements with summed M3 and PESOLIQ totals and a return message.
 * confirmarTarefaRessuprimento builds ItemTarefaVO objects from the params and writes "true" or
 * "false". On failure only confirmation marks the container transaction rollback-only, using the
 * context stored by setSessionContext.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelper;
import br.com.meldaria.mgewms.model.helpper.RessuprimentoHelperNew;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RessuprimentoPreventivoSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and read only by
	 * throwsMGEExceptionRollingBack, so a failing confirmation can mark the transaction
	 * rollback-only.
	 */
	private SessionContext context;
	
	/**
	 * Gera os itens de tarefa de ressuprimento para os produtos informados e preenche o corpo da resposta
	 * 
	 * @param ctx ServiceContext
	 */
	@SuppressWarnings("unchecked")
	public void montarTarefaRessuprimento(ServiceContext ctx) throws MGEModelException {
		// The handle and wrapper are declared before the try so the finally block can reach
		// whatever was opened, even if a later open step throws.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper(); 
			jdbc.openSession();
			// The facade and JDBC wrapper stay registered in the WmsHelper cache for the whole
			// call and are removed in the finally block, so the registration does not outlive the
			// request.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);				
			Element itensTarefaRessuprimento = new Element("itensTarefaRessuprimento");
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			// The flag is read once per call and decides both which helper is built and which loop
			// branch runs, so only the matching helper variable is ever non-null.
			boolean usaNovaRotinaRessuprimento = MGECoreParameter.getParameterAsBoolean("mgewms.habilita.nova.rotina.ressuprimento");
			RessuprimentoHelper ressuprimentoHelper = null;
			RessuprimentoHelperNew ressuprimentoHelperNew = null;
			if (usaNovaRotinaRessuprimento) {
				ressuprimentoHelperNew = new RessuprimentoHelperNew(dwfEntityFacade, jdbc);
			} else {
				ressuprimentoHelper = new RessuprimentoHelper();
			}
			Element param;
			RessuprimentoHelper.RessuprimentoInfoParameter ressuprimentoInfo;
			Collection<Map<String, Object>> tarefaRessuprimentoPorEndereco;
			Collection<ItemTarefaVO> tarefasRessuprimentoPorEnderecoVO;
			Element itemTarefa;
			// Running totals over every generated item of every param, written as attributes on
			// the root element after the loop.
			BigDecimal m3Total = BigDecimal.ZERO;
			BigDecimal pesoLiqTotal = BigDecimal.ZERO;
			// Each "param" child counts as one product; the count is compared with
			// qtdTarefasGeradas to choose the return message.
			int qtdProdutos = parametrosElem.getChildren("param").size();
			int qtdTarefasGeradas = 0;
			for (Object element : parametrosElem.getChildren("param")) {
				param = (Element) element;
				if (usaNovaRotinaRessuprimento) {
					RessuprimentoHelperNew.RessuprimentoInfoParameter ressuprimentoInfo1 = ressuprimentoHelperNew.buildRessuprimentoManualInfo(param);
					// The info is marked as manual before processarReabastecimento receives it.
					ressuprimentoInfo1.isRessuprimentoManual = true;
					tarefasRessuprimentoPorEnderecoVO = ressuprimentoHelperNew.processarReabastecimento(ressuprimentoInfo1);
					// The counter rises by at most one per param, whatever the number of items: a
					// param that yields 3 items adds 1, and one that yields none adds 0, so it
					// never exceeds qtdProdutos.
					qtdTarefasGeradas = (tarefasRessuprimentoPorEnderecoVO.size() > 0) ? (qtdTarefasGeradas + 1) : qtdTarefasGeradas;
					for (ItemTarefaVO itemTarefaRessuprimentoVO : tarefasRessuprimentoPorEnderecoVO) {
						itemTarefa = new Element("itemTarefa");
						// Copies every property the VO iterates over as an attribute named after
						// its field.
						for(Iterator<?> iterator = itemTarefaRessuprimentoVO.iterator(); iterator.hasNext();) {
							VOProperty property = (VOProperty) iterator.next();
							String fieldName = property.getName();
							XMLUtils.setAttibuteValue(itemTarefa, fieldName, itemTarefaRessuprimentoVO.getProperty(fieldName));
						}
						// These named properties, including the joined product, user and address
						// fields, are written explicitly with getProperty so the response carries
						// them under these names alongside the iterated fields.
						XMLUtils.setAttibuteValue(itemTarefa, "M3", itemTarefaRessuprimentoVO.getProperty("M3"));
						XMLUtils.setAttibuteValue(itemTarefa, "PESOLIQ", itemTarefaRessuprimentoVO.getProperty("PESOLIQ"));
						XMLUtils.setAttibuteValue(itemTarefa, "Produto_MARCA", itemTarefaRessuprimentoVO.getProperty("Produto_MARCA"));
						XMLUtils.setAttibuteValue(itemTarefa, "Produto_DESCRPROD", itemTarefaRessuprimentoVO.getProperty("Produto_DESCRPROD"));
						XMLUtils.setAttibuteValue(itemTarefa, "Usuario_NOMEUSU", itemTarefaRessuprimentoVO.getProperty("Usuario_NOMEUSU"));
						XMLUtils.setAttibuteValue(itemTarefa, "EnderecoOrigem_DESCREND", itemTarefaRessuprimentoVO.getProperty("EnderecoOrigem_DESCREND"));
						XMLUtils.setAttibuteValue(itemTarefa, "EnderecoOrigem_ENDERECO", itemTarefaRessuprimentoVO.getProperty("EnderecoOrigem_ENDERECO"));
						XMLUtils.setAttibuteValue(itemTarefa, "EnderecoOrigem_ORDEM", itemTarefaRessuprimentoVO.getProperty("EnderecoOrigem_ORDEM"));
						XMLUtils.setAttibuteValue(itemTarefa, "EnderecoDestino_DESCREND", itemTarefaRessuprimentoVO.getProperty("EnderecoDestino_DESCREND"));
						XMLUtils.setAttibuteValue(itemTarefa, "EnderecoDestino_ENDERECO", itemTarefaRessuprimentoVO.getProperty("EnderecoDestino_ENDERECO"));
						XMLUtils.setAttibuteValue(itemTarefa, "EnderecoDestino_ORDEM", itemTarefaRessuprimentoVO.getProperty("EnderecoDestino_ORDEM"));
						// asBigDecimalOrZero makes an item with no M3 or PESOLIQ add zero instead
						// of failing the sum.
						m3Total = m3Total.add(itemTarefaRessuprimentoVO.asBigDecimalOrZero("M3"));
						pesoLiqTotal = pesoLiqTotal.add(itemTarefaRessuprimentoVO.asBigDecimalOrZero("PESOLIQ"));
						itensTarefaRessuprimento.addContent(itemTarefa);
					}					
				} else {
					// The older routine returns each item as a map from attribute name to value,
					// and every entry becomes an attribute.
					ressuprimentoInfo = RessuprimentoHelper.RessuprimentoInfoParameter.montaRessuprimentoInfo(param);
					tarefaRessuprimentoPorEndereco = ressuprimentoHelper.gerarItemTarefaRessuprimento(ressuprimentoInfo, jdbc, dwfEntityFacade);
					qtdTarefasGeradas = (tarefaRessuprimentoPorEndereco.size() > 0) ? (qtdTarefasGeradas + 1) : qtdTarefasGeradas;
					for (Map<String, Object> itemTarefaRessuprimento : tarefaRessuprimentoPorEndereco) {
						itemTarefa = new Element("itemTarefa");
						for (Map.Entry<String, Object> entry : itemTarefaRessuprimento.entrySet()) {
							XMLUtils.setAttibuteValue(itemTarefa, entry.getKey(), entry.getValue());
							// The casts expect BigDecimal values under M3 and PESOLIQ;
							// getValueOrZero turns null into zero, so items with M3 1.5 and null
							// give m3Total 1.5.
							if ("M3".equals(entry.getKey())) {
								m3Total = m3Total.add(BigDecimalUtil.getValueOrZero((BigDecimal) entry.getValue()));
							} else if ("PESOLIQ".equals(entry.getKey())) {
								pesoLiqTotal = pesoLiqTotal.add(BigDecimalUtil.getValueOrZero((BigDecimal) entry.getValue()));
							}
						}
						itensTarefaRessuprimento.addContent(itemTarefa);						
					}
				}
			}
			
			XMLUtils.setAttibuteValue(itensTarefaRessuprimento, "M3TOTAL", m3Total);
			XMLUtils.setAttibuteValue(itensTarefaRessuprimento, "PESOLIQTOTAL", pesoLiqTotal);
			String mensagemRetorno = "";
			// Zero items for every param gives msgNenhumaTarefaGerada, and so does a request with
			// no param children (0 == 0). Some params without items give
			// msgAlgumasTarefasNaoGeradas, e.g. 3 params of which 2 yield items. When every param
			// yields items the message stays empty.
			if (qtdTarefasGeradas == 0) {
				mensagemRetorno = I18nServerSideBundle.getString("msgNenhumaTarefaGerada", RessuprimentoPreventivoSPBean.class);
			} else if (qtdProdutos != qtdTarefasGeradas) {
				mensagemRetorno = I18nServerSideBundle.getString("msgAlgumasTarefasNaoGeradas", RessuprimentoPreventivoSPBean.class);
			}
			XMLUtils.setAttibuteValue(itensTarefaRessuprimento, "MENSAGEM_RETORNO", mensagemRetorno);
			// The root element reaches the response body only when the whole loop has succeeded.
			ctx.getBodyElement().addContent(itensTarefaRessuprimento);			
		} catch (Exception e) {
			// Rethrown as an MGEModelException without marking the transaction for rollback,
			// unlike confirmarTarefaRessuprimento.
			MGEModelException.throwMe(e);
		} finally {
			// Cleanup runs on success and failure alike: cache registration first, then the JDBC
			// session, then the Jape session.
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	

	/**
	 * Confirma as tarefas de ressuprimento informadas
	 * 
	 * @param ctx
	 */
	public void confirmarTarefaRessuprimento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			jdbc = dwfEntityFacade.getJdbcWrapper(); 
			jdbc.openSession();
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);				
			// One VO is built per param, and all are collected before either helper runs, so a
			// param that fails to parse stops the call before anything is confirmed.
			Collection<ItemTarefaVO> itensTarefa = new ArrayList<>();
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			Element param;
			for (Object element : parametrosElem.getChildren("param")) {
				param = (Element) element;
				BigDecimal codExecutante = XMLUtils.getAttributeAsBigDecimal(param, "codExecutante");
				BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(param, "codProd") ;
				BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmp");
				// codLocal is the only numeric attribute read with the OrZero variant, so an
				// absent codLocal becomes zero.
				BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimalOrZero(param, "codLocal");
				BigDecimal codEndOrigem = XMLUtils.getAttributeAsBigDecimal(param, "codEndOrigem");
				BigDecimal codEndDestino = XMLUtils.getAttributeAsBigDecimal(param, "codEndDestino");
				BigDecimal qtdOrigem = XMLUtils.getAttributeAsBigDecimal(param, "qtdOrigem");
				BigDecimal qtdDestino = XMLUtils.getAttributeAsBigDecimal(param, "qtdDestino");
				String codVolOrigem = XMLUtils.getAttributeAsString(param, "codVolOrigem");
				String codVolDestino = XMLUtils.getAttributeAsString(param, "codVolDestino");
				// The raw "controle" attribute goes through WmsHelper.getControle before it is
				// stored on the item.
				String controle = WmsHelper.getControle(XMLUtils.getAttributeAsString(param, "controle"));
				// Starting from the entity's default value object means fields not set below keep
				// the "ItemTarefa" defaults.
				ItemTarefaVO itemTarefaVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
				itemTarefaVO.setCODENDORIGEM(codEndOrigem);
				itemTarefaVO.setCODENDDESTINO(codEndDestino);
				itemTarefaVO.setCODPROD(codProd);
				itemTarefaVO.setQTDORIG(qtdOrigem);
				itemTarefaVO.setCODVOLORIG(codVolOrigem) ;
				itemTarefaVO.setQTDDEST(qtdDestino) ;
				itemTarefaVO.setCODVOLDEST(codVolDestino) ;
				// Every item built here gets SITUACAO "A", whatever the request carries.
				itemTarefaVO.setSITUACAO("A");
				itemTarefaVO.setCODEMP(codEmp) ;
				itemTarefaVO.setCODLOCAL(codLocal);
				itemTarefaVO.setCONTROLE(controle) ;
				itemTarefaVO.setCODUSUEXEC(codExecutante);
				itensTarefa.add(itemTarefaVO);
			}
			boolean confirmouTarefas = false;
			// The new helper receives the facade and wrapper in its constructor plus two false
			// flags; the old one receives them on the call. Both act on behalf of the current
			// authenticated user.
			if (MGECoreParameter.getParameterAsBoolean("mgewms.habilita.nova.rotina.ressuprimento")) {
				RessuprimentoHelperNew ressuprimentoHelper = new RessuprimentoHelperNew(dwfEntityFacade, jdbc);
				confirmouTarefas = ressuprimentoHelper.confirmarTarefasRessuprimento(itensTarefa,AuthenticationInfo.getCurrent().getUserID(),false,false);
			} else {
				RessuprimentoHelper ressuprimentoHelper = new RessuprimentoHelper();
				confirmouTarefas = ressuprimentoHelper.confirmarTarefasRessuprimento(itensTarefa,AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade, jdbc);
			}
			// The body receives the plain text "true" or "false" rather than an element.
			if (!confirmouTarefas) {
				ctx.getBodyElement().addContent("false");
			} else {
				ctx.getBodyElement().addContent("true");
			}
		} catch (Exception e) {
			// Unlike montarTarefaRessuprimento, a failure here marks the container transaction
			// rollback-only before rethrowing.
			throwsMGEExceptionRollingBack(e);
		} finally {
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
    /**
     * Marca a transação para rollback e relança a exceção.
     * @param e
     * @throws MGEModelException
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        // The rollback mark is set before throwMe so it is in place before control leaves the
        // method.
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

	/**
	 * Keeps the container's context in the field that throwsMGEExceptionRollingBack uses.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * No lifecycle work is needed: the only instance state is the context, and every database
	 * resource is opened and closed within a single request.
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException { }

	@Override
	public void ejbActivate() throws EJBException, RemoteException { }

	@Override
	public void ejbPassivate() throws EJBException, RemoteException { }

	
}
