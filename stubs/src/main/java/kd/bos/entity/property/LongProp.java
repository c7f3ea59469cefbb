// Stand-in for the platform's long field property, the kind of a long primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name) {
        super(name, "long");
    }
}
