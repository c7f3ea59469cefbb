/*
 * Reads what the wide business-data record list is built from: an item group with the business
 * items of its entries, and the data types with their storage types.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataHorizonRecordHelper {

    /** The item group with its entries' business items (number, name, data type, length, scale), or null. */
    public DynamicObject getBizItemInfoByBizItemGroupId(Long bizItemGroupId) {
        return HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne("id,number,name", bizItemGroupId);
    }

    /** Every data type with its storage type. */
    public DynamicObject[] getDataType() {
        return new SWCDataServiceHelper("hsbs_datatype").query("id,storagetype", new QFilter[0]);
    }
}
