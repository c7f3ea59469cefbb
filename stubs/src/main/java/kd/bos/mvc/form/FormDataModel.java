// Stand-in for the platform's form data model: the form's data entity, its entries and value changes.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.DataStore;

public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Sets a header field; a base-data field takes the referenced object's primary key. */
    @Override
    public void setValue(String key, Object value) {
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException(dataEntity.getDynamicObjectType().getName() + " has no field " + key);
        }
        dataEntity.set(key, property instanceof BasedataProp && !(value instanceof DynamicObject)
            ? DataStore.load(((BasedataProp) property).getBaseEntityId(), value)
            : property.convert(value));
    }
}
