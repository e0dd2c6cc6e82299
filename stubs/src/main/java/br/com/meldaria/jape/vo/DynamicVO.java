// Stand-in for the host ERP platform: an entity row as a case-insensitive property map with relation navigation.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface DynamicVO extends EntityVO {
    BigDecimal asBigDecimal(String name);

    BigDecimal asBigDecimalOrZero(String name);

    boolean asBoolean(String name);

    char[] asClob(String name);

    /** The rows reached through a relation, or a dotted path of relations ("A.B"). */
    Collection<DynamicVO> asCollection(String path);

    double asDouble(String name);

    /** The row reached through a relation, or null. */
    DynamicVO asDymamicVO(String relation);

    int asInt(String name);

    long asLong(String name);

    String asString(String name);

    Timestamp asTimestamp(String name);

    DynamicVO buildClone();

    void clearReferences();

    /** A property; "Relation.PROPERTY" reads the related row. */
    Object getProperty(String name);

    Object getValueObjectID();

    void setAceptTransientProperties(boolean accept);

    void setPrimaryKey(Object key);

    void setProperty(String name, Object value);

    Object wrapInterface(Class<?> type);
}
