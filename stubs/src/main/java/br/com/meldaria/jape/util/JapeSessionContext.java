// Stand-in for the host ERP platform: flags the module hands to the platform for the current session.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.Database;

public final class JapeSessionContext {
    private JapeSessionContext() {
    }

    public static void putProperty(String name, Object value) {
        Database.properties().put(name, value);
    }

    public static void removeProperty(String name) {
        Database.properties().remove(name);
    }
}
