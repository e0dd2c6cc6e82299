// Stand-in for the host ERP platform: typed reads over Gson JSON objects.
package com.meldaria.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

public final class JsonUtils {

    private JsonUtils() {
    }

    /** The member as text; null when absent or JSON null. */
    public static String getString(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The member as a number; null when absent, JSON null or blank text. */
    public static BigDecimal getBigDecimal(JsonObject o, String name) {
        String text = getString(o, name);
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
    }

    public static JsonObject convertStringToJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
