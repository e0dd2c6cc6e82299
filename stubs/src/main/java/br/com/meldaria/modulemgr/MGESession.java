// Stand-in for the host ERP platform: resolves the platform-level HTTP session of a module's session.
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public final class MGESession {

    private MGESession() {
    }

    /** The runner serves the platform and the module in one web context, so the session is its own parent. */
    public static HttpSession getSessaoPai(HttpSession session) {
        return session;
    }
}
