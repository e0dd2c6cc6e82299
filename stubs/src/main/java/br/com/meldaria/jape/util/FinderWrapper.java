// Stand-in for the host ERP platform: an entity finder (where clause with '?' arguments, order, limit, lock).
package br.com.meldaria.jape.util;

public class FinderWrapper {
    private final String entityName;
    private String where;
    private Object[] values;
    private String orderBy;
    private int maxResults = -1;
    private boolean forUpdate;

    public FinderWrapper(String entityName, String where) {
        this(entityName, where, null);
    }

    /** values: one argument, or an Object[] of arguments. */
    public FinderWrapper(String entityName, String where, Object values) {
        this.entityName = entityName;
        this.where = where;
        setFinderArguments(values == null || values instanceof Object[] ? (Object[]) values : new Object[] {values});
    }

    public String getEntityName() {
        return entityName;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Object[] getValues() {
        return values;
    }

    public void setFinderArguments(Object[] values) {
        this.values = values;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public boolean isForUpdate() {
        return forUpdate;
    }

    public void setForUpdate(boolean forUpdate) {
        this.forUpdate = forUpdate;
    }
}
