/*
 * The service behind the business-data modify pages: the column schema of the page, its rows from
 * the stored business data, and the save of the edited rows back to hpdi_bizdata.
 */
package kd.swc.hpdi.business.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public abstract class AbstractBizDataUpdateService {

    protected static final SWCDataServiceHelper BIZ_DATA = new SWCDataServiceHelper("hpdi_bizdata");

    /** The columns of the page: key, name, columnType, lock ("" = editable), hidden (1/0), baseEntityId. */
    public abstract List<Map<String, Object>> assembleSchema(List<Long> itemIdList, boolean isCircle);

    /** One {"data": {key: value}} per row, base data as ids and dates as text, "dataid" naming the row's data. */
    public abstract List<Map<String, Object>> assembleData(List<Long> selectIds, List<Map<String, Object>> schema, List<Long> itemIdList);

    /** Checks and stores the edited rows: {"success": true} or {"success": false, "errorMsg": {row: [messages]}}. */
    public abstract Map<String, Object> batchSave(List<Map<String, Object>> rows, List<Long> itemIdList);

    protected static Map<String, Object> column(String key, String name, String columnType, boolean editable, Object baseEntityId) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("key", key);
        column.put("name", name);
        column.put("columnType", columnType);
        column.put("lock", editable ? "" : "new,edit,view,submit,audit");
        column.put("hidden", 0);
        if (baseEntityId != null) {
            column.put("baseEntityId", baseEntityId);
        }
        return column;
    }

    protected static Map<String, Object> hidden(Map<String, Object> column) {
        column.put("hidden", 1);
        return column;
    }

    /** A stored value as the page carries it: base data by id, dates as text. */
    protected static Object pageValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? SWCDateTimeUtils.format((Date) value) : value;
    }

    protected static Long toLong(Object value) {
        return value == null || String.valueOf(value).isEmpty() ? null : new java.math.BigDecimal(String.valueOf(value)).longValue();
    }

    /** Sets a page value on stored business data: ids become loaded base data, text becomes dates. */
    protected static void setStored(DynamicObject bizData, String key, Object value) {
        Object stored = value == null || "".equals(value) ? null : value;
        if (stored != null && bizData.getDynamicObjectType().getProperty(key) instanceof BasedataProp) {
            String baseEntity = ((BasedataProp) bizData.getDynamicObjectType().getProperty(key)).getBaseEntityId();
            DynamicObject[] loaded = new SWCDataServiceHelper(baseEntity).query(new Object[] {toLong(stored)});
            stored = loaded.length == 0 ? null : loaded[0];
        } else if (stored instanceof String && ("effectivedate".equals(key) || "expirydate".equals(key))) {
            try {
                stored = SWCDateTimeUtils.parseDate((String) stored);
            } catch (ParseException e) {
                throw new IllegalArgumentException(key + ": " + stored, e);
            }
        }
        bizData.set(key, stored);
    }

    /** The messages of one stored value against its item: data type, decimals, length, dates. */
    protected static List<String> check(DynamicObject bizData, String value) {
        List<String> messages = new ArrayList<>();
        String valueMessage = BizDataBillEntryCheckingHelper.valueMessage(bizData.getDynamicObject("bizitem"), value, bizData.getDynamicObject("currency"));
        if (valueMessage != null) {
            messages.add(valueMessage);
        }
        Date effective = bizData.getDate("effectivedate");
        Date expiry = bizData.getDate("expirydate");
        DynamicObject item = bizData.getDynamicObject("bizitem");
        Date earliest = item == null ? null : item.getDate("earliestdate");
        Date last = item == null ? null : item.getDate("lastdate");
        if (effective != null && (earliest != null && effective.before(earliest) || last != null && effective.after(last))) {
            messages.add(ResManager.loadKDString("生效日期须在业务项目“{0}”的最早日期与最晚日期之间。", "AbstractBizDataUpdateService_1", "swc-hpdi-business", item.getString("name")));
        }
        if (effective != null && expiry != null && expiry.before(effective)) {
            messages.add(ResManager.loadKDString("失效日期不能早于生效日期。", "AbstractBizDataUpdateService_0", "swc-hpdi-business"));
        }
        return messages;
    }

    /** Checks edited stored data: its messages go under the row's key, or the data joins those to save. */
    protected static void checkInto(DynamicObject bizData, String rowKey, Map<String, List<String>> errors, List<DynamicObject> changed) {
        List<String> messages = check(bizData, bizData.getString("value"));
        messages.replaceAll(message -> bizData.getString("bizdatacode") + "：" + message);
        if (messages.isEmpty()) {
            changed.add(bizData);
        } else {
            errors.computeIfAbsent(rowKey, key -> new ArrayList<>()).addAll(messages);
        }
    }

    /** Saves the checked data when no row has errors. */
    protected static Map<String, Object> result(Map<String, List<String>> errors, List<DynamicObject> changed) {
        if (errors.isEmpty()) {
            BIZ_DATA.save(changed.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        if (!errors.isEmpty()) {
            result.put("errorMsg", errors);
        }
        return result;
    }
}
