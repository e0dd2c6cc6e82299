// Stand-in for the host ERP platform: finds, creates, updates and removes entity rows through the dictionary.
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

public class EntityFacade {

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws Exception {
        Object[] keyValues = key instanceof EntityPrimaryKey ? ((EntityPrimaryKey) key).getValues()
                : key instanceof Object[] ? (Object[]) key : new Object[] {key};
        List<String> keys = EntityDictionary.entity(entityName).keys;
        if (keys.isEmpty() || keys.size() != keyValues.length) {
            throw new IllegalArgumentException(entityName + " key is " + keys + ", got " + Arrays.toString(keyValues));
        }
        List<DynamicVOImpl> rows = select(new FinderWrapper(entityName, keyWhere(keys), keyValues));
        if (rows.isEmpty()) {
            throw new ObjectNotFoundException(entityName + " not found: " + Arrays.toString(keyValues));
        }
        return new PersistentLocalEntity(entityName, rows.get(0));
    }

    public Object findEntityByPrimaryKeyAsVO(String entityName, Object key) throws Exception {
        return findEntityByPrimaryKey(entityName, key).getValueObject();
    }

    public Object findEntityByPrimaryKeyAsVO(String entityName, Object key, Class<?> type) throws Exception {
        return ((DynamicVO) findEntityByPrimaryKeyAsVO(entityName, key)).wrapInterface(type);
    }

