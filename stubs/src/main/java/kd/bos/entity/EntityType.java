// Stand-in for the platform's entity type: a data-entity type whose entries are entity types too.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The entity's display name (the metadata's "name"), or its number when it has none. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName == null ? new kd.bos.dataentity.entity.LocaleString(getName()) : displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This type and the types of its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                all.putAll(((EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        }
        return all;
    }

    /** A copy whose entry types are copies too, so properties registered on it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        EntityType copy = (EntityType) super.clone();
        for (int i = 0; i < copy.getProperties().size(); i++) {
            IDataEntityProperty property = copy.getProperties().get(i);
            if (property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                copy.getProperties().set(i, new EntryProp(entry.getName(), (DynamicObjectType) entry.getDynamicCollectionItemPropertyType().clone()));
            }
        }
        return copy;
    }
}
