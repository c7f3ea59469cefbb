// Replacement for the maker's SDK extension point of the business-data list.
package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataHyperLinkClickArgs;

public interface IBizDataListExtPlugin {

    default void billListHyperLinkClick(BizDataHyperLinkClickArgs args) {
    }
}
