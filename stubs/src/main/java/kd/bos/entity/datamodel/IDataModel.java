// Stand-in for the platform's data model interface: the form's data entity and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** Whether the model holds its data entity. */
    boolean isDataLoaded();

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setValue(String key, Object value);

    /** The value of a header field. */
    default Object getValue(String key) {
        return getDataEntity().get(key);
    }

    /** The full data entity, with every entry row loaded. */
    DynamicObject getDataEntity(boolean includeEntry);

    /** Sets a field of a row of its entry (a header field ignores the row). */
    void setValue(String key, Object value, int rowIndex);

    /** Sets a field of a row of its sub-entry, under a row of the parent entry. */
    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    /** Value changes from here to endInit fire no change events. */
    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    /** Whether a value changed since the data was loaded or created. */
    default boolean isDataChanged() {
        return false;
    }

    default boolean getDataChanged() {
        return isDataChanged();
    }

    /** The changes since the data was loaded, created or last marked unchanged, one line each. */
    String getChangeDesc();

    /** The form entity's type. */
    default kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) getDataEntity().getDynamicObjectType();
    }

    /** The property of this key, on the header or in an entry; null if none. */
    default kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) {
        if (getDataEntity().getDynamicObjectType().getProperty(key) != null) {
            return getDataEntity().getDynamicObjectType().getProperty(key);
        }
        for (kd.bos.entity.EntityType entry : getDataEntityType().getAllEntities().values()) {
            if (entry.getProperty(key) != null) {
                return entry.getProperty(key);
            }
        }
        return null;
    }

    /** Deletes these rows of the entry. */
    default void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    /** Deletes every row of the entry. */
    default void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** The filters the user set on the entry's grid. */
    kd.bos.entity.property.entryfilter.EntryQueryParam getEntryQueryParam(String entryKey);
}
