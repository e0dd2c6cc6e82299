// Stand-in for the host ERP platform: unique identifiers for keys and job names.
package com.meldaria.util;

import java.util.UUID;

public final class UIDGenerator {

    private UIDGenerator() {
    }

    public static String getNextID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
