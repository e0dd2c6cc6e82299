// Stand-in for the host ERP platform: work to run once the current transaction commits.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.Database;

public final class TXManagerUtil {
    private TXManagerUtil() {
    }

    public static void addOnSucessListener(Runnable listener) {
        Database.onCommit(listener);
    }
}
