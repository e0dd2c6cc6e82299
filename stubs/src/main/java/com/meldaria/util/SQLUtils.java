// Stand-in for the host ERP platform: builds SQL IN / NOT IN conditions over numeric values.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.StringJoiner;

public final class SQLUtils {

    private SQLUtils() {
    }

    /** "column IN (v1,v2,...)". */
    public static String buildINClauseByValues(String column, Collection<BigDecimal> values) {
        return column + " IN (" + join(values) + ")";
    }

    /** "column NOT IN (v1,v2,...)". */
    public static String buildNOTINClauseByValues(String column, Collection<BigDecimal> values) {
        return column + " NOT IN (" + join(values) + ")";
    }

    private static String join(Collection<BigDecimal> values) {
        StringJoiner list = new StringJoiner(",");
        for (BigDecimal value : values) {
            list.add(value.toPlainString());
        }
        return list.toString();
    }
}
