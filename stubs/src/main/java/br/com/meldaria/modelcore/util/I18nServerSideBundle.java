// Stand-in for the host ERP platform: server-side message texts; the module ships no bundle, so a message is its key and arguments.
package br.com.meldaria.modelcore.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class I18nServerSideBundle {
    public static String getString(String key, Class<?> owner) {
        return getString(key, owner, new Object[0]);
    }

    /** args: one value or an Object[]. Answers the key followed by the arguments. */
    public static String getString(String key, Class<?> owner, Object args) {
        Object[] values = args instanceof Object[] ? (Object[]) args : new Object[] {args};
        return values.length == 0 ? key
                : key + ": " + Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
