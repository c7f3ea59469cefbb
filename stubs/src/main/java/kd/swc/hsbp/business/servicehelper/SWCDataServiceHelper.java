// Stand-in for the maker's data-service helper: queries one entity of the stand-in store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** Stores the objects as rows of the entity. */
    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(entityName, object);
        }
    }

    /** The full objects with these primary keys. */
    public DynamicObject[] query(Object[] pks) {
        return query("id", new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** The stored objects with these primary keys; keys with no object are skipped. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(pk -> DataStore.load(entityName, pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    /** The full objects that pass the filters. */
    public DynamicObject[] query(QFilter[] filters) {
        return query("id", filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    /** Whole objects, each with all its entry rows: an entry filter keeps the object when one of its rows passes. */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, select, filters, orderBy).stream().map(DynamicObject::getPkValue).distinct()
            .map(pk -> DataStore.load(entityName, pk)).toArray(DynamicObject[]::new);
    }

    /** The first top objects that pass the filters, in that order. */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = query(select, filters, orderBy);
        return Arrays.copyOf(rows, Math.min(rows.length, top));
    }

    /** The object with this primary key, or null. */
    public DynamicObject queryOne(String select, Object pk) {
        return queryOne(select, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The full object with this primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return DataStore.load(entityName, pk);
    }

    /** The full objects that pass the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("id", filters);
    }

    /** The first object that passes the filters, or null. */
    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] rows = query(select, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    /** Flat rows: one per object, or one per entry row when the select or a filter names an entry field. */
    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(DataStore.query(entityName, select, filters, null));
        return rows;
    }

    /** The full objects that pass the filters, in this order. */
    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return query("id", filters, orderBy);
    }

    /** The object with this primary key, or null (its fields read by dotted path, e.g. "bizitemgroup.id"). */
    public DynamicObject queryOriginalOne(String select, Object pk) {
        return queryOne(select, pk);
    }

    /** A new row of the parent's entry (or of a sub-entry of its entries), not added to it. */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryKey) {
        return entryType(parent.getDynamicObjectType(), entryKey).createInstance();
    }

    /** The entry row's sub-entry collection, emptied, for new sub-rows (addNew) under that row. */
    public DynamicObjectCollection generateEmptySubEntryCollection(DynamicObject dataEntity, DynamicObject entryRow,
            String subEntryKey) {
        DynamicObjectCollection rows = entryRow.getDynamicObjectCollection(subEntryKey);
        rows.clear();
        return rows;
    }

    private static DynamicObjectType entryType(DynamicObjectType type, String entryKey) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DynamicObjectType found = property.getName().equals(entryKey) ? itemType : entryType(itemType, entryKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
