// Stand-in for the platform's base-data field editor: its lookup (F7) listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private kd.bos.orm.query.QFilter qFilter;

    /** The filter that limits what the field's lookup offers. */
    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** A control that replaces another of its key keeps the listeners added to that one. */
    public void takeBeforeF7SelectListeners(BasedataEdit replaced) {
        replaced.beforeF7SelectListeners.stream().filter(listener -> !beforeF7SelectListeners.contains(listener))
            .forEach(beforeF7SelectListeners::add);
    }

    /** The user opens the field's lookup: each listener hears it before the list opens. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        new ArrayList<>(beforeF7SelectListeners).forEach(listener -> listener.beforeF7Select(event));
    }
}
