// Stand-in for the host ERP platform: the JSON dataset save request of a screen ({"entityName":..,"records":[{"pk":{..},"values":{..}}]}) and its response.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.runner.ServiceDispatcher;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DatasetUtils {

    private DatasetUtils() {
    }

    /** Answers {"entityName":..,"records":[..]}: per saved VO, the properties its request record named. */
    public static void buildSaveResponse(ServiceContext ctx, SaveRequest request, Collection<DynamicVO> savedVOs) {
        JsonArray records = new JsonArray();
        java.util.Iterator<Record> sent = request.records.iterator();
        for (DynamicVO vo : savedVOs) {
            Record record = sent.next();
            JsonObject json = new JsonObject();
            for (String name : record.names()) {
                Object value = vo.getProperty(name);
                json.add(name, value == null ? null : value instanceof Number
                        ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
            }
            records.add(json);
        }
        JsonObject response = new JsonObject();
        response.addProperty("entityName", request.entityName);
        response.add("records", records);
        ctx.setJsonResponse(response);
    }

    public static class Request {
        public static Object fromJson(Class<?> type, JsonObject json) {
            return new Gson().fromJson(json, type);
        }
    }

    public static class SaveRequest {
        public String entityName;
        public Collection<Record> records = new ArrayList<>();

        public DatasetInfo buildDsInfo(EntityFacade facade) {
            return new DatasetInfo(new EntityDAO(facade, entityName));
        }

        /** The dataset listener registered for the entity in /listeners.properties, or null. */
        public DatasetCRUDListener getCRUDListener() throws Exception {
            Object listener = ServiceDispatcher.listenerFor(entityName);
            return listener instanceof DatasetCRUDListener ? (DatasetCRUDListener) listener : null;
        }
    }

    public static class DatasetInfo {
        public final EntityDAO entityDAO;

        DatasetInfo(EntityDAO entityDAO) {
            this.entityDAO = entityDAO;
        }
    }

    public static class EntityDAO {
        private final EntityFacade facade;
        private final String entityName;

        EntityDAO(EntityFacade facade, String entityName) {
            this.facade = facade;
            this.entityName = entityName;
        }

        public Object getDefaultValueObjectInstance() throws Exception {
            return facade.getDefaultValueObjectInstance(entityName);
        }
    }

    /** One record: "pk" holds the key columns in key order (absent for a new record), "values" the changed fields. */
    public static class Record {
        public JsonObject pk;
        public JsonObject values;

        public EntityPrimaryKey buildEntityPK(EntityDAO entityDAO) throws Exception {
            return pk == null ? null : new EntityPrimaryKey(toMap(pk).values().toArray());
        }

        public Map<String, Object> buildModifiedValues(DatasetInfo dsInfo) {
            return toMap(values);
        }

        /** Sets the entity's own fields; dotted names belong to a related entity and are left out. */
        public void populateVO(DynamicVO vo, Map<String, Object> values) throws Exception {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().indexOf('.') < 0) {
                    vo.setProperty(e.getKey(), e.getValue());
                }
            }
        }

        Collection<String> names() {
            Collection<String> names = new ArrayList<>(toMap(pk).keySet());
            names.addAll(toMap(values).keySet());
            return names;
        }

        private static Map<String, Object> toMap(JsonObject json) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (json != null) {
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    JsonElement v = e.getValue();
                    map.put(e.getKey(), v.isJsonNull() ? null
                            : v.getAsJsonPrimitive().isNumber() ? v.getAsBigDecimal() : v.getAsString());
                }
            }
            return map;
        }
    }
}
