// Stand-in for the platform's abstract form data model: adds batch creation of entry rows to the data model.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one row per setter row, each field set by value (a base-data field by its key); returns their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
            for (int f = 0; f < setter.getFields().size(); f++) {
                setValue(setter.getFields().get(f), setter.getRows().get(i)[f], indexes[i]);
            }
        }
        return indexes;
    }
}
