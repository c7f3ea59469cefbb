// Stand-in for the maker's dynamic entry grid: an entry grid whose columns are built at runtime.
package kd.swc.hsbp.business.dynamicentry;

import kd.bos.form.control.EntryGrid;

public class SWCDynamicEntryGrid extends EntryGrid {
}
