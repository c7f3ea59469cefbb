/*
 * The data-service helpers of the module's entities, one per entity, shared by the plug-ins.
 */
package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Holds one static SWCDataServiceHelper per entity, each created once when the class loads and
 * bound to the entity number given to its constructor. Callers load and save through these shared
 * instances; for example, the bill save plug-in loads and saves entries with the entry helper.
 */
public class HPDIDataServiceHelper {

    /**
     * Bound to the same entity number as the BIZ_DATA helper of the modify-page services.
     */
    public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");
    public static final SWCDataServiceHelper HPDI_BIZDATABILL_HELPER = new SWCDataServiceHelper("hpdi_bizdatabill");
    /**
     * The entry entity; BizDataBillSaveOp reads each entry by its primary key here and saves it
     * here after its item values change.
     */
    public static final SWCDataServiceHelper HPDI_BIZDATABILLENT_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillent");
    public static final SWCDataServiceHelper HPDI_BIZDATAERRORLOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataerrorlog");
    public static final SWCDataServiceHelper HPDI_BIZDATAOPERATEHIS_HELPER = new SWCDataServiceHelper("hpdi_bizdataoperatehis");
    public static final SWCDataServiceHelper HPDI_BIZDATARECORD_HELPER = new SWCDataServiceHelper("hpdi_bizdatarecord");
    public static final SWCDataServiceHelper HSBS_BIZDATAOBJRULE_HELPER = new SWCDataServiceHelper("hsbs_bizdataobjrule");
    public static final SWCDataServiceHelper HSBS_BIZITEMGROUP_HELPER = new SWCDataServiceHelper("hsbs_bizitemgroup");
}
