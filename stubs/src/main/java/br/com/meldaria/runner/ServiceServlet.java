// Runner: does the host's part on HTTP: /mgewms/service.sbr runs a service call as the session's user, /mge/dwr/exec/DWRController.execute.dwr logs a user in.
package br.com.meldaria.runner;

import br.com.meldaria.jape.dao.Database;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.session.SessionHandler;

public class ServiceServlet extends HttpServlet {
    static final String USER = "mgewms.codUsu";
    private final SessionHandler sessions;

    ServiceServlet(SessionHandler sessions) {
        this.sessions = sessions;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        String body = IOUtils.toString(request.getReader());
        response.setCharacterEncoding("UTF-8");
        if (request.getServletPath().endsWith("DWRController.execute.dwr")) {
            login(body, request, response);
            return;
        }
        HttpSession session = request.getSession(false);
        if (session == null && request.getParameter("mgeSession") != null) {
            session = sessions.getSession(sessions.getSessionIdManager().getId(request.getParameter("mgeSession")));
        }
        Object codUsu = session == null ? null : session.getAttribute(USER);
        String answer = ServiceDispatcher.call(request.getParameter("serviceName"), body,
                codUsu != null ? (BigDecimal) codUsu : Runner.defaultUser(), request);
        response.setContentType(answer.startsWith("{") ? "application/json" : "text/xml");
        response.getWriter().write(answer);
    }

    /**
     * The DWR call DWRController.execute({acao:"login", nomeUsu, passUsu}): body lines "c0-eN=string:value" and
     * "c0-param0=Object:{acao:reference:c0-e1, ...}". A TSIUSU user with that NOMEUSU (in any case) and SENHA gets an HTTP session.
     */
    private void login(String body, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> lines = new HashMap<>();
        for (String line : body.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                lines.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        }
        Map<String, String> params = new HashMap<>();
        for (String field : lines.getOrDefault("c0-param0", "").replaceAll("^[^{]*\\{|}.*$", "").split(",")) {
            String[] parts = field.trim().split(":", 3);
            if (parts.length == 3) {
                String value = lines.getOrDefault(parts[2], "");
                params.put(parts[0], value.startsWith("string:") ? value.substring(7) : value);
            }
        }
        BigDecimal codUsu = null;
        if ("login".equals(params.get("acao"))) {
            Database.begin();
            try (PreparedStatement ps = Database.connection().prepareStatement(
                    "SELECT CODUSU FROM TSIUSU WHERE UPPER(NOMEUSU) = UPPER(?) AND COALESCE(SENHA, '') = ?")) {
                ps.setString(1, params.get("nomeUsu"));
                ps.setString(2, params.getOrDefault("passUsu", ""));
                try (ResultSet rs = ps.executeQuery()) {
                    codUsu = rs.next() ? rs.getBigDecimal(1) : null;
                }
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                Database.end(false);
            }
        }
        if (codUsu == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Usuário ou senha inválidos");
            return;
        }
        request.getSession(true).setAttribute(USER, codUsu);
        response.setContentType("text/plain");
        response.getWriter().write("OK");
    }
}
