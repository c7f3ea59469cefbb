/*
 * The default implementation of the business-data list's extension point: it changes nothing.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataListExtPlugin;

public class BizDataListExtPlugin implements IBizDataListExtPlugin {
}
