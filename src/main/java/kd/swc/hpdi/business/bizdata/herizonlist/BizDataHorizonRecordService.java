/*
 * Fills the rows of the wide business-data record list: each record's business data values go into
 * the row under the lower-cased number of their business item, typed by the item's storage type.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

public class BizDataHorizonRecordService {

    /**
     * Sets each record row's item values from the business data (hpdi_bizdata) of that record. Items
     * the row's type has no field for are skipped.
     */
    public void getBizDataRecordDatas(DynamicObjectCollection records, Map<Long, String> dataTypeMap) {
        Map<Object, DynamicObject> recordMap = records.stream()
            .collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity(), (a, b) -> a));
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatarecord,bizitem,value",
            new QFilter[] {new QFilter("bizdatarecord", "in", recordMap.keySet())});
        for (DynamicObject bizData : bizDatas) {
            DynamicObject record = recordMap.get(bizData.get("bizdatarecord"));
            DynamicObject bizItem = bizData.getDynamicObject("bizitem");
            if (record == null || bizItem == null) {
                continue;
            }
            String key = bizItem.getString("number").toLowerCase();
            if (record.getDynamicObjectType().getProperty(key) != null) {
                record.set(key, toValue(bizData.getString("value"), dataTypeMap.get(bizItem.getLong("datatype.id"))));
            }
        }
    }

    /** Sets each row's "usagestatus" to the status given for its record id; no map leaves the rows as they are. */
    public void setBizDataRecordUsageStatus(DynamicObjectCollection records, Map<String, String> usageStatusMap) {
        if (usageStatusMap == null) {
            return;
        }
        for (DynamicObject record : records) {
            record.set("usagestatus", usageStatusMap.get(String.valueOf(record.getPkValue())));
        }
    }

    private Object toValue(String value, String storageType) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (SWCShowType.NUM.getCode().equals(storageType)) {
            return new BigDecimal(value);
        }
        if (SWCShowType.DATE.getCode().equals(storageType)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + value, e);
            }
        }
        return value;
    }
}
