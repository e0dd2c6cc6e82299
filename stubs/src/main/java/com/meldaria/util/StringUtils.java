// Stand-in for the host ERP platform: string helpers (blank tests, placeholder replacement in SQL buffers).
package com.meldaria.util;

import java.util.HexFormat;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && !s.toString().trim().isEmpty();
    }

    /** null when the text is null or blank, else the text unchanged. */
    public static String getEmptyAsNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String getNullAsEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Returns text with every occurrence of search replaced. */
    public static String replaceString(String text, String search, String replacement) {
        return text.replace(search, replacement);
    }

    /** Replaces every occurrence of search in buf. */
    public static String replaceString(String search, String replacement, StringBuffer buf) {
        replaceString(search, replacement, buf, true);
        return buf.toString();
    }

    /** Replaces in buf every occurrence of search (all = true) or only the first one. */
    public static void replaceString(String search, String replacement, StringBuffer buf, boolean all) {
        int i = buf.indexOf(search);
        while (i >= 0) {
            buf.replace(i, i + search.length(), replacement);
            if (!all) {
                return;
            }
            i = buf.indexOf(search, i + replacement.length());
        }
    }

    public static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
