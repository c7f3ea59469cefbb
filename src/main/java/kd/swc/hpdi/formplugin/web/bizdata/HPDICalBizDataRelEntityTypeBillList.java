/*
 * The bill list of the usage-detail lookup: it lists over the entity type it is given (the relation
 * entity's type with the computed columns added) instead of the cached type of its bill form.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class HPDICalBizDataRelEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public HPDICalBizDataRelEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
