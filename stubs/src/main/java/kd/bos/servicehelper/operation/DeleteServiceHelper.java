// Stand-in for the platform's delete service: deletes the stored rows of an entity that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the matching rows; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : DataStore.query(entityName, "id", filters, null)) {
            DataStore.delete(entityName, row.getPkValue());
            count++;
        }
        return count;
    }
}
