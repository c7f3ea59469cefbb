// Replacement for the maker's HR data-service helper: reads one entity of the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The first full object that passes the filters, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityName, "id", filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
