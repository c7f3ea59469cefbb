package kd.swc.hpdi.business.cloudcolla;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Cloud collaboration settings of the business-data module.
 */
public final class HPDICloudCollaHelper {

    /** The custom system parameter that turns collaboration control by task rules on ("true"). */
    public static final String COLLA_CTR_FUNCTIONAL = "hpdi_collactrfunctional";

    private static final HPDICloudCollaHelper INSTANCE = new HPDICloudCollaHelper();

    private HPDICloudCollaHelper() {
    }

    public static HPDICloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /** Whether collaboration is controlled by task rules; off when the parameter is not set. */
    public boolean getCollaCtrFunctional() {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add(COLLA_CTR_FUNCTIONAL);
        Map<String, String> values = SystemParamServiceHelper.loadCustomParameterFromCache(param);
        return Boolean.parseBoolean(values.get(COLLA_CTR_FUNCTIONAL));
    }
}