    /** The rows as PersistentLocalEntity. */
    @SuppressWarnings("rawtypes")
    public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
        List<PersistentLocalEntity> entities = new ArrayList<>();
        for (DynamicVOImpl vo : select(finder)) {
            entities.add(new PersistentLocalEntity(finder.getEntityName(), vo));
        }
        return entities;
    }

    /** The rows as DynamicVO. */
    @SuppressWarnings("rawtypes")
    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
        return select(finder);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> findByDynamicFinderAsVO(FinderWrapper finder, Class<T> type) throws Exception {
        List<T> views = new ArrayList<>();
        for (DynamicVOImpl vo : select(finder)) {
            views.add((T) vo.wrapInterface(type));
        }
        return views;
    }

    @SuppressWarnings("rawtypes")
    public Collection findByDynamicFilter(String entityName, String where) throws Exception {
        return findByDynamicFinder(new FinderWrapper(entityName, where));
    }

    private List<DynamicVOImpl> select(FinderWrapper finder) throws SQLException {
        EntityDictionary.Entity entity = EntityDictionary.entity(finder.getEntityName());
        StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(entity.table).append(" this");
        String where = relationColumns(entity, finder.getWhere());
        // A clause may name the entity's own columns by its table (TGWSEP.NUSEPARACAO) or its name
        // (NotasRecebimento.NUNOTA, a dataset's alias) as well as by this.
        appendWhere(sql, where == null ? null : where.replaceAll("(?<![\\w.])(" + entity.table + "|" + entity.name + ")\\.", "this."));
        if (finder.getOrderBy() != null && !finder.getOrderBy().trim().isEmpty()) {
            sql.append(" ORDER BY ").append(finder.getOrderBy());
        }
        if (finder.getMaxResults() > 0) {
            sql.append(" FETCH FIRST ").append(finder.getMaxResults()).append(" ROWS ONLY");
        }
        if (finder.isForUpdate()) {
            sql.append(" FOR UPDATE");
        }
        List<DynamicVOImpl> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql.toString(), finder.getValues()); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DynamicVOImpl vo = new DynamicVOImpl(entity.name);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    vo.values().put(meta.getColumnLabel(i), Database.read(rs, i));
                }
                rows.add(vo);
            }
        }
        return rows;
    }

    /** A finder's `Relation->COLUMN` becomes a subquery on the related row. */
    private static String relationColumns(EntityDictionary.Entity entity, String where) {
        if (where == null || !where.contains("->")) {
            return where;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)->(\\w+)").matcher(where);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            EntityDictionary.Relation relation = entity.relations.get(m.group(1));
            StringBuilder sub = new StringBuilder("(SELECT R.").append(m.group(2)).append(" FROM ")
                    .append(EntityDictionary.entity(relation.target).table).append(" R WHERE ");
            for (int i = 0; i < relation.columns.size(); i++) {
                sub.append(i > 0 ? " AND " : "").append("R.").append(relation.columns.get(i)[1])
                        .append(" = this.").append(relation.columns.get(i)[0]);
            }
            m.appendReplacement(out, sub.append(")").toString());
        }
        return m.appendTail(out).toString();
    }

    private static void appendWhere(StringBuilder sql, String where) {
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
    }

    /** Prepares SQL with '?' arguments, the platform's macros turned into H2 SQL. */
    private static PreparedStatement prepare(String sql, Object[] values) throws SQLException {
        List<Object> args = new ArrayList<>();
        PreparedStatement ps = Database.connection().prepareStatement(
                NativeSql.translate(sql, Map.of(), values == null ? List.of() : Arrays.asList(values), args));
        for (int i = 0; i < args.size(); i++) {
            Database.bind(ps, i + 1, args.get(i));
        }
        return ps;
    }

    /**
     * Inserts the VO's non-null column values; generated keys ('+' in the dictionary) left null get MAX+1.
     * The VO gets the generated keys and the row's defaults; the entity returned holds the row as re-read.
     */
    public PersistentLocalEntity createEntity(String entityName, EntityVO entityVO) throws Exception {
        DynamicVOImpl vo = DynamicVOImpl.of(entityVO);
        vo.setEntityName(entityName);
        EntityDictionary.Entity entity = EntityDictionary.entity(entityName);
        for (String column : entity.keys) {
            if (entity.generated.contains(column) && vo.getProperty(column) == null) {
                List<Object> others = new ArrayList<>();
                StringBuilder sql = new StringBuilder("SELECT COALESCE(MAX(").append(column).append("), 0) + 1 FROM ").append(entity.table);
                for (String other : entity.keys) {
                    if (!other.equals(column)) {
                        sql.append(others.isEmpty() ? " WHERE " : " AND ").append(other).append(" = ?");
                        others.add(vo.getProperty(other));
                    }
                }
                try (PreparedStatement ps = prepare(sql.toString(), others.toArray()); ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    vo.values().put(column, rs.getBigDecimal(1));
                }
            }
        }
        Map<String, String> columns = EntityDictionary.columns(entity.table);
        List<String> names = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : vo.values().entrySet()) {
            if (e.getValue() != null && columns.containsKey(e.getKey().toUpperCase())) {
                names.add(e.getKey().toUpperCase());
                args.add(e.getValue());
            }
        }
        String sql = "INSERT INTO " + entity.table + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                Database.bind(ps, i + 1, args.get(i));
            }
            ps.executeUpdate();
        }
        if (entity.keys.isEmpty()) {
            return new PersistentLocalEntity(entityName, (DynamicVOImpl) vo.buildClone());
        }
        PersistentLocalEntity created = findEntityByPrimaryKey(entityName, entity.keys.stream().map(vo::getProperty).toArray());
        DynamicVOImpl row = DynamicVOImpl.of(created.getValueObject());
        row.values().forEach(vo.values()::putIfAbsent);
        return created;
    }

    public void removeEntity(String entityName, Object[] key) throws Exception {
        List<String> keys = EntityDictionary.entity(entityName).keys;
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Entity " + entityName + " has no key");
        }
        removeByCriteria(new FinderWrapper(entityName, keyWhere(keys), key));
    }

    /** "this.K1 = ? AND this.K2 = ? ...". */
    private static String keyWhere(List<String> keys) {
        return keys.stream().map(column -> "this." + column + " = ?").collect(java.util.stream.Collectors.joining(" AND "));
    }

    public int removeByCriteria(FinderWrapper finder) throws Exception {
        StringBuilder sql = new StringBuilder("DELETE FROM ")
                .append(EntityDictionary.entity(finder.getEntityName()).table).append(" this");
        appendWhere(sql, finder.getWhere());
        try (PreparedStatement ps = prepare(sql.toString(), finder.getValues())) {
            return ps.executeUpdate();
        }
    }

    /** An empty VO of the entity: every column present, with the table's column defaults. */
    public Object getDefaultValueObjectInstance(String entityName) throws Exception {
        EntityDictionary.Entity entity = EntityDictionary.entity(entityName);
        DynamicVOImpl vo = new DynamicVOImpl(entityName);
        List<String> withDefault = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (Map.Entry<String, String> column : EntityDictionary.columns(entity.table).entrySet()) {
            vo.values().put(column.getKey(), null);
            if (column.getValue() != null) {
                sql.append(withDefault.isEmpty() ? "" : ", ").append(column.getValue());
                withDefault.add(column.getKey());
            }
        }
        if (!withDefault.isEmpty()) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql.toString()); ResultSet rs = ps.executeQuery()) {
                rs.next();
                for (int i = 0; i < withDefault.size(); i++) {
                    vo.values().put(withDefault.get(i), Database.read(rs, i + 1));
                }
            }
        }
        return vo;
    }

    public Object getDefaultValueObjectInstance(String entityName, Class<?> type) throws Exception {
        return ((DynamicVO) getDefaultValueObjectInstance(entityName)).wrapInterface(type);
    }

    public JdbcWrapper getJdbcWrapper() {
        return new JdbcWrapper();
    }

    /** Every finder reads the database, so there is no session cache to drop. */
    public void clearSessionCache(String entityName) {
    }

    public DAO getDAOInstance(String entityName) {
        return new DAO(entityName);
    }

    public DSDescriptor getDSDescriptor() {
        return new DSDescriptor();
    }

    public class DAO {
        private final String entityName;

        DAO(String entityName) {
            this.entityName = entityName;
        }

        public int getDatabaseType() {
            return JdbcWrapper.DIALECT_H2;
        }

        /** Fills the VO's null columns from its stored row (found by the VO's key), when there is one. */
        public void populateDeattachedValueObject(EntityVO entityVO, Object unused, boolean unusedFlag) throws Exception {
            DynamicVOImpl vo = DynamicVOImpl.of(entityVO);
            vo.setEntityName(entityName);
            try {
                Object[] key = EntityDictionary.entity(entityName).keys.stream().map(vo::getProperty).toArray();
                DynamicVOImpl row = DynamicVOImpl.of(findEntityByPrimaryKey(entityName, key).getValueObject());
                row.values().forEach(vo.values()::putIfAbsent);
            } catch (ObjectNotFoundException notStored) {
                // a VO of a row not stored yet keeps its own values
            }
        }
    }

    public static class DSDescriptor {
        public int getDialect() {
            return JdbcWrapper.DIALECT_H2;
        }
    }
}
