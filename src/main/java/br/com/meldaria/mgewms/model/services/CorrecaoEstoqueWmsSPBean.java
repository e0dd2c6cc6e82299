/*
 * Session bean that runs one stock correction. It reads CODPROD and NUIVT from the correcaoEstoque
 * request element and runs WmsHelper.ajustaEstoqueMgeWms under a transaction lock, then writes the
 * returned count as a correcoes element. The Jape session, the JDBC wrapper and the WmsHelper
 * cache registration are all undone in finally. On any failure the container transaction is marked
 * rollback-only before the error is rethrown.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CorrecaoEstoqueWmsSPBean implements SessionBean {
	/**
	 * The container context must be set through setSessionContext before a failing call, because
	 * the rollback path uses it.
	 */
	private SessionContext ctx;

	public void corrigeEstoqueMgeWms(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			// Every call uses the same fixed lock name, whatever the product or inventory.
			TXLock.getSingleton().lockResource( CorrecaoEstoqueWmsSPBean.class.getName() + ":ajustaEstoqueWms");
			
			// A request without a correcaoEstoque child fails here and goes to the rollback path.
			Element correcaoEstoque = XMLUtils.getRequiredChild(ctx.getRequestBody(), "correcaoEstoque");
			
			BigDecimal codProd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(correcaoEstoque, "CODPROD"));
			BigDecimal nuIvt = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(correcaoEstoque, "NUIVT"));

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// The facade and this JDBC wrapper are registered in WmsHelper's cache center before
			// the helper is created.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

			WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
			// The helper runs as the current authenticated user, and its returned count is what
			// goes into the response.
			int nroCorrecoes = helper.ajustaEstoqueMgeWms(nuIvt, codProd);
			
			Element correcoes = new Element("correcoes");
			XMLUtils.setText(correcoes, nroCorrecoes);
			ctx.getBodyElement().addContent(correcoes);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			// Cleanup runs on both success and failure: the helper cache is unregistered first,
			// then the JDBC session and the Jape session are closed.
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}
	
	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marking the transaction rollback-only before rethrowing means changes made before the error
	 * are not committed by the container.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
