// Stand-in for the maker's dynamic-grid helper: builds the grid's layout and registers its columns' properties.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.metadata.form.control.EntryAp;

public class EntryParamContainerBaseHelper {

    /** An entry grid layout with one column per container, in order. */
    public static EntryAp createControlAp(List<EntryParamContainer> containers) {
        EntryAp entryAp = new EntryAp();
        for (EntryParamContainer container : containers) {
            entryAp.getColumns().add(((FieldParamContainer) container).createColumn());
        }
        return entryAp;
    }

    /** Adds to the entry type the property of each container. */
    public static void registProp(List<EntryParamContainer> containers, EntityType entryType) {
        for (EntryParamContainer container : containers) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = ((FieldParamContainer) container).createProperty();
            property.setMustInput(Boolean.TRUE.equals(((FieldParamContainer) container).isMustInput()));
            entryType.addProperty(property);
            if (property instanceof kd.bos.entity.property.BasedataProp) {
                entryType.addProperty(new kd.bos.entity.property.RefIdProp((kd.bos.entity.property.BasedataProp) property));
            }
        }
    }
}
