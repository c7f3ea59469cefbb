// Stand-in for the platform's main entity type: the type of a bill, base-data or form entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The display name that the entity's metadata gives. */
    public LocaleString getDisplayName() {
        return new LocaleString(Meta.read(getName()).getString("name"));
    }

    /** The header fields of the entity, by name. */
    /** The header fields by name. */
    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().stream().filter(property -> !(property instanceof EntryProp))
            .forEach(property -> fields.put(property.getName(), property));
        return fields;
    }
}
