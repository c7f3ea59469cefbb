// Stand-in for the platform's dynamic object type: named properties, an "id" primary key, new instances.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable, java.io.Serializable {

    private final String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    /** Adds a property; one of the same name already there is replaced. */
    public void addProperty(DynamicProperty property) {
        properties.removeIf(existing -> existing.getName() != null && existing.getName().equals(property.getName()));
        properties.add(property);
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** A copy with its own property list, so properties added to the copy leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }
}
