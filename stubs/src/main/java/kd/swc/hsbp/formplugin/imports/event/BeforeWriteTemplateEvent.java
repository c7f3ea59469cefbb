// Replacement for the maker's import-template event: the plug-ins hand back the rows to write for a batch.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforeWriteTemplateEvent extends EventObject {

    private DynamicObjectCollection dynamicObjectCollection;

    public BeforeWriteTemplateEvent(Object source) {
        super(source);
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return dynamicObjectCollection;
    }

    public void setDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }
}
