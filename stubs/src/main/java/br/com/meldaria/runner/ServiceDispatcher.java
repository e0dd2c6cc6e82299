// Runner: does the host's part of a service call: creates the session bean, makes the user and the context current, runs the operation in one transaction and writes the response.
package br.com.meldaria.runner;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public final class ServiceDispatcher {
    static final String SERVICES = "br.com.meldaria.mgewms.model.services.";
    private static Properties listeners;

    private ServiceDispatcher() {
    }

    /** Runs serviceName ("<Name>SP.<operation>" or "CRUDServiceProvider.<op>") on body as user codUsu; returns the response text. */
    public static String call(String serviceName, String body, BigDecimal codUsu) {
        return call(serviceName, body, codUsu, null);
    }

    public static String call(String serviceName, String body, BigDecimal codUsu, HttpServletRequest httpRequest) {
        boolean json = body.trim().startsWith("{");
        ServiceContext ctx = new ServiceContext(httpRequest);
        boolean[] rollbackOnly = {false};
        AuthenticationInfo auth = null;
        String error = null;
        boolean ended = false;
        Database.begin();
        try {
            if (json) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                ctx.setJsonRequestBody(request.getAsJsonObject("requestBody"));
                serviceName = serviceName != null ? serviceName : request.get("serviceName").getAsString();
            } else {
                Element request = new SAXBuilder().build(new StringReader(body)).getRootElement();
                ctx.setRequestBody(request.getChild("requestBody"));
                serviceName = serviceName != null ? serviceName : request.getAttributeValue("serviceName");
            }
            auth = user(codUsu);
            auth.makeCurrent();
            ctx.setAutentication(auth);
            ctx.makeCurrent();
            if (serviceName.startsWith("CRUDServiceProvider.")) {
                crud(serviceName.substring(serviceName.indexOf('.') + 1), ctx.getRequestBody().getChild("dataSet"), ctx);
            } else {
                int dot = serviceName.lastIndexOf('.');
                Class<?> bean = Class.forName(SERVICES + serviceName.substring(0, dot) + "Session");
                invoke(create(bean, rollbackOnly), bean.getMethod(serviceName.substring(dot + 1), ServiceContext.class), ctx);
            }
            ended = true;
            Database.end(!rollbackOnly[0]);
        } catch (Throwable t) {
            if (!ended) {
                Database.end(false);
            }
            error = canceled(t) ? null : message(t);
        } finally {
            ctx.unregistry();
            if (auth != null) {
                AuthenticationInfo.unregistry();
            }
        }
        return json ? jsonResponse(serviceName, ctx, error) : xmlResponse(serviceName, ctx, error);
    }

    /**
     * The screens' CRUD service. Request: <dataSet rootEntity="Entity" [screen="Name"] [metadata="true"]>
     * with <criteria expression="this.X = ?"><parameter type="N">1</parameter></criteria> (loadRecords) or
     * [<key><field name="K" type="N">1</field></key>] <values><field name="A">x</field></values> (saveRecord; no key: insert).
     * The listener registered for the screen (else the entity) gets its hooks; records go back as <record A=".." B=".."/>,
     * one attribute per property (columns and the listener's computed ones).
     */
    private static void crud(String operation, Element dataSet, ServiceContext ctx) throws Throwable {
        String entity = dataSet.getAttributeValue("rootEntity");
        Object listener = listenerFor(dataSet.getAttributeValue("screen", entity));
        EntityFacade facade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> records = new ArrayList<>();
        if ("loadRecords".equals(operation)) {
            Element criteria = dataSet.getChild("criteria");
            List<Object> params = new ArrayList<>();
            for (Object p : criteria == null ? Collections.emptyList() : criteria.getChildren("parameter")) {
                params.add(value((Element) p));
            }
            FinderWrapper finder = new FinderWrapper(entity, criteria == null ? "" : criteria.getAttributeValue("expression", ""), params.toArray());
            hook(listener, "beforeFind", new Class<?>[] {FinderWrapper.class}, finder);
            // Listeners append " AND ..." to the screen's clause, which may be empty: a leading AND is dropped.
            finder.setWhere(finder.getWhere() == null ? null : finder.getWhere().replaceFirst("(?i)^\\s*AND\\s", " "));
            records.addAll(facade.findByDynamicFinderAsVO(finder));
            for (DynamicVO vo : records) {
                // A screen's records carry the computed fields its listener adds.
                vo.setAceptTransientProperties(true);
                hook(listener, "beforeLoadRecord", new Class<?>[] {DynamicVO.class}, vo);
            }
            hook(listener, "afterResult", new Class<?>[] {Collection.class}, records);
        } else if ("saveRecord".equals(operation)) {
            Element key = dataSet.getChild("key");
            PersistentLocalEntity found = null;
            DynamicVO vo;
            if (key != null) {
                List<Object> pk = new ArrayList<>();
                for (Object f : key.getChildren("field")) {
                    pk.add(value((Element) f));
                }
                found = facade.findEntityByPrimaryKey(entity, pk.toArray());
                vo = (DynamicVO) found.getValueObject();
            } else {
                vo = (DynamicVO) facade.getDefaultValueObjectInstance(entity);
            }
            for (Object f : dataSet.getChild("values").getChildren("field")) {
                vo.setProperty(((Element) f).getAttributeValue("name"), value((Element) f));
            }
            hook(listener, found == null ? "beforeInsert" : "beforeUpdate", new Class<?>[] {DynamicVO.class}, vo);
            if (found == null) {
                vo = (DynamicVO) facade.createEntity(entity, (EntityVO) vo).getValueObject();
            } else {
                found.setValueObject((EntityVO) vo);
            }
            records.add(vo);
        } else {
            throw new IllegalArgumentException("Operação desconhecida: CRUDServiceProvider." + operation);
        }
        Element out = new Element("records");
        for (DynamicVO vo : records) {
            Element record = new Element("record");
            for (Map.Entry<String, Object> property : DynamicVOImpl.of(vo).values().entrySet()) {
                Object v = property.getValue();
                if (v != null && !(v instanceof DynamicVO)) {
                    record.setAttribute(property.getKey(), v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
                }
            }
            out.addContent(record);
        }
        ctx.getBodyElement().addContent(out);
        if ("true".equals(dataSet.getAttributeValue("metadata"))) {
            ctx.getBodyElement().addContent(metadata(entity, listener, ctx.getRequestBody()));
        }
    }

    /**
     * The entity's field metadata from the data dictionary (dd.Campo of its table; a column of the table is visible),
     * after the listener's interceptMetadata: <metadata entity=".."><field numero=".." nome=".." visivel="S|N"/></metadata>.
     */
    private static Element metadata(String entity, Object listener, Element requestBody) throws Throwable {
        String table = EntityDictionary.entity(entity).table;
        DataSet dataSet = new DataSet();
        DataSetEntity dataSetEntity = new DataSetEntity();
        dataSet.getEntities().put(entity, dataSetEntity);
        Map<Object, String> names = new LinkedHashMap<>();
        for (Object campo : EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
                new FinderWrapper("dd.Campo", "this.nomeTabela = ?", new Object[] {table}))) {
            String nome = ((DynamicVO) campo).asString("NOME");
            Object numero = ((DynamicVO) campo).getProperty("NUMERO");
            Map<String, AtributoCampo> attributes = new LinkedHashMap<>();
            attributes.put("visivel", new AtributoCampo(EntityDictionary.columns(table).containsKey(nome.toUpperCase()) ? "S" : "N"));
            dataSetEntity.getAttributesByField().put(numero, attributes);
            names.put(numero, nome);
        }
        Object intercepted = hook(listener, "interceptMetadata", new Class<?>[] {DataSet.class, Element.class}, dataSet, requestBody);
        dataSet = intercepted != null ? (DataSet) intercepted : dataSet;
        Element out = new Element("metadata").setAttribute("entity", entity);
        Map<?, ?> byField = ((DataSetEntity) dataSet.getEntities().get(entity)).getAttributesByField();
        for (Map.Entry<?, ?> field : byField.entrySet()) {
            Element e = new Element("field").setAttribute("numero", String.valueOf(field.getKey()));
            e.setAttribute("nome", String.valueOf(names.get(field.getKey())));
            for (Map.Entry<?, ?> attribute : ((Map<?, ?>) field.getValue()).entrySet()) {
                e.setAttribute(attribute.getKey().toString(), String.valueOf(((AtributoCampo) attribute.getValue()).getValor()));
            }
            out.addContent(e);
        }
        return out;
    }

    /** The request value of a <field>/<parameter>: type="N" a number, type="D" a timestamp, else text. */
    private static Object value(Element e) {
        String type = e.getAttributeValue("type", "S");
        String text = e.getText();
        return "N".equals(type) ? new BigDecimal(text.trim()) : "D".equals(type) ? Timestamp.valueOf(text.trim()) : text;
    }

    /** Calls the listener's hook when the listener has one. */
    private static Object hook(Object listener, String name, Class<?>[] types, Object... args) throws Throwable {
        Method method;
        try {
            method = listener == null ? null : listener.getClass().getMethod(name, types);
        } catch (NoSuchMethodException none) {
            method = null;
        }
        return method == null ? null : invoke(listener, method, args);
    }

    /** The AuthenticationInfo of the TSIUSU user codUsu. */
    static AuthenticationInfo user(BigDecimal codUsu) throws Exception {
        DynamicVO usu = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu);
        return new AuthenticationInfo(usu.asString("NOMEUSU"), codUsu, usu.asBigDecimal("CODGRUPO"), 0);
    }

    /** Creates a session bean as a container does: constructor, setSessionContext, ejbCreate. */
    static SessionBean create(Class<?> beanClass, boolean[] rollbackOnly) throws Exception {
        SessionBean bean = (SessionBean) beanClass.getDeclaredConstructor().newInstance();
        // This SessionContext answers only setRollbackOnly, getRollbackOnly, hashCode, equals and
        // toString. Any other method, such as getCallerPrincipal or getBusinessObject, throws
        // UnsupportedOperationException, unlike an EJB container's SessionContext, which
        // implements them.
        bean.setSessionContext((SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
                new Class<?>[] {SessionContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setRollbackOnly": rollbackOnly[0] = true; return null;
                        case "getRollbackOnly": return rollbackOnly[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "SessionContext";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                }));
        beanClass.getMethod("ejbCreate").invoke(bean);
        return bean;
    }

    /** Calls method on target, throwing what the method threw. */
    static Object invoke(Object target, Method method, Object... args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A new instance of the listener /listeners.properties registers for an entity or screen name, or null. */
    public static synchronized Object listenerFor(String name) throws Exception {
        if (listeners == null) {
            listeners = new Properties();
            try (InputStream in = ServiceDispatcher.class.getResourceAsStream("/listeners.properties")) {
                if (in != null) {
                    listeners.load(in);
                }
            }
        }
        String className = listeners.getProperty(name);
        return className == null ? null : Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    private static boolean canceled(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof ServiceCanceledException) {
                return true;
            }
        }
        return false;
    }

    private static String message(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof ReflectiveOperationException) {
                return c.toString();
            } else if (c.getMessage() != null) {
                return c.getMessage();
            }
        }
        return t.toString();
    }

    private static String xmlResponse(String serviceName, ServiceContext ctx, String error) {
        Element response = new Element("serviceResponse");
        if (serviceName != null) {
            response.setAttribute("serviceName", serviceName);
        }
        response.setAttribute("status", error == null ? "1" : "0");
        if (error != null) {
            response.addContent(new Element("statusMessage").setText(error));
        } else {
            response.addContent((Element) ctx.getBodyElement().clone());
            if (!ctx.getClientEvents().getChildren().isEmpty()) {
                response.addContent((Element) ctx.getClientEvents().clone());
            }
        }
        return new XMLOutputter().outputString(response);
    }

    private static String jsonResponse(String serviceName, ServiceContext ctx, String error) {
        JsonObject response = new JsonObject();
        response.addProperty("serviceName", serviceName);
        response.addProperty("status", error == null ? "1" : "0");
        if (error != null) {
            response.addProperty("statusMessage", error);
        } else {
            response.add("responseBody", ctx.getJsonResponse() != null ? ctx.getJsonResponse() : new JsonObject());
        }
        return response.toString();
    }
}
