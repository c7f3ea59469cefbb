/*
 * The module's shared localised messages.
 */
package kd.swc.hpdi.business;

import kd.bos.dataentity.resource.ResManager;

public class HPDIResMgrBusiness {

    /**
     * Gives the rollback-success message, loaded under key HPDIResMgrBusiness_0 from the
     * swc-hpdi-business resources.
     */
    public static String getMsgOfRollbackSuccess() {
        return ResManager.loadKDString("撤回成功。", "HPDIResMgrBusiness_0", "swc-hpdi-business");
    }
}
