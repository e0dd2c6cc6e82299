// Stand-in for the host ERP platform: one service call's request, response, client events and HTTP session, current per thread.
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class ServiceContext {
    private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<>();

    private final HttpServletRequest httpRequest;
    private final Map<String, Object> sessionAttributes = new HashMap<>();
    private final Element bodyElement = new Element("responseBody");
    private final Element clientEvents = new Element("clientEvents");
    private Element requestBody;
    private JsonObject jsonRequestBody;
    private JsonObject jsonResponse;
    private AuthenticationInfo autentication;
    private ServiceContext previous;

    /** httpRequest is null for a call that comes from no HTTP request (command line, job). */
    public ServiceContext(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public static ServiceContext getCurrent() {
        return CURRENT.get();
    }

    public void makeCurrent() {
        if (CURRENT.get() != this) {
            previous = CURRENT.get();
            CURRENT.set(this);
        }
    }

    public void unregistry() {
        if (CURRENT.get() == this) {
            CURRENT.set(previous);
        }
    }

    public Element getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(Element requestBody) {
        this.requestBody = requestBody;
    }

    public JsonObject getJsonRequestBody() {
        return jsonRequestBody;
    }

    public void setJsonRequestBody(JsonObject jsonRequestBody) {
        this.jsonRequestBody = jsonRequestBody;
    }

    /** The responseBody element the operation fills. */
    public Element getBodyElement() {
        return bodyElement;
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JsonObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    /** An event for the client screen: <clientEvent type="...">content</clientEvent>. */
    public void addClientEvent(String type, Element content) {
        Element event = new Element("clientEvent");
        event.setAttribute("type", type);
        if (content != null) {
            event.addContent(content);
        }
        clientEvents.addContent(event);
    }

    public Element getClientEvents() {
        return clientEvents;
    }

    public Object getAutentication() {
        return autentication;
    }

    public void setAutentication(AuthenticationInfo autentication) {
        this.autentication = autentication;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    /** The HTTP session's attributes; without an HTTP request, attributes kept for this call. */
    public Map getHttpSessionAttributes() {
        HttpSession session = httpRequest == null ? null : httpRequest.getSession();
        if (session == null) {
            return sessionAttributes;
        }
        Map<String, Object> attributes = new HashMap<>();
        for (String name : Collections.list(session.getAttributeNames())) {
            attributes.put(name, session.getAttribute(name));
        }
        return attributes;
    }

    public void putHttpSessionAttribute(String name, HashMap<String, Object> value) {
        if (httpRequest == null) {
            sessionAttributes.put(name, value);
        } else {
            httpRequest.getSession().setAttribute(name, value);
        }
    }
}
