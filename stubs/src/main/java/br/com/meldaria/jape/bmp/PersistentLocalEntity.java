// Stand-in for the host ERP platform: one stored entity row; setting its VO updates the row by key.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersistentLocalEntity {
    private final String entityName;
    private DynamicVOImpl vo;
    private Object[] key;

    public PersistentLocalEntity(String entityName, DynamicVOImpl vo) {
        this.entityName = entityName;
        this.vo = vo;
        this.key = keyOf(vo);
    }

    private Object[] keyOf(DynamicVOImpl vo) {
        return EntityDictionary.entity(entityName).keys.stream().map(vo::getProperty).toArray();
    }

    public EntityVO getValueObject() {
        return vo;
    }

    /** Writes the VO's column values to the row this entity was read as (by its key). */
    public void setValueObject(EntityVO newVO) throws Exception {
        DynamicVOImpl values = DynamicVOImpl.of(newVO);
        EntityDictionary.Entity entity = EntityDictionary.entity(entityName);
        if (entity.keys.isEmpty()) {
            throw new IllegalStateException("Entity " + entityName + " has no key: it cannot be updated");
        }
        Map<String, String> columns = EntityDictionary.columns(entity.table);
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(entity.table).append(" SET ");
        for (Map.Entry<String, Object> e : values.values().entrySet()) {
            if (columns.containsKey(e.getKey().toUpperCase())) {
                sql.append(args.isEmpty() ? "" : ", ").append(e.getKey().toUpperCase()).append(" = ?");
                args.add(e.getValue());
            }
        }
        sql.append(" WHERE ");
        for (int i = 0; i < key.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(entity.keys.get(i)).append(" = ?");
        }
        if (!args.isEmpty()) {
            args.addAll(java.util.Arrays.asList(key));
            try (PreparedStatement ps = Database.connection().prepareStatement(sql.toString())) {
                for (int i = 0; i < args.size(); i++) {
                    Database.bind(ps, i + 1, args.get(i));
                }
                ps.executeUpdate();
            }
        }
        values.setEntityName(entityName);
        vo = values;
        key = keyOf(values);
    }

    public void remove() throws Exception {
        EntityFacadeFactory.getDWFFacade().removeEntity(entityName, key);
    }
}
