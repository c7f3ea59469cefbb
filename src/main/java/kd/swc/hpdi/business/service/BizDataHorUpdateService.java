/*
 * The horizontal modify page: one row per selected business data record set (a person's record),
 * one column per business item holding that item's value, and the currency and dates shared by the
 * record's data; saving writes each item column back to the record's data of that item.
 */
package kd.swc.hpdi.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Reads and writes hpdi_bizdata filtered by record id and item. A save goes through the base
 * class's setStored, checkInto and result steps, so nothing is stored unless every record passes
 * its checks.
 */
public class BizDataHorUpdateService extends AbstractBizDataUpdateService {

    /**
     * These are read from the record's first data when the page is built. On save, each key
     * present in a row is written to every data of that record.
     */
    private static final String[] SHARED = {"currency", "effectivedate", "expirydate"};

    @Override
    public List<Map<String, Object>> assembleSchema(List<Long> itemIdList, boolean isCircle) {
        List<Map<String, Object>> schema = new ArrayList<>();
        schema.add(hidden(column("dataid", "数据ID", "NUMBER", false, null)));
        schema.add(hidden(column("dataindex", "序号", "NUMBER", false, null)));
        schema.add(hidden(column("bizitemgroup", "业务数据模板", "BASEDATA", false, "hsbs_bizitemgroup")));
        for (DynamicObject item : items(itemIdList)) {
            // An item whose datatype id is 1050 gets a DATETIME column, and every other item gets
            // TEXT, so numbers and amounts are edited as text.
            String columnType = 1050L == item.getLong("datatype.id") ? "DATETIME" : "TEXT";
            // The column key is the lowercased item number, and assembleData and batchSave look up
            // item values by that same key. Changing the key form here breaks loading and saving.
            schema.add(column(item.getString("number").toLowerCase(), item.getString("name"), columnType, true, null));
        }
        schema.add(column("currency", "币别", "BASEDATA", true, "bd_currency"));
        schema.add(column("effectivedate", "生效日期", "DATETIME", true, null));
        schema.add(column("expirydate", "失效日期", "DATETIME", true, null));
        return schema;
    }

    @Override
    public List<Map<String, Object>> assembleData(List<Long> selectIds, List<Map<String, Object>> schema, List<Long> itemIdList) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows follow the order of selectIds, and a record with no matching data is skipped.
        // dataindex counts only the rows that are emitted: for ids 5, 6 and 7, where 6 has no
        // data, the indexes are 0 and 1.
        for (Long recordId : selectIds) {
            DynamicObject[] bizDatas = recordData(recordId, itemIdList);
            if (bizDatas.length == 0) {
                continue;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("dataid", recordId);
            data.put("dataindex", rows.size());
            // The group and the shared values come from the first data only. If the record's data
            // differ, the other values are not shown, and a later save writes the shown value to
            // all of them.
            data.put("bizitemgroup", pageValue(bizDatas[0].get("bizitemgroup")));
            for (String key : SHARED) {
                data.put(key, pageValue(bizDatas[0].get(key)));
            }
            for (DynamicObject bizData : bizDatas) {
                // The raw stored value is put without pageValue. If two data of the record share
                // an item, the later one overwrites the earlier.
                data.put(bizData.getString("bizitem.number").toLowerCase(), bizData.get("value"));
            }
            Map<String, Object> row = new HashMap<>();
            row.put("data", data);
            rows.add(row);
        }
        return rows;
    }

    @Override
    public Map<String, Object> batchSave(List<Map<String, Object>> rows, List<Long> itemIdList) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Each row's keys are read at the top level of its map. Every data of the record is
            // reloaded by dataid before its values are set.
            for (DynamicObject bizData : recordData(toLong(row.get("dataid")), itemIdList)) {
                String itemKey = bizData.getString("bizitem.number").toLowerCase();
                if (row.containsKey(itemKey)) {
                    // A null value stays null. setStored also turns an empty string into null.
                    setStored(bizData, "value", row.get(itemKey) == null ? null : String.valueOf(row.get(itemKey)));
                }
                for (String key : SHARED) {
                    if (row.containsKey(key)) {
                        setStored(bizData, key, row.get(key));
                    }
                }
                // The key is the record id, so the messages of all the record's data collect under
                // one row key, each prefixed with its data's code.
                checkInto(bizData, String.valueOf(row.get("dataid")), errors, changed);
            }
        }
        return result(errors, changed);
    }

    private static List<DynamicObject> items(List<Long> itemIdList) {
        // The query result is put back into the order of itemIdList, so the columns follow the
        // caller's order. Ids with no match are dropped, and an id listed twice yields two
        // columns.
        DynamicObject[] found = new SWCDataServiceHelper("hsbs_bizitem").query(itemIdList.toArray());
        List<DynamicObject> items = new ArrayList<>();
        for (Long id : itemIdList) {
            for (DynamicObject item : found) {
                if (id.equals(toLong(item.getPkValue()))) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** The record's business data of the given items (of every item when none is given). */
    private static DynamicObject[] recordData(Long recordId, List<Long> itemIdList) {
        QFilter filter = new QFilter("bizdatarecord", "=", recordId);
        // With an empty item list, no item filter is added and all of the record's data are
        // returned.
        if (!itemIdList.isEmpty()) {
            filter.and(new QFilter("bizitem", "in", itemIdList));
        }
        return BIZ_DATA.query("id", new QFilter[] {filter});
    }
}
