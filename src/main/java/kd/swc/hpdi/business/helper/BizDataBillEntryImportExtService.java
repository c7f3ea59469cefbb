package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;

/**
 * The standard behaviour of the import-template extension point: the employee filter and the
 * pre-filled rows stay as they are.
 */
public class BizDataBillEntryImportExtService implements IBizDataBillEntryImportExtPlugin {

    @Override
    public void addFilterBeforeGetEmp(BizDataBillEntryImportArgs args) {
    }

    @Override
    public void setFieldDefaultValue(BizDataBillEntryImportArgs args) {
    }
}
