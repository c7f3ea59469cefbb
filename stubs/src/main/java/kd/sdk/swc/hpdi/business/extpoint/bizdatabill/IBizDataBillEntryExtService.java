// Stand-in for the maker's SDK extension point of the bill entry grid: called after the standard columns are built.
package kd.sdk.swc.hpdi.business.extpoint.bizdatabill;

import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;

public interface IBizDataBillEntryExtService {

    void afterAddFieldContainer(AfterAddFieldContainerEvent event);
}
