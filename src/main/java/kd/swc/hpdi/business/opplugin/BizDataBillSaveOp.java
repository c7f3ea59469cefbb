/*
 * Server-side plug-in of the business data bill's save and submit: the item values of the grid's
 * stored entries go into their entries' sub-entry rows (the item columns that the "bizItemKeys"
 * option names, a JSON set of lowercased item numbers; in the item/value layout the row's bizitem and
 * value); the entries (hpdi_bizdatabillent) whose ids the operation's "deleteentryids" option lists
 * (comma-joined) are deleted.
 */
package kd.swc.hpdi.business.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class BizDataBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String bizItemKeys = getOption().getVariableValue("bizItemKeys");
        if (bizItemKeys != null && !bizItemKeys.isEmpty()) {
            List<String> keys = SerializationUtils.fromJsonStringToList(bizItemKeys, String.class);
            for (DynamicObject bill : e.getDataEntities()) {
                saveItemValues(bill, keys);
            }
        }
        String deleteEntryIds = getOption().getVariableValue("deleteentryids");
        if (deleteEntryIds == null || deleteEntryIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : deleteEntryIds.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        DeleteServiceHelper.delete("hpdi_bizdatabillent", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** Each grid row of a stored entry puts its item values into the entry, which is saved when one changed. */
    private void saveItemValues(DynamicObject bill, List<String> bizItemKeys) {
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(row.getPkValue());
            if (entry == null) {
                continue;
            }
            boolean changed = false;
            if (row.containsProperty("bizitem")) {
                DynamicObject item = row.getDynamicObject("bizitem");
                changed = item != null && setItemValue(entry, item.getString("number").toLowerCase(), item, row.get("value"));
            } else {
                for (String key : bizItemKeys) {
                    changed |= row.containsProperty(key) && setItemValue(entry, key, itemOf(bill, key), row.get(key));
                }
            }
            if (changed) {
                HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(new DynamicObject[] {entry});
            }
        }
    }

    /** The bill's business item whose lowercased number is the key, or null. */
    private static DynamicObject itemOf(DynamicObject bill, String key) {
        for (DynamicObject link : bill.getDynamicObjectCollection("mulbizitem")) {
            DynamicObject item = link.getDynamicObject("fbasedataid");
            if (item != null && key.equals(item.getString("number").toLowerCase())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The value, as text, into the entry's sub-entry row of the item with that number (a row added when
     * the entry has none); whether the entry changed.
     */
    private static boolean setItemValue(DynamicObject entry, String key, DynamicObject item, Object value) {
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
            : value instanceof Date ? SWCDateTimeUtils.format((Date) value) : value == null ? null : String.valueOf(value);
        DynamicObjectCollection subRows = entry.getDynamicObjectCollection("entryentity");
        DynamicObject subRow = subRows.stream().filter(sub -> sub.getDynamicObject("bizitem") != null
            && key.equals(sub.getDynamicObject("bizitem").getString("number").toLowerCase())).findFirst().orElse(null);
        if (subRow == null ? text == null || item == null : Objects.equals(text, subRow.getString("value"))) {
            return false;
        }
        if (subRow == null) {
            subRow = subRows.addNew();
            subRow.set("bizitem", item);
        }
        subRow.set("value", text);
        return true;
    }
}
