// Stand-in for the platform's item-click listener: hears clicks on the items of a toolbar or menu.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
