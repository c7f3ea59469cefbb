// Stand-in for the platform's container control: a control that holds child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    @Override
    public String toString() {
        StringBuilder keys = new StringBuilder();
        items.forEach(item -> keys.append(keys.length() == 0 ? "" : ",").append(item.getKey()));
        return super.toString() + " [" + keys + "]";
    }
}
