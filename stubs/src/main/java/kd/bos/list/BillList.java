// Stand-in for the platform's bill list control: the grid of a list form, over the entity type of its bill form.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private String entityId;
    private String billFormId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The entity type whose fields the list's columns show. */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
