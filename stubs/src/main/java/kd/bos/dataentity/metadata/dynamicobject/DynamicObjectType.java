// Stand-in for the platform's dynamic object type: named properties, an "id" primary key, new instances.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
