// Stand-in for the host ERP platform: a list of validation messages, each with its level.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public class ValidationMessages {
    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";

    private final List<String[]> messages = new ArrayList<>();

    public void add(Object level, String message) {
        messages.add(new String[] {String.valueOf(level), message});
    }
}
