// Stand-in for the platform's toolbar: a control whose items the user clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks an item of the toolbar: its item-click listeners hear it. */
    public void itemClick(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        new ArrayList<>(itemClickListeners).forEach(listener -> listener.itemClick(event));
    }
}
