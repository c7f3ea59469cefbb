/*
 * The entry grid of the business data bill: it pages through the bill's stored entries
 * (hpdi_bizdatabillent) with BizDataBillEntryGridHelper instead of the model's rows; the helper
 * refills the model's entry with the page it reads.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;

public class BizDataBillEntryGrid extends EntryGrid {

    @Override
    protected EntryData readEntryData() {
        int rowCount = BizDataBillEntryGridHelper.getRowCountCore(getView());
        int start = isSplitPage() ? (getPageIndex() - 1) * getPageRow() : 0;
        int end = isSplitPage() ? start + getPageRow() : rowCount;
        List<DynamicObject> rows = BizDataBillEntryGridHelper.getEntryDataEntitiesCore(getView(), start, end);
        return new EntryData(rows.toArray(new DynamicObject[0]), rowCount);
    }
}
