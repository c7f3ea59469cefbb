// Replacement for the maker's structure-project processor: the default administrative structure project of the store.
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class DefaultStructProjectProcessor {

    /** The first structure project (hbp_structproject) by number, or null when there is none. */
    public Long getDefaultFirstStructProjectId() {
        List<DynamicObject> projects = DataStore.query("hbp_structproject", "id", null, "number");
        return projects.isEmpty() ? null : (Long) projects.get(0).getPkValue();
    }
}
