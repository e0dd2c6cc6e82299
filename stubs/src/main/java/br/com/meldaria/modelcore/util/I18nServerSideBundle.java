// Stand-in for the host ERP platform: server-side message texts, read from a bundle beside the calling class.
package br.com.meldaria.modelcore.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class I18nServerSideBundle {
    public static String getString(String key, Class<?> owner) {
        return getString(key, owner, new Object[0]);
    }

    /**
     * args: one value or an Object[]. Uses the pattern of bundle &lt;owner class name&gt;.properties when it
     * holds the key; otherwise answers the key followed by the arguments.
     */
    public static String getString(String key, Class<?> owner, Object args) {
        Object[] values = args instanceof Object[] ? (Object[]) args : new Object[] {args};
        try {
            String pattern = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader()).getString(key);
            return MessageFormat.format(pattern, values);
        } catch (MissingResourceException e) {
            return values.length == 0 ? key
                    : key + ": " + Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(", "));
        }
    }
}
