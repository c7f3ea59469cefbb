// Stand-in for the remote collaboration service "hrcs"/"IHRCSMsgService": answers from the store.
package kd.bos.host.service.hrcs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class IHRCSMsgService {

    /** The XML description of a collaboration API: its stored "xmldesc", or null. */
    public String getXMLDescById(Long apiId) {
        DynamicObject api = DataStore.load("hrcs_apideploy", apiId);
        return api == null ? null : api.getString("xmldesc");
    }
}
