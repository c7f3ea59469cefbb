// Stand-in for the platform's list filter parameter: the filters a list applies to its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters.clear();
        this.qFilters.addAll(qFilters);
    }
}
