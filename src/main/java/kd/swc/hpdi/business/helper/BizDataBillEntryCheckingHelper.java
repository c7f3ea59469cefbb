/*
 * Checks of the values typed into business data cells against their business item: a number or an
 * amount must be numeric, within the item's decimals or the currency's amount precision, and a
 * text within the item's length.
 */
package kd.swc.hpdi.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataBillEntryCheckingHelper {

    /** Checks a horizontal item column's new value against the item of that column; shows what is wrong. */
    public static void checkValue(IFormView view, ChangeData changeData, String newValue, String fieldKey) {
        DynamicObject item = BizDataBillEntryHelper.getHorizontalBizItemMap(view.getModel().getDataEntity().getDynamicObject("bizitemgroup")).get(fieldKey);
        DynamicObject row = changeData.getDataEntity();
        DynamicObject currency = row.getDynamicObjectType().getProperty("currency") == null ? null : row.getDynamicObject("currency");
        String message = valueMessage(item, newValue, currency);
        if (message != null) {
            view.showErrorNotification(message);
        }
    }

    /** Shows an error when the amount has more decimals than the currency's amount precision. */
    public static void checkAmountValuePrecision(IFormView view, String amountStr, DynamicObject currency, String fieldKey, int rowIndex) {
        String message = precisionMessage(amountStr, currency);
        if (message != null) {
            view.showErrorNotification(ResManager.loadKDString("第{0}行“{1}”：", "BizDataBillEntryCheckingHelper_0", "swc-hpdi-business", rowIndex + 1, fieldKey) + message);
        }
    }

    /** What is wrong with a value of the item (data type 1010 number, 1020 amount, 1030 text), or null. */
    public static String valueMessage(DynamicObject item, String value, DynamicObject currency) {
        if (item == null || SWCStringUtils.isEmpty(value)) {
            return null;
        }
        long dataType = item.getLong("datatype.id");
        String name = item.getString("name");
        if (1010L == dataType || 1020L == dataType) {
            BigDecimal number;
            try {
                number = new BigDecimal(value.trim());
            } catch (NumberFormatException e) {
                return ResManager.loadKDString("“{0}”的值须为数字。", "BizDataBillEntryCheckingHelper_1", "swc-hpdi-business", name);
            }
            if (1020L == dataType) {
                return precisionMessage(value, currency);
            }
            int scale = item.getInt("scalelimit");
            if (number.scale() > scale) {
                return ResManager.loadKDString("“{0}”最多保留{1}位小数。", "BizDataBillEntryCheckingHelper_2", "swc-hpdi-business", name, scale);
            }
        }
        int length = item.getInt("datalength");
        if (1030L == dataType && length > 0 && value.length() > length) {
            return ResManager.loadKDString("“{0}”的长度不能超过{1}。", "BizDataBillEntryCheckingHelper_3", "swc-hpdi-business", name, length);
        }
        return null;
    }

    private static String precisionMessage(String amountStr, DynamicObject currency) {
        if (SWCStringUtils.isEmpty(amountStr) || currency == null) {
            return null;
        }
        int scale;
        try {
            scale = new BigDecimal(amountStr.trim()).scale();
        } catch (NumberFormatException e) {
            return null;
        }
        int precision = currency.getInt("amtprecision");
        if (scale > precision) {
            return ResManager.loadKDString("金额的小数位数超过币别“{0}”的精度{1}位。", "BizDataBillEntryCheckingHelper_4", "swc-hpdi-business", currency.getString("name"), precision);
        }
        return null;
    }
}
