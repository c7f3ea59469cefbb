// Stand-in for the platform's ORM query service: selects field paths ("a.b", "a.b.id as x") of stored rows that pass the filters, one row per entry row when entry fields are selected, ordered and paged.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * The algoKey argument is ignored here. The count comes from loading every stored row of the
     * entity and filtering it in memory, whereas the platform asks the database.
     */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return rows(entityName, selectFields, filters, null).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, -1);
    }

    /**
     * Unlike the platform, which runs the query in the database, this stub loads every stored row
     * of the entity and filters, sorts and pages it in memory. It also ignores algoKey, and a
     * negative limit returns all rows from start onward.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        List<Map<String, Object>> rows = rows(entityName, selectFields, filters, orderBy);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(from + limit, rows.size());
        List<Row> page = new ArrayList<>();
        rows.subList(from, to).forEach(values -> page.add(new Row(values)));
        return new DataSet(fields(selectFields).keySet().toArray(new String[0]), page);
    }

    /** The data set's rows as plain objects whose properties are the field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String name : dataSet.getRowMeta().getFieldNames()) {
            type.addProperty(new DynamicProperty(name, "text"));
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(type);
        for (Map<String, Object> values : dataSet.toMaps()) {
            DynamicObject object = type.createInstance();
            values.forEach(object::set);
            collection.add(object);
        }
        return collection;
    }

    /** Field name (alias, or the path as written) -> path. */
    private static Map<String, String> fields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        return fields;
    }

    private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> fields = fields(selectFields);
        List<Object[]> joined = new ArrayList<>();
        for (DynamicObject object : DataStore.loadAll(entityName)) {
            boolean passes = filters == null || java.util.Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(object));
            if (!passes) {
                continue;
            }
            String entry = fields.values().stream().map(path -> path.contains(".") ? path.substring(0, path.indexOf('.')) : path)
                .filter(head -> object.getDynamicObjectType().getProperty(head) instanceof EntryProp).findFirst().orElse(null);
            Collection<DynamicObject> entryRows = entry == null ? List.of() : object.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                joined.add(new Object[] {object, entry, null});
            }
            entryRows.forEach(entryRow -> joined.add(new Object[] {object, entry, entryRow}));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String key : orderBy.split(",")) {
                String[] parts = key.trim().split("\\s+");
                Comparator<Object[]> next = Comparator.comparing((Object[] row) -> comparable(value(row, parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            joined.sort(order);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] row : joined) {
            Map<String, Object> values = new LinkedHashMap<>();
            fields.forEach((name, path) -> values.put(name, value(row, path)));
            rows.add(values);
        }
        return rows;
    }

    /** The value at a path of a joined row: entry paths read the row's entry row, others the object. */
    private static Object value(Object[] row, String path) {
        String entry = (String) row[1];
        if (entry != null && path.startsWith(entry + ".")) {
            return row[2] == null ? null : plain(((DynamicObject) row[2]).get(path.substring(entry.length() + 1)));
        }
        return plain(((DynamicObject) row[0]).get(path));
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable comparable(Object value) {
        return value instanceof Number ? new java.math.BigDecimal(value.toString()) : value instanceof Comparable ? (Comparable) value
            : value == null ? null : String.valueOf(value);
    }
}
