// Stand-in for the platform's dynamic object: property values of a type, read by name or dotted path.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject extends DataEntityBase implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Reads a property. A dotted path goes through reference objects ("apideploy.name") and entries,
     * taking an entry's first row ("entryentity.apideploy").
     */
    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof kd.bos.entity.property.RefIdProp) {
            return ((kd.bos.entity.property.RefIdProp) property).getRefId(this);
        }
        if (property != null) {
            name = property.getName();
            if (property instanceof EntryProp && !values.containsKey(name)) {
                values.put(name, new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType()));
            } else if (property instanceof MulBasedataProp && !values.containsKey(name)) {
                values.put(name, new MulBasedataDynamicObjectCollection(((MulBasedataProp) property).getDynamicCollectionItemPropertyType()));
            }
            return values.get(name);
        }
        if (isRefIdOfBasedata(name)) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
            return ref == null ? null : ref.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (type.getProperty(name) instanceof kd.bos.entity.property.RefIdProp) {
            ((kd.bos.entity.property.RefIdProp) type.getProperty(name)).setRefId(this, value);
            return;
        }
        values.put(type.getProperty(name).getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || isRefIdOfBasedata(name);
    }

    /** "X_id" beside a base-data field X: the key of the referenced object, as the platform's types carry it. */
    private boolean isRefIdOfBasedata(String name) {
        return name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
    }

    /** A number (or a reference's key) as long; 0 when empty. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    /** A date value, or null. */
    public java.util.Date getDate(String name) {
        return (java.util.Date) get(name);
    }

    /** A number as int; 0 when empty. */
    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** A flag ("true" or "1"); false when empty. */
    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(String.valueOf(value)) || Boolean.parseBoolean(String.valueOf(value)));
    }
}
