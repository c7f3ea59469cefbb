// Stand-in for the platform's base-data reference property: its value is a loaded object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    /** What shows for a referenced object: its number, or its name when its entity has no number. */
    public String getDisplayValue(kd.bos.dataentity.entity.DynamicObject object) {
        return object == null ? "" : object.getString(object.getDynamicObjectType().getProperty("number") != null ? "number" : "name");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The name of the property holding the reference's key: "X_id". */
    public String getRefIdPropName() {
        return getName() + "_id";
    }
}
