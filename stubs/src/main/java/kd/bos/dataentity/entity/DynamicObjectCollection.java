// Stand-in for the platform's collection of dynamic objects: the rows of an entry or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    /** A collection of rows of any type, such as rows handed between plug-ins. */
    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new, empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = type.createInstance();
        add(row);
        return row;
    }
}
