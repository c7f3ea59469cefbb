// Stand-in for the maker's dynamic-grid column description: a column known by its key.
package kd.swc.hsbp.common.dynamic.grid;

public interface EntryParamContainer {

    String getKey();
}
