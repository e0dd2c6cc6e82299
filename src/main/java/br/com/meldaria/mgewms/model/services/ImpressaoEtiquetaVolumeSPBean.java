/*
 * Serves volume-label requests as a session bean through three operations: one hands the client a
 * jrxml template read from the classpath, one renders a preview and one prints. Each opens a
 * JapeSession for the call and closes it in finally. The preview and print paths also open a JDBC
 * session on the DWF facade's wrapper and give both to ImpressaoEtiquetaHelper. Generated files go
 * back as a SessionFile stored in the parent HTTP session under a fresh key, and only that key
 * appears in the response body. Only a failed print marks the container transaction for rollback,
 * using the SessionContext the container sets.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgewms.model.helpper.ImpressaoEtiquetaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.FileAndStreamUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class ImpressaoEtiquetaVolumeSPBean implements SessionBean {

	/**
	 * Set by the container in setSessionContext and read only by throwsMGEExceptionRollingBack, so
	 * it must be set before a print can fail or the rollback path has no context to use.
	 */
	private SessionContext context;

	public void baixarModeloPadrao(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			byte[] bytes = FileAndStreamUtils
					.readBytes(
							this.getClass().getClassLoader().getResourceAsStream("br/com/meldaria/mgewms/model/templates/modeloEtiquetaVolume.jrxml"));

			// A missing resource yields no bytes; this turns that into a named error, which the
			// catch below passes to MGEModelException.throwMe like any other failure.
			if (bytes == null) {
				throw new IllegalStateException("Resource não encontrado: br/com/meldaria/mgewms/model/templates/modeloEtiquetaVolume.jrxml");
			}

			SessionFile file = SessionFile.createSessionFile("modeloEtiquetaVolume.jrxml", "application/jrxml", bytes);

			// The key is the file name plus a generated ID, and the client gets only this key
			// back, never the template bytes.
			String chaveModelo = "modeloEtiquetaVolume.jrxml_" + UIDGenerator.getNextID();
			// Stores the file in the parent session returned by getSessaoPai rather than in the
			// request's own session.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chaveModelo, file);

			Element chaveModeloPadrao = new Element("chaveModeloPadrao");
			chaveModeloPadrao.setText(chaveModelo);
			ctx.getBodyElement().addContent(chaveModeloPadrao);

		} catch (Exception e) {
			// Any failure, including the missing template, goes to throwMe without marking
			// rollback, since this path writes nothing but the session attribute.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the IDREV ids under params, has the helper build a preview SessionFile, and returns
	 * its session key as the valor attribute of a chave element.
	 */
	public void previsualizarEtiquetas(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The wrapper is opened before the helper is built, so the helper gets a live JDBC
			// session; finally closes it even when the helper fails.
			jdbc.openSession();

			// A request body without a params child fails here, before any id is read.
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// Each IDREV child becomes one BigDecimal, so children with 10 and 11 give the
			// collection [10, 11].
			Collection<BigDecimal> idEtiquetas = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "IDREV");

			// An empty selection is rejected before the helper is built, so no preview file is
			// created or stored.
			if (idEtiquetas.isEmpty()) {
				throw new Exception("Nenhuma etiqueta selecionada para pré-visualização.");
			}

			ImpressaoEtiquetaHelper impEtiquetaHelper = new ImpressaoEtiquetaHelper(dwfEntityFacade, jdbc);
			SessionFile sessionFile = impEtiquetaHelper.gerarPrevisualizacaoEtiquetas(idEtiquetas);

			String chave = "etiquetaVolume_" + UIDGenerator.getNextID();
			HttpSession coreSession = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			coreSession.setAttribute(chave, sessionFile);

			Element chaveElement = new Element("chave");
			chaveElement.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chaveElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			// jdbc is still null if the failure came before getJdbcWrapper, and closeSession
			// receives that null as it is.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Takes the same IDREV input as the preview, but has the helper print and returns the count it
	 * reports as the quantidadeEtiquetas attribute of a quantidade element.
	 */
	public void imprimirEtiquetas(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<BigDecimal> etiquetas = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "IDREV");

			if (etiquetas.isEmpty()) {
				throw new Exception("Nenhuma etiqueta selecionada para impressão.");
			}

			ImpressaoEtiquetaHelper impEtiquetaHelper = new ImpressaoEtiquetaHelper(dwfEntityFacade, jdbc);

			Element quantidadeElement = new Element("quantidade");
			// The helper's return value is turned into text as is; for example, a return of 3
			// gives quantidadeEtiquetas="3".
			quantidadeElement.setAttribute("quantidadeEtiquetas", String.valueOf(impEtiquetaHelper.imprimirEtiquetas(etiquetas)));
			ctx.getBodyElement().addContent(quantidadeElement);

		} catch (Exception e) {
			// Unlike the other two operations, this marks the transaction rollback-only before
			// rethrowing, so nothing the helper wrote before failing is committed.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The lifecycle callbacks hold nothing, because each operation opens and closes its own
	 * sessions within the call.
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * Rollback is marked before throwMe is called; with no context set, this fails before the
	 * original error can be rethrown.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
