// Stand-in for the platform's form data model: the form's data entity, its entries and value changes.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class FormDataModel extends AbstractFormDataModel {

    private final DynamicObject dataEntity;
    /** Entry key -> its entry property; and entry key -> the entry holding it (absent for the header's entries). */
    private final Map<String, EntryProp> entries = new HashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener = args -> { };
    private boolean init;
    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        index(dataEntity.getDynamicObjectType(), null);
    }

    private void index(DynamicObjectType type, String parent) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                entries.put(property.getName(), (EntryProp) property);
                if (parent != null) {
                    parents.put(property.getName(), parent);
                }
                index(((EntryProp) property).getDynamicCollectionItemPropertyType(), property.getName());
            }
        }
    }

    /** The form's plug-ins hear each value change made outside beginInit/endInit. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    /**
     * In this stub the includeEntry flag is ignored and the same data entity always comes back,
     * with whatever entry rows it holds; the platform's model uses the flag to decide whether
     * entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The rows of an entry; a sub-entry's rows are those under its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parents.get(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int parentRow = getEntryCurrentRowIndex(parent);
        return parentRow < 0 ? new DynamicObjectCollection(entries.get(entryKey).getDynamicCollectionItemPropertyType())
            : getEntryEntity(parent).get(parentRow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The focused row: the first until another is set, -1 when the entry has no rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return Math.min(currentRows.getOrDefault(entryKey, 0), getEntryRowCount(entryKey) - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changeDesc.clear();
        }
    }

    /** One line per value change heard since the data was last marked unchanged. */
    private final java.util.List<String> changeDesc = new java.util.ArrayList<>();

    @Override
    public String getChangeDesc() {
        return String.join(System.lineSeparator(), changeDesc);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    private final Map<String, kd.bos.entity.property.entryfilter.EntryQueryParam> entryQueryParams = new HashMap<>();

    @Override
    public kd.bos.entity.property.entryfilter.EntryQueryParam getEntryQueryParam(String entryKey) {
        return entryQueryParams.computeIfAbsent(entryKey, key -> new kd.bos.entity.property.entryfilter.EntryQueryParam());
    }

    /** Sets a header field, or an entry field on its entry's current row. */
    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        String parent = entry == null ? null : parents.get(entry);
        setValue(key, value, rowIndex, parent == null ? -1 : getEntryCurrentRowIndex(parent));
    }

    /**
     * Sets the field on its row (a base-data field takes the referenced object's primary key). A row
     * that does not exist takes no value, but the change is still heard with that row index.
     */
    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        String entry = entryOf(key);
        DynamicObject row = dataEntity;
        if (entry != null) {
            String parent = parents.get(entry);
            DynamicObjectCollection rows = parent == null ? getEntryEntity(entry) : parentRowIndex < 0
                || parentRowIndex >= getEntryRowCount(parent) ? null
                : getEntryRowEntity(parent, parentRowIndex).getDynamicObjectCollection(entry);
            row = rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
        }
        DynamicProperty property = (entry == null ? dataEntity.getDynamicObjectType()
            : entries.get(entry).getDynamicCollectionItemPropertyType()).getProperty(key);
        Object newValue = property instanceof kd.bos.entity.property.MulBasedataProp
            ? DataStore.mulBasedata((kd.bos.entity.property.MulBasedataProp) property, value)
            : property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
            ? DataStore.load(((BasedataProp) property).getBaseEntityId(), value)
            : value instanceof DynamicObject ? value : property.convert(value);
        Object oldValue = row == null ? null : row.get(key);
        if (row != null) {
            row.set(key, newValue);
        }
        if (!init && !Objects.equals(key(oldValue), key(newValue))) {
            dataChanged = true;
            changeDesc.add((entry == null ? "" : entry + "[" + rowIndex + "].") + key + ": " + key(oldValue) + " -> " + key(newValue));
            changeListener.accept(new PropertyChangedArgs(property,
                new ChangeData(row, entry == null ? 0 : rowIndex, parentRowIndex, oldValue, newValue)));
        }
    }

    static Object key(Object value) {
        if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(row -> key(row.get("fbasedataid"))).collect(java.util.stream.Collectors.toList());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The entry (or sub-entry) whose rows hold the field; null for a header field. */
    private String entryOf(String key) {
        if (dataEntity.getDynamicObjectType().getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntryProp> entry : entries.entrySet()) {
            if (entry.getValue().getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException(dataEntity.getDynamicObjectType().getName() + " has no field " + key);
    }
}
