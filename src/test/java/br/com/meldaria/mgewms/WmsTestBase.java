package br.com.meldaria.mgewms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.runner.Runner;
import br.com.meldaria.runner.ServiceDispatcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.ejb.SessionBean;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Each test gets a new in-memory H2 database with the schema and user 0, fills it with its own rows
 * and calls the services through the runner's dispatch.
 */
public abstract class WmsTestBase {
    static {
        // One in-memory database; the SHUTDOWN after each test drops it, so the next test starts on a new one.
        System.setProperty("mgewms.db.url", "jdbc:h2:mem:wms;DB_CLOSE_DELAY=-1");
    }

    @BeforeEach
    void openDatabase() {
        Database.applySchemaIfAbsent();
    }

    @AfterEach
    void dropDatabase() throws Exception {
        try (Statement st = Database.connection().createStatement()) {
            st.execute("SHUTDOWN");
        }
        Database.release();
    }

    /** Runs SQL statements (each ending with ';' at the end of a line) and commits them. */
    protected static void sql(String script) {
        Database.runScript(new StringReader(script));
        Database.release();
    }

    /** The first column of the first row of a query, or null. */
    protected static Object value(String query) throws Exception {
        try (Statement st = Database.connection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            Database.release();
        }
    }

    /** The whole response of an XML service request whose body is requestBody. */
    protected static Element response(String serviceName, String requestBody) throws Exception {
        return response(serviceName, requestBody, 0);
    }

    /** The whole response of an XML service request whose body is requestBody, sent as user codUsu. */
    protected static Element response(String serviceName, String requestBody, int codUsu) throws Exception {
        String request = "<serviceRequest serviceName=\"" + serviceName + "\"><requestBody>" + requestBody + "</requestBody></serviceRequest>";
        String answer = ServiceDispatcher.call(serviceName, request, BigDecimal.valueOf(codUsu));
        return new SAXBuilder().build(new StringReader(answer)).getRootElement();
    }

    /** The response body of a request that must succeed. */
    protected static Element call(String serviceName, String requestBody) throws Exception {
        return call(serviceName, requestBody, 0);
    }

    /** The response body of a request sent as user codUsu that must succeed. */
    protected static Element call(String serviceName, String requestBody, int codUsu) throws Exception {
        Element response = response(serviceName, requestBody, codUsu);
        assertEquals("1", response.getAttributeValue("status"), response.getChildText("statusMessage"));
        return response.getChild("responseBody");
    }

    /** The message of a request that must fail. */
    protected static String error(String serviceName, String requestBody) throws Exception {
        Element response = response(serviceName, requestBody);
        assertEquals("0", response.getAttributeValue("status"));
        return response.getChildText("statusMessage");
    }

    /** The whole answer of a JSON service request whose body is requestBody. */
    protected static JsonObject jsonResponse(String serviceName, String requestBody) {
        String answer = ServiceDispatcher.call(serviceName, "{\"requestBody\":" + requestBody + "}", BigDecimal.ZERO);
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    /** The responseBody of a JSON request that must succeed. */
    protected static JsonObject jsonCall(String serviceName, String requestBody) {
        JsonObject answer = jsonResponse(serviceName, requestBody);
        assertEquals("1", answer.get("status").getAsString(), String.valueOf(answer.get("statusMessage")));
        return answer.getAsJsonObject("responseBody");
    }

    /** The message of a JSON request that must fail. */
    protected static String jsonError(String serviceName, String requestBody) {
        JsonObject answer = jsonResponse(serviceName, requestBody);
        assertEquals("0", answer.get("status").getAsString());
        return answer.get("statusMessage").getAsString();
    }

    /** Runs a job's onSchedule once as the runner's scheduler does; a failure comes as InvocationTargetException. */
    protected static void runJob(SessionBean job) throws Exception {
        Method runJob = Runner.class.getDeclaredMethod("runJob", SessionBean.class);
        runJob.setAccessible(true);
        runJob.invoke(null, job);
    }
}
