/*
 * Helpers of the business-data forms shared by the bill, list and dialog plug-ins.
 */
package kd.swc.hpdi.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class BizDataHelper {

    /**
     * The rows the user selected in the view's entry grid of this entry, as indices into the entry's
     * rows of the view's model.
     */
    public static int[] getEntryIndexArrByEntryName(IFormView view, String entryName) {
        EntryGrid entryGrid = view.getControl(entryName);
        return entryGrid.getSelectRows();
    }
}
