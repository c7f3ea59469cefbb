// Stand-in for the SDK's extension point of the bill's import template: the employee filter and row defaults.
package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;

public interface IBizDataBillEntryImportExtPlugin {

    void addFilterBeforeGetEmp(BizDataBillEntryImportArgs args);

    void setFieldDefaultValue(BizDataBillEntryImportArgs args);
}
