// Stand-in for the host ERP platform: a screen's metadata, entity name -> DataSetEntity.
package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSet {
    private final Map<String, DataSetEntity> entities = new LinkedHashMap<>();

    public Map getEntities() {
        return entities;
    }
}
