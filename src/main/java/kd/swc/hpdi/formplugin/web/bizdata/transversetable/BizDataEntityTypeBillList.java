/*
 * The bill list of the wide business-data record list: it lists over the entity type it is given
 * (the record type extended with one field per business item) instead of the designed one.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class BizDataEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public BizDataEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
