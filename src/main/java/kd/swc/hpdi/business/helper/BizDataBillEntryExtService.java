/*
 * The standard implementation of the bill entry grid's extension point: it adds no column and
 * leaves the standard columns, order and select list as they are.
 */
package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;

public class BizDataBillEntryExtService implements IBizDataBillEntryExtService {

    @Override
    public void afterAddFieldContainer(AfterAddFieldContainerEvent event) {
    }
}
