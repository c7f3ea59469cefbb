// Stand-in for the platform's system parameter service: custom parameters are rows of the store's bos_customparam (number, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.host.DataStore;

public class SystemParamServiceHelper {

    /** The stored values of the searched keys; a key with no row is absent. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : DataStore.loadAll("bos_customparam")) {
            if (param.getSearchKeySet().contains(row.getString("number"))) {
                values.put(row.getString("number"), row.getString("value"));
            }
        }
        return values;
    }
}
