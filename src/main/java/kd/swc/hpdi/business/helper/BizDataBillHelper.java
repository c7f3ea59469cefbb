/*
 * Helpers of the business data bill: whether the bill must be saved before an import, and whether
 * the horizontal grid sums its rows.
 */
package kd.swc.hpdi.business.helper;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BizDataBillHelper {

    private static final String AUTO_CALC_SUMMARY = "SWC_HPDI_BIZDATABILL_AUTOCALCSUMMARY";

    /** A new bill, or one changed since it was loaded, must be saved first. */
    public static boolean checkBillIsNeedSave(IFormView view, String operateKey) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) || view.getModel().isDataChanged();
    }

    /** The system parameter that turns on the horizontal grid's row totals ("true"). */
    public static boolean isAutoCalcSummary() {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add(AUTO_CALC_SUMMARY);
        Map<String, String> values = SystemParamServiceHelper.loadCustomParameterFromCache(param);
        return "true".equalsIgnoreCase(values.get(AUTO_CALC_SUMMARY));
    }
}
