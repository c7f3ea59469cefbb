// Stand-in for the platform's organization service: the root of the org tree, the bos_org row without a parent.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        List<DynamicObject> roots = DataStore.query("bos_org", "id", new QFilter[] {QFilter.isNull("parent")}, "id");
        return roots.isEmpty() ? 0L : (Long) roots.get(0).getPkValue();
    }
}
