/*
 * The lock that keeps two operations (a modify page, an abandon, a push) off the same business
 * data: per bill form and data id, held by the operation that took it until it is released.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class BizDataUpdateHelper {

    /** Column type of the modify page -> the data type code of its column. */
    public static final Map<String, String> DATA_TYPE_MAP = Map.of("TEXT", "1030_S", "DATETIME", "1050_S", "NUMBER", "1010_S",
        "AMOUNT", "1020_S", "COMBO", "COMBO", "BASEDATA", "BASEDATA", "BOOLEAN", "BOOLEAN");

    /** Checks the row's new value against its business item; shows what is wrong. */
    public void checkValue(IFormView view, ChangeData changeData, String newValue, String fieldKey) {
        DynamicObject row = changeData.getDataEntity();
        String message = BizDataBillEntryCheckingHelper.valueMessage(row.getDynamicObject("bizitem"), newValue, row.getDynamicObject("currency"));
        if (message != null) {
            view.showErrorNotification(message);
        }
    }

    /** The new expiry date may not be before the row's effective date. */
    public void checkExpiryDate(IFormView view, ChangeData changeData) {
        Date effective = changeData.getDataEntity().getDate("effectivedate");
        if (effective != null && ((Date) changeData.getNewValue()).before(effective)) {
            view.showErrorNotification(ResManager.loadKDString("失效日期不能早于生效日期。", "BizDataUpdateHelper_1", "swc-hpdi-business"));
        }
    }

    /** The new effective date must lie within the item's earliest and last date and not after the row's expiry date. */
    public void checkEffectiveDate(IFormView view, ChangeData changeData, DynamicObject bizItem, String bizDataType) {
        Date effective = (Date) changeData.getNewValue();
        Date earliest = bizItem.getDate("earliestdate");
        Date last = bizItem.getDate("lastdate");
        if (earliest != null && effective.before(earliest) || last != null && effective.after(last)) {
            view.showErrorNotification(ResManager.loadKDString("生效日期须在业务项目“{0}”的最早日期{1}与最晚日期{2}之间。", "BizDataUpdateHelper_2",
                "swc-hpdi-business", bizItem.getString("name"), earliest == null ? "-" : SWCDateTimeUtils.format(earliest),
                last == null ? "-" : SWCDateTimeUtils.format(last)));
        }
        Date expiry = changeData.getDataEntity().getDate("expirydate");
        if (expiry != null && effective.after(expiry)) {
            view.showErrorNotification(ResManager.loadKDString("生效日期不能晚于失效日期。", "BizDataUpdateHelper_3", "swc-hpdi-business"));
        }
    }

    /** Per row code: the error under key_result_error_msg when the update expiry date is before the effective date. */
    public Map<String, Map<String, Object>> checkUpdateExpiryDate(DynamicObject bizItemGroup, List<DynamicObject> rows) {
        Map<String, Map<String, Object>> response = new HashMap<>();
        for (DynamicObject row : rows) {
            Date update = row.getDate("updateexpirydate");
            Date effective = row.getDate("effectivedate");
            Map<String, Object> result = new HashMap<>();
            if (update != null && effective != null && update.before(effective)) {
                result.put("key_result_error_msg", ResManager.loadKDString("修改失效日期不能早于生效日期。", "BizDataUpdateHelper_4", "swc-hpdi-business"));
            }
            response.put(row.getString("bizdatacode"), result);
        }
        return response;
    }

    /** bill form id + ":" + data id -> the operation key that holds it. */
    private static final Map<String, String> MUTEX = new ConcurrentHashMap<>();

    /** One message per id that another operation holds; empty when all are free. */
    public List<String> checkMutex(String billFormId, List<Long> ids) {
        List<String> messages = new ArrayList<>();
        for (Long id : ids) {
            if (id != null && MUTEX.containsKey(billFormId + ":" + id)) {
                messages.add(ResManager.loadKDString("数据（ID：{0}）正在被其他用户修改，请稍后再试。", "BizDataUpdateHelper_0",
                    "swc-hpdi-business", String.valueOf(id)));
            }
        }
        return messages;
    }

    /** Takes the lock on every id for the operation; false, taking none, if any is held already. */
    public boolean requireMutex(String billFormId, List<Long> ids, String opKey) {
        synchronized (MUTEX) {
            if (!checkMutex(billFormId, ids).isEmpty()) {
                return false;
            }
            ids.stream().filter(id -> id != null).forEach(id -> MUTEX.put(billFormId + ":" + id, opKey));
            return true;
        }
    }

    /** Frees the ids that this operation holds; others' locks and free ids are left as they are. */
    public void releaseMutex(String billFormId, List<Long> ids, String opKey) {
        synchronized (MUTEX) {
            ids.stream().filter(id -> id != null).forEach(id -> MUTEX.remove(billFormId + ":" + id, opKey));
        }
    }
}
