// Stand-in for the host ERP platform: the key values of an entity, in key order.
package br.com.meldaria.jape.dao;

public class EntityPrimaryKey {
    private final Object[] values;

    public EntityPrimaryKey(Object[] values) {
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }
}
