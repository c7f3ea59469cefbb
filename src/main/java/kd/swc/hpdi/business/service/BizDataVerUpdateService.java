/*
 * The vertical modify page: one row per selected business data record, with its item, value,
 * currency, frequency and dates; saving writes each row back to its record.
 */
package kd.swc.hpdi.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each page row stands for one hpdi_bizdata object, identified by the row's dataid. Loading and
 * saving map property keys one to one.
 */
public class BizDataVerUpdateService extends AbstractBizDataUpdateService {

    @Override
    public List<Map<String, Object>> assembleSchema(List<Long> itemIdList, boolean isCircle) {
        List<Map<String, Object>> schema = new ArrayList<>();
        schema.add(hidden(column("dataid", "数据ID", "NUMBER", false, null)));
        schema.add(hidden(column("dataindex", "序号", "NUMBER", false, null)));
        schema.add(hidden(column("bizitemgroup", "业务数据模板", "BASEDATA", false, "hsbs_bizitemgroup")));
        schema.add(column("bizdatacode", "业务数据编码", "TEXT", false, null));
        schema.add(column("bizitem", "业务项目", "BASEDATA", false, "hsbs_bizitem"));
        schema.add(column("value", "值", "TEXT", true, null));
        schema.add(column("currency", "币别", "BASEDATA", true, "bd_currency"));
        schema.add(column("calfrequency", "计算频度", "BASEDATA", true, "hsbs_calfrequency"));
        schema.add(column("effectivedate", "生效日期", "DATETIME", true, null));
        schema.add(column("expirydate", "失效日期", "DATETIME", true, null));
        // The update expiry date column is added only for the isCircle page. On save its value
        // replaces the expiry date.
        if (isCircle) {
            schema.add(column("updateexpirydate", "修改失效日期", "DATETIME", true, null));
        }
        return schema;
    }

    @Override
    public List<Map<String, Object>> assembleData(List<Long> selectIds, List<Map<String, Object>> schema, List<Long> itemIdList) {
        // Objects are keyed by their primary key converted to Long, to match the Long ids in
        // selectIds. Rows keep the selectIds order, and ids with no stored data are skipped.
        Map<Object, DynamicObject> stored = Arrays.stream(BIZ_DATA.query(selectIds.toArray()))
            .collect(Collectors.toMap(bizData -> toLong(bizData.getPkValue()), Function.identity()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Long id : selectIds) {
            DynamicObject bizData = stored.get(id);
            if (bizData == null) {
                continue;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map<String, Object> column : schema) {
                String key = String.valueOf(column.get("key"));
                // Only schema keys that are properties of the data are filled, so dataid and
                // dataindex are set afterwards. dataindex counts only the emitted rows.
                if (bizData.getDynamicObjectType().getProperty(key) != null) {
                    data.put(key, pageValue(bizData.get(key)));
                }
            }
            data.put("dataid", id);
            data.put("dataindex", rows.size());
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
            // Each row loads its data again by id. A row whose data no longer exists is skipped
            // without any error message.
            DynamicObject[] found = BIZ_DATA.query(new Object[] {toLong(row.get("dataid"))});
            if (found.length == 0) {
                continue;
            }
            DynamicObject bizData = found[0];
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                // Every other key that names a property is written through setStored, in the row
                // map's iteration order. This turns ids into base data and date text into dates.
                if (!"dataid".equals(cell.getKey()) && !"bizitemgroup".equals(cell.getKey())
                    && bizData.getDynamicObjectType().getProperty(cell.getKey()) != null) {
                    setStored(bizData, cell.getKey(), cell.getValue());
                }
            }
            // As on the update bill, a given update expiry date is the data's new expiry date.
            if (row.get("updateexpirydate") != null && !"".equals(row.get("updateexpirydate"))) {
                // This runs after the cell loop, so it overrides any expirydate cell in the same
                // row.
                setStored(bizData, "expirydate", row.get("updateexpirydate"));
            }
            // Errors are keyed by the data's code, so two rows with the same code merge their
            // messages under one key.
            checkInto(bizData, bizData.getString("bizdatacode"), errors, changed);
        }
        // If any row failed its checks, nothing is saved, including the rows that passed.
        return result(errors, changed);
    }
}
