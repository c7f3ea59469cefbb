// Stand-in for the platform's business-data service: loads objects of an entity from the stand-in store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** One page (0-based pageIndex of pageSize objects) of the objects that pass the filters, in that order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
        int pageIndex, int pageSize) {
        List<DynamicObject> rows = DataStore.query(entityName, selectProperties, filters, orderBy);
        int from = Math.min(rows.size(), pageIndex * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }
}
