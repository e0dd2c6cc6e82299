/*
 * Scheduled job that takes pending storage items from a GeradorTarefaArmazenagemQueue and, for
 * each one, posts an XML request to the receiving-task service on the same server. onSchedule
 * finds the local HTTP port with getServerPort and logs in once with realizarLogin. For each item
 * it builds the request with getPostMethod and getXmlServico, holding a ResourceLock named after
 * the receipt number. A failed request is printed and the loop moves on to the next item. Other
 * exceptions stop the run and are rethrown through MGEModelException.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.mgewms.model.queue.GeradorTarefaArmazenagemQueue;
import br.com.meldaria.modelcore.MGEModelException;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.XMLUtils;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.naming.InitialContext;

import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Element;

public abstract class AgendadorTarefasArmazenagemJobBean implements SessionBean {
	
	public String getScheduleConfig() throws Exception //Define a periodicidade da execução
	{
		return "&60000";
	}

	public void onSchedule() throws Exception
	{
		try {
			GeradorTarefaArmazenagemQueue tarefaArmazenagemQueue = new GeradorTarefaArmazenagemQueue();
			List<GeradorTarefaArmazenagemQueue.QueueItem> listQueueItem  = tarefaArmazenagemQueue.drain();
			
			// A null or empty result ends the run before any port lookup, login or HTTP traffic.
			if(listQueueItem == null || listQueueItem.isEmpty())
				return;
			
			// Every request goes back to this same server over localhost, on the port that
			// getServerPort resolves and caches.
			String localhost = "http://localhost:"+getServerPort();
			
			HttpClient httpclient = new HttpClient();
			// There is one login per run, and the returned session id goes into every service URL
			// that getPostMethod builds for the loop below.
			String sessionID = realizarLogin(localhost, httpclient);
			
			PostMethod method;
			StringRequestEntity stringEntity;
			
			for (GeradorTarefaArmazenagemQueue.QueueItem queueItem : listQueueItem) {
				
				// The lock name is a fixed prefix plus the receipt number, so items with the same
				// receipt use the same lock name.
				ResourceLock.LockHandle lkHnd = ResourceLock.getLock("AgendadorTarefasJobBean" + queueItem.getNuRecebimento());
				
				try {
				method = getPostMethod(localhost,sessionID);

				stringEntity = getServiceRequestEntity(queueItem);
				// The Content-length header is taken from the entity's own length before the
				// entity is attached.
				method.addRequestHeader("Content-length", String.valueOf(stringEntity.getContentLength()));
				method.setRequestEntity(stringEntity);

				try {
					// The response status and body are not inspected, so a call counts as done
					// once executeMethod returns without throwing.
					httpclient.executeMethod(method);
					ResourceLock.release(lkHnd);
				} catch (Exception e) {
					// A transport error for one item is only printed, and the loop continues with
					// the next item.
					e.printStackTrace();
				}
				finally{
					// The connection is released whether or not the call succeeded, so the shared
					// HttpClient can reuse it for the next item.
					method.releaseConnection();
				}
				} finally {
					// The outer finally releases the lock even when building the XML body or the
					// request throws.
					ResourceLock.release(lkHnd);
				}
			}

		} catch (Exception e) {
			// Errors from draining the queue, logging in or building a request reach this catch
			// and are rethrown as MGEModelException.
			MGEModelException.throwMe(e);
		}
	}

	private PostMethod getPostMethod(String localhost, String sessionID) {
		// The service name in this URL must match the serviceName attribute set in getXmlServico,
		// and the session id from the login travels as the mgeSession parameter.
		String serviceLink = localhost+"/mgewms/service.sbr?serviceName=TarefasRecebimentoSP.gerarTarefasRecebimento&application=TarefasRecebimento&mgeSession="+sessionID+"&resourceID=br.com.meldaria.wms.TarefasRecebimento";
		PostMethod method = new PostMethod(serviceLink);
		// The body is declared as ISO-8859-1 XML.
		method.addRequestHeader("Content-Type", "text/xml;charset=ISO-8859-1"); 
        method.addRequestHeader("Accept", "text/html,application/xhtml+xm\u0085plication/xml;q=0.9,*/*;q=0.8");
        method.addRequestHeader("Accept-Language","pt-BR,pt;q=0.8,en-US;q=0.5,en;q=0.3");
        method.addRequestHeader("Accept-Encoding", "gzip, deflate");
        method.addRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:57.0) Gecko/20100101 Firefox/57.0");
		return method;
	}
	
	// Logs in through the DWR controller as the user of the settings mgewms.armazenagem.usuario and
	// mgewms.armazenagem.senha (default sup, empty) and returns the JSESSIONID cookie, or null on failure
	private String realizarLogin(String localhost, HttpClient httpClient){
		 String serviceLink = localhost+"/mge/dwr/exec/DWRController.execute.dwr";
		 PostMethod method = new PostMethod(serviceLink);

		 // The body uses DWR's plain-text call format: one call with one field per line, where
		 // c0-param0 is an object whose fields reference the string entries c0-e1 to c0-e3.
		 StringBuffer serviceRequest = new StringBuffer();
		 serviceRequest.append("callCount=1");
		 serviceRequest.append("\nc0-scriptName=DWRController");
		 serviceRequest.append("\nc0-methodName=execute");
		 serviceRequest.append("\nc0-id=4811_1512731059763");
		 serviceRequest.append("\nc0-e1=string:login");
		 serviceRequest.append("\nc0-e2=string:" + System.getProperty("mgewms.armazenagem.usuario", "sup"));
		 serviceRequest.append("\nc0-e3=string:" + System.getProperty("mgewms.armazenagem.senha", ""));
		 serviceRequest.append("\nc0-param0=Object:{acao:reference:c0-e1, nomeUsu:reference:c0-e2, passUsu:reference:c0-e3}");
		 serviceRequest.append("\nxml=true");

		 StringRequestEntity stringRequest = new StringRequestEntity(serviceRequest.toString());
		 method.setRequestEntity(stringRequest);
		 method.addRequestHeader("Content-Type", "text/plain");
		 method.addRequestHeader("Accept", "*/*");
		 method.addRequestHeader("Accept-Language", "pt-BR,pt;q=0.8,en-US;q=0.5,en;q=0.3");
		 method.addRequestHeader("Accept-Encoding", "gzip, deflate");
		 method.addRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:57.0) Gecko/20100101 Firefox/57.0");
		 method.getParams().setCookiePolicy("compatibility");
		 // setRequestHeader replaces any Cookie header with this fixed value.
		 method.setRequestHeader("Cookie", "orderBanner=1; isB2B=N");
		 try{
			 httpClient.executeMethod(method);
		 } catch(Exception e){
			 e.printStackTrace();
		 } finally {
			 method.releaseConnection();
		 }

		 // A session id is returned only when the response is a 200 that carries a Set-Cookie
		 // header.
		 if (method.getStatusCode() == 200 && method.getResponseHeader("Set-Cookie") != null) {
		 // The elements of the Set-Cookie header are scanned for the one named JSESSIONID, and its
		 // value becomes the session id.
		 for (HeaderElement element : method.getResponseHeader("Set-Cookie").getElements()) {
		 if ("JSESSIONID".equals(element.getName())) {
		 return element.getValue();
		 }
		 }
		 }

		 return null;
	}

	private StringRequestEntity getServiceRequestEntity(GeradorTarefaArmazenagemQueue.QueueItem queueItem) throws Exception {
		return new StringRequestEntity(getXmlServico(queueItem));
	}

	private String getXmlServico(GeradorTarefaArmazenagemQueue.QueueItem queueItem) throws Exception {
	    // The request is built as serviceRequest, then requestBody, then one tarefa element whose
	    // attributes carry the receipt, conference, status and UMA values of the queue item.
	    Element serviceRequest = new Element("serviceRequest");
	    serviceRequest.setAttribute("serviceName", "TarefasRecebimentoSP.gerarTarefasRecebimento");
	    Element requestBody = new Element("requestBody");
		Element tarefa = new Element("tarefa");
		tarefa.setAttribute("nuRecebimento", String.valueOf(queueItem.getNuRecebimento()));
		// Preview is always false, and the selected-storage and job flags are always true for
		// requests made by this job.
		tarefa.setAttribute("ehPrevisualizacao", "false");
		tarefa.setAttribute("nuConferencia", String.valueOf(queueItem.getNuConferencia()));
		tarefa.setAttribute("situacao", String.valueOf(queueItem.getSituacaoRecebimento()));
		tarefa.setAttribute("armazenarSelecionados", "true");
		tarefa.setAttribute("jobRegistroArmazenagem", "true");
		tarefa.setAttribute("codigoRegistroConferencia", queueItem.getUma());
		Element produtosSelecionados = new Element("produtosSelecionados");
		// There is one dadosProduto element per product of the item, in list order, and an empty
		// product list leaves produtosSelecionados empty.
		for (GeradorTarefaArmazenagemQueue.ItemProduto item : queueItem.getItensProduto()) {
			Element dadosProduto = new Element("dadosProduto");
			dadosProduto.setAttribute("CODPROD", String.valueOf(item.getCodprod()));
			dadosProduto.setAttribute("CODVOL", item.getCodVol());
			dadosProduto.setAttribute("CONTROLE", item.getControle());
			dadosProduto.setAttribute("QTDARMAZENAR", String.valueOf(item.getQtdArmazenar()));
			produtosSelecionados.addContent(dadosProduto);
		}
		tarefa.addContent(produtosSelecionados);
		requestBody.addContent(tarefa);
		serviceRequest.addContent(requestBody);
		return XMLUtils.elementToString(serviceRequest);
	}

	// Resolves the HTTP port from the system property, JBoss AS MBean or JBoss Web connectors, caching it in the property
	private String getServerPort() {
		String serverPort = System.getProperty("skw.server.port");
		// The first fallback reads the port attribute of the http socket binding MBean; any
		// failure is swallowed and leaves the port null.
		if (serverPort == null){
			try {
				serverPort = ((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http"), "port")).toString();
		    } catch (Exception ex) {
		    }
		}
		if (serverPort == null){
			try {
				// The second fallback looks up the RMI adaptor in JNDI and queries jboss.web
				// connectors whose protocol matches HTTP*.
				MBeanServerConnection server = (MBeanServerConnection) new InitialContext().lookup("jmx/rmi/RMIAdaptor");			
				
				QueryExp q = Query.match(Query.attr("protocol"), Query.value("HTTP*"));		
				Set<ObjectName> objectNames = server.queryNames(new ObjectName("jboss.web:type=Connector,*"), q);
				
				for (ObjectName name : objectNames) {
					serverPort = ((Integer) server.getAttribute(name, "port")).toString();
					// The loop stops at the first connector with a port; the Set gives no
					// ordering, so with several HTTP connectors the choice is arbitrary.
					if(serverPort!=null){
						break;
					}
				}
			} catch (Exception ex) {
			}	
		}
		// Storing the found port in the system property makes later calls return at the first
		// check without querying JMX again.
		if (serverPort != null)
			System.setProperty("skw.server.port", serverPort);
		
		return serverPort;
	}
}
