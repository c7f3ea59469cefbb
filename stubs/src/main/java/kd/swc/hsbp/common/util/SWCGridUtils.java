// Stand-in for the maker's grid utility: sends cell styles of an entry grid to the client.
package kd.swc.hsbp.common.util;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {

    /** Colours the text of one cell (entry row index, field) on the client. */
    public static void setGridStyle(IClientViewProxy clientViewProxy, String entryKey, int row, String field, String foreColor) {
        clientViewProxy.addAction("setCellStyle", entryKey + "[" + row + "]." + field + " fc=" + foreColor);
    }
}
