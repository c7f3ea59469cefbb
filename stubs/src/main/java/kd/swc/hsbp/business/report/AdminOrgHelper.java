// Stand-in for the maker's admin org helper: an org and all orgs under it, from the store's haos_adminorghr (parentorg).
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class AdminOrgHelper {

    public static List<Map<String, Object>> getAllSubAdminOrg(Long orgId) {
        List<Map<String, Object>> orgs = new ArrayList<>();
        List<Object> parents = new ArrayList<>(List.of(orgId));
        for (int i = 0; i < parents.size(); i++) {
            orgs.add(Map.of("orgId", parents.get(i)));
            for (DynamicObject org : DataStore.loadAll("haos_adminorghr")) {
                DynamicObject parent = org.getDynamicObject("parentorg");
                if (parent != null && String.valueOf(parent.getPkValue()).equals(String.valueOf(parents.get(i)))) {
                    parents.add(org.getPkValue());
                }
            }
        }
        return orgs;
    }
}
