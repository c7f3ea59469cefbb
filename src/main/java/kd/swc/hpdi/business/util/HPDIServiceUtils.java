package kd.swc.hpdi.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Reads of the module's shared base data for the business-data forms.
 */
public class HPDIServiceUtils {

    /** The business data templates (hsbs_bizitemgroup) with these ids, with their item entries. */
    public static DynamicObject[] getBizItemGroupById(List<Long> ids) {
        return new SWCDataServiceHelper("hsbs_bizitemgroup").query("id", new QFilter[] {new QFilter("id", "in", ids)});
    }
}
