// Stand-in host: the in-memory data store, rows kept per entity number and built into dynamic objects on read.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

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

    /** What saves changed, one line per stored row, in order. */
    private static final List<String> CHANGES = new ArrayList<>();

    /**
     * Stores the object as a row of the entity (replacing the row of its key, a new long key when it has
     * none): references by their key, multi-select base data by the keys, entries as rows.
     */
    public static synchronized void save(String entity, DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            pk = ROWS.getOrDefault(entity, Map.of()).keySet().stream().mapToLong(Long::parseLong).max().orElse(0L) + 1;
            object.set("id", pk);
        }
        JSONObject raw = raw(object);
        ROWS.computeIfAbsent(entity, key -> new LinkedHashMap<>()).put(String.valueOf(pk), raw);
        CHANGES.add(entity + " " + raw.toJSONString());
    }

    /** Deletes the stored row of the entity with this primary key. */
    public static synchronized void delete(String entity, Object pk) {
        if (ROWS.getOrDefault(entity, new LinkedHashMap<>()).remove(String.valueOf(pk)) != null) {
            CHANGES.add(entity + " deleted " + pk);
        }
    }

    public static synchronized List<String> changes() {
        return new ArrayList<>(CHANGES);
    }

    private static JSONObject raw(DynamicObject object) {
        JSONObject raw = new JSONObject(true);
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                value = value == null ? null : ((DynamicObjectCollection) value).stream()
                    .map(row -> row.getDynamicObject("fbasedataid") == null ? null : row.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toList());
            } else if (property instanceof EntryProp) {
                value = ((DynamicObjectCollection) value).stream().map(DataStore::raw).collect(Collectors.toList());
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof java.util.Date) {
                value = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            }
            raw.put(property.getName(), value);
        }
        return raw;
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

    /**
     * The objects of the entity that pass every filter (null filters are skipped), ordered by orderBy
     * ("name", "name desc", comma-separated). When the select or a filter names an entry field
     * ("entry.field"), each entry row is a result row of its own, whose entry holds just that row.
     */
    public static List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String paths = (select == null ? "" : select) + Arrays.stream(filters == null ? new QFilter[0] : filters)
            .filter(Objects::nonNull).map(filter -> "," + filter).collect(Collectors.joining());
        String entryKey = type.getProperties().stream().filter(EntryProp.class::isInstance).map(IDataEntityProperty::getName)
            .filter(key -> paths.matches("(?s).*\\b" + key + "\\..*")).findFirst().orElse(null);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            int entryRows = entryKey == null ? 0 : object.getDynamicObjectCollection(entryKey).size();
            if (entryRows == 0) {
                rows.add(object);
            }
            for (int i = 0; i < entryRows; i++) {
                DynamicObject row = load(entity, object.getPkValue());
                DynamicObjectCollection entry = row.getDynamicObjectCollection(entryKey);
                DynamicObject entryRow = entry.get(i);
                entry.clear();
                entry.add(entryRow);
                rows.add(row);
            }
        }
        rows.removeIf(row -> Arrays.stream(filters == null ? new QFilter[0] : filters).anyMatch(filter -> filter != null && !filter.test(row)));
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.trim().split("\\s*,\\s*")) {
                String[] words = part.split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows;
    }

    private static synchronized DynamicObject load(String entity, Object pk, int depth) {
        JSONObject raw = pk == null ? null : ROWS.getOrDefault(entity, Map.of()).get(String.valueOf(pk));
        return raw == null ? null : build(EntityMetadataCache.getDataEntityType(entity), raw, depth);
    }

    /**
     * The value of a multi-select base-data field: one link row per referenced object, from ids or
     * objects given as an array, a collection (link rows too) or comma-separated text; null gives none.
     */
    public static kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection mulBasedata(
            kd.bos.entity.property.MulBasedataProp property, Object value) {
        return mulBasedata(property, value, 0);
    }

    private static kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection mulBasedata(
            kd.bos.entity.property.MulBasedataProp property, Object value, int depth) {
        kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection rows =
            new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(property.getDynamicCollectionItemPropertyType());
        List<?> items = value == null ? List.of() : value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof java.util.Collection ? new ArrayList<>((java.util.Collection<?>) value)
            : String.valueOf(value).isBlank() ? List.of() : Arrays.asList(String.valueOf(value).split("\\s*,\\s*"));
        for (Object item : items) {
            Object ref = item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType().getProperty("fbasedataid") != null
                ? ((DynamicObject) item).get("fbasedataid") : item;
            DynamicObject row = rows.getDynamicObjectType().createInstance();
            row.set("fbasedataid", ref instanceof DynamicObject ? ref : load(property.getBaseEntityId(), ref, depth));
            rows.add(row);
        }
        return rows;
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
            } else if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                object.set(property.getName(), depth < REFERENCE_DEPTH
                    ? mulBasedata((kd.bos.entity.property.MulBasedataProp) property, value, depth + 1) : null);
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
