// Stand-in for the host ERP platform: BigDecimal helpers (zero defaults, rounding, conversions).
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class BigDecimalUtil {

    public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;
    public static final MathContext MATH_CTX = MathContext.DECIMAL128;

    private BigDecimalUtil() {
    }

    public static BigDecimal getValueOrZero(Object value) {
        if (value == null) {
            return ZERO_VALUE;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** The value rounded half-up to the given number of decimals. */
    public static BigDecimal getRounded(Object value, int decimals) {
        BigDecimal bd = value instanceof BigDecimal ? (BigDecimal) value
                : value instanceof Double ? BigDecimal.valueOf((Double) value) : new BigDecimal(value.toString());
        return bd.setScale(decimals, RoundingMode.HALF_UP);
    }

    public static double getRoundedDouble(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static BigDecimal max(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    public static BigDecimal valueOf(long value) {
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal valueOf(double value) {
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal valueOf(String value) {
        return new BigDecimal(value.trim());
    }
}
