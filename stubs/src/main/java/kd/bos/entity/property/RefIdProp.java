// Stand-in for the platform's reference-id property of a base-data field ("X_id"): reads and sets the reference by its key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;

public class RefIdProp extends DynamicProperty {

    private final BasedataProp basedataProp;

    public RefIdProp(BasedataProp basedataProp) {
        super(basedataProp.getRefIdPropName(), "long");
        this.basedataProp = basedataProp;
    }

    /** The key of the referenced object, or null. */
    public Object getRefId(DynamicObject object) {
        DynamicObject ref = object.getDynamicObject(basedataProp.getName());
        return ref == null ? null : ref.getPkValue();
    }

    /** Sets the reference to the stored object of this key (none for null or 0). */
    public void setRefId(DynamicObject object, Object id) {
        boolean empty = id == null || "0".equals(String.valueOf(id)) || "".equals(id);
        object.set(basedataProp.getName(), empty ? null : DataStore.load(basedataProp.getBaseEntityId(), id));
    }
}
