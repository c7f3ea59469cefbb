// Stand-in for the platform's set-filter event: the filters a list (or a filter column's candidates) is read with.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final String fieldName;
    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        super(source);
        this.fieldName = fieldName;
        this.qFilters = qFilters;
    }

    /** The filter column whose candidates are read; null for the list's own rows. */
    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** A copy of the filters the list is read with; adding to it leaves the list's filters as they are. */
    public List<QFilter> getMergeQFilters() {
        return new java.util.ArrayList<>(qFilters);
    }
}
