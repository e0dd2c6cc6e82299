// Stand-in for the host ERP platform: the DynamicVO of the stand-in (one entity row) and its typed views (Proxy).
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DynamicVOImpl implements DynamicVO, InvocationHandler {
    private String entityName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, List<DynamicVO>> references = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean transientAccepted;

    public DynamicVOImpl(String entityName) {
        this.entityName = entityName;
    }

    /** The VO behind a DynamicVO or one of its typed views. */
    public static DynamicVOImpl of(Object vo) {
        if (vo instanceof DynamicVOImpl) {
            return (DynamicVOImpl) vo;
        }
        if (vo != null && Proxy.isProxyClass(vo.getClass()) && Proxy.getInvocationHandler(vo) instanceof DynamicVOImpl) {
            return (DynamicVOImpl) Proxy.getInvocationHandler(vo);
        }
        throw new IllegalArgumentException("Not a value object of the persistence stand-in: " + vo);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
        references.clear();
    }

    /** The property map itself (case-insensitive names). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || isColumn(name);
    }

    public Iterator<VOProperty> iterator() {
        List<VOProperty> properties = new ArrayList<>();
        values.keySet().forEach(name -> properties.add(new VOProperty(name)));
        return properties.iterator();
    }

    private boolean isColumn(String name) {
        return entityName != null
                && EntityDictionary.columns(EntityDictionary.entity(entityName).table).containsKey(name.toUpperCase());
    }

    @Override
    public Object getProperty(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        DynamicVO related = asDymamicVO(name.substring(0, dot));
        return related == null ? null : related.getProperty(name.substring(dot + 1));
    }

    @Override
    public void setProperty(String name, Object value) {
        if (!transientAccepted && !values.containsKey(name) && entityName != null && !isColumn(name)) {
            throw new IllegalArgumentException("'" + name + "' is not a column of entity " + entityName);
        }
        values.put(name, value);
        references.clear();
    }

    @Override
    public void setAceptTransientProperties(boolean accept) {
        transientAccepted = accept;
    }

    @Override
    public BigDecimal asBigDecimal(String name) {
        return toBigDecimal(getProperty(name));
    }

    @Override
    public BigDecimal asBigDecimalOrZero(String name) {
        BigDecimal value = asBigDecimal(name);
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public String asString(String name) {
        return toText(getProperty(name));
    }

    @Override
    public int asInt(String name) {
        BigDecimal value = asBigDecimal(name);
        return value == null ? 0 : value.intValue();
    }

    @Override
    public long asLong(String name) {
        BigDecimal value = asBigDecimal(name);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public double asDouble(String name) {
        BigDecimal value = asBigDecimal(name);
        return value == null ? 0D : value.doubleValue();
    }

    @Override
    public boolean asBoolean(String name) {
        Object value = getProperty(name);
        return value instanceof Boolean ? (Boolean) value : "S".equals(toText(value));
    }

    @Override
    public Timestamp asTimestamp(String name) {
        return toTimestamp(getProperty(name));
    }

    @Override
    public char[] asClob(String name) {
        Object value = getProperty(name);
        return value == null || value instanceof char[] ? (char[]) value : toText(value).toCharArray();
    }

    @Override
    public DynamicVO asDymamicVO(String relation) {
        List<DynamicVO> rows = related(relation);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Collection<DynamicVO> asCollection(String path) {
        List<DynamicVO> current = Collections.singletonList(this);
        for (String relation : path.split("\\.")) {
            List<DynamicVO> next = new ArrayList<>();
            for (DynamicVO vo : current) {
                next.addAll(of(vo).related(relation));
            }
            current = next;
        }
        return current;
    }

    /** The rows of a dictionary relation, read once (lazily) and kept until the VO changes. */
    @SuppressWarnings("unchecked")
    private List<DynamicVO> related(String name) {
        List<DynamicVO> rows = references.get(name);
        if (rows != null) {
            return rows;
        }
        EntityDictionary.Relation relation = entityName == null ? null : EntityDictionary.entity(entityName).relations.get(name);
        if (relation == null) {
            throw new IllegalArgumentException("Entity " + entityName + " has no relation '" + name + "' in /entities.txt");
        }
        rows = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        Object[] args = new Object[relation.columns.size()];
        boolean complete = true;
        for (int i = 0; i < args.length; i++) {
            String[] columns = relation.columns.get(i);
            args[i] = values.get(columns[0]);
            complete &= args[i] != null;
            where.append(i > 0 ? " AND " : "").append("this.").append(columns[1]).append(" = ?");
        }
        if (complete) {
            FinderWrapper finder = new FinderWrapper(relation.target, where.toString(), args);
            List<String> keys = EntityDictionary.entity(relation.target).keys;
            finder.setOrderBy(keys.isEmpty() ? null : "this." + String.join(", this.", keys));
            try {
                rows.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder));
            } catch (Exception e) {
                throw new IllegalStateException("Reading relation " + entityName + "." + name + ": " + e.getMessage(), e);
            }
        }
        references.put(name, rows);
        return rows;
    }

    @Override
    public DynamicVO buildClone() {
        DynamicVOImpl clone = new DynamicVOImpl(entityName);
        clone.values.putAll(values);
        clone.transientAccepted = transientAccepted;
        return clone;
    }

    @Override
    public void clearReferences() {
        references.clear();
    }

    /** Sets the key columns from a key (one value or Object[]); null clears them. */
    @Override
    public void setPrimaryKey(Object key) {
        List<String> keys = EntityDictionary.entity(entityName).keys;
        Object[] keyValues = key == null ? new Object[keys.size()] : key instanceof Object[] ? (Object[]) key : new Object[] {key};
        for (int i = 0; i < keys.size(); i++) {
            values.put(keys.get(i), keyValues[i]);
        }
        references.clear();
    }

    @Override
    public Object getValueObjectID() {
        return entityName + ".ValueObject";
    }

    @Override
    public Object wrapInterface(Class<?> type) {
        Class<?>[] types = DynamicVO.class.isAssignableFrom(type) ? new Class<?>[] {type} : new Class<?>[] {type, DynamicVO.class};
        return Proxy.newProxyInstance(type.getClassLoader(), types, this);
    }

    /** Typed view: methods of this class run on it; getXXX()/setXXX(v) read and write property XXX or relation XXX. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return DynamicVOImpl.class.getMethod(method.getName(), method.getParameterTypes()).invoke(this, args);
        } catch (NoSuchMethodException e) {
            // a typed accessor, below
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        String name = method.getName();
        if (name.startsWith("get") && method.getParameterCount() == 0) {
            String property = name.substring(3);
            Class<?> type = method.getReturnType();
            if (entityName != null && EntityDictionary.entity(entityName).relations.containsKey(property)) {
                DynamicVO related = asDymamicVO(property);
                return related != null && type.isInterface() && !type.isInstance(related) ? related.wrapInterface(type) : related;
            }
            return convert(getProperty(property), type);
        }
        if (name.startsWith("set") && method.getParameterCount() == 1) {
            setProperty(name.substring(3), args[0]);
            return null;
        }
        throw new UnsupportedOperationException(method.toString());
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == BigDecimal.class) {
            return toBigDecimal(value);
        } else if (type == String.class) {
            return toText(value);
        } else if (type == Timestamp.class) {
            return toTimestamp(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : value == null && type == Boolean.class ? null : "S".equals(toText(value));
        }
        BigDecimal number = type == int.class || type == long.class || type == double.class ? toBigDecimal(value) : null;
        if (type == int.class) {
            return number == null ? 0 : number.intValue();
        } else if (type == long.class) {
            return number == null ? 0L : number.longValue();
        } else if (type == double.class) {
            return number == null ? 0D : number.doubleValue();
        }
        return value;
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = toText(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    static String toText(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof char[] ? new String((char[]) value)
                : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    static Timestamp toTimestamp(Object value) {
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
                : Timestamp.valueOf(toText(value).trim());
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
