// Stand-in host: the in-memory data store, rows kept per entity number and built into dynamic objects on read.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class DataStore {

    /** How many references deep a loaded object carries its referenced objects. */
    private static final int REFERENCE_DEPTH = 3;

    private static final Map<String, Map<String, JSONObject>> ROWS = new LinkedHashMap<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        ROWS.clear();
    }

    /** Loads a data file's text: a JSON object of entity number -> array of rows. */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                JSONObject raw = (JSONObject) row;
                ROWS.computeIfAbsent(entity, key -> new LinkedHashMap<>()).put(String.valueOf(raw.get("id")), raw);
            }
        }
    }

    /** The object of the entity with this primary key, or null. */
    public static DynamicObject load(String entity, Object pk) {
        return load(entity, pk, 0);
    }

    /** Every object of the entity, in the order the rows were stored. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> objects = new ArrayList<>();
        for (JSONObject raw : ROWS.getOrDefault(entity, Map.of()).values()) {
            objects.add(build(EntityMetadataCache.getDataEntityType(entity), raw, 0));
        }
        return objects;
    }

    private static synchronized DynamicObject load(String entity, Object pk, int depth) {
        JSONObject raw = pk == null ? null : ROWS.getOrDefault(entity, Map.of()).get(String.valueOf(pk));
        return raw == null ? null : build(EntityMetadataCache.getDataEntityType(entity), raw, depth);
    }

    private static DynamicObject build(DynamicObjectType type, JSONObject raw, int depth) {
        DynamicObject object = type.createInstance();
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = raw.get(property.getName());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (Object row : value == null ? List.of() : (List<?>) value) {
                    rows.add(build(rows.getDynamicObjectType(), (JSONObject) row, depth));
                }
            } else if (property instanceof BasedataProp) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                object.set(property.getName(), depth < REFERENCE_DEPTH ? load(baseEntity, value, depth + 1) : null);
            } else {
                object.set(property.getName(), ((DynamicProperty) property).convert(value));
            }
        }
        return object;
    }
}
