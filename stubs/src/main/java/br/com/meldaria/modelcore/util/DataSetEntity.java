// Stand-in for the host ERP platform: one entity's field metadata, field number -> (attribute name -> AtributoCampo).
package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSetEntity {
    private final Map<Object, Map<String, AtributoCampo>> attributesByField = new LinkedHashMap<>();

    public Map getAttributesByField() {
        return attributesByField;
    }
}
