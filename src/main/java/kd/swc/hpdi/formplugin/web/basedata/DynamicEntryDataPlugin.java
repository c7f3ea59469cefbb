/*
 * Fills the "entryentity" grid from the JSON "entryData" custom parameter and colours its cells,
 * where each element is one row with a "data" map (field key to value) and an optional
 * "renderColor" map (field key to colour). afterCreateNewData makes two passes over the rows. The
 * first gathers every basedata value, grouped by lower-cased base entity id, so each entity is
 * loaded in one batch. The second builds the rows, turning dates into Date objects and basedata
 * ids into loaded objects. setEntryGridStyle, run from beforeBindData, parses the same parameter
 * again and uses each element's position in the list as the grid row index.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * description: 动态分录设置界面-替代字典
 */
public class DynamicEntryDataPlugin extends AbstractFormPlugin {

    /**
     * 在视图元素的数据新建完成之后触发<br>
     * 根据传入的参数填充分录数据
     *
     * @param args
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        // The parameter is optional; without it the entry keeps whatever rows it was created with.
        Object entryDataObj = getView().getFormShowParameter().getCustomParam("entryData");
        if (null == entryDataObj){
            return;
        }

        // The JSON is parsed into plain maps, so the value types inside each "data" map are
        // whatever the deserializer produces.
        List<Map<String, Object>> entryData = SerializationUtils.fromJsonStringToList((String) entryDataObj, Map.class);
        if (CollectionUtils.isEmpty(entryData)){
            return;
        }

        // Field lookups against these properties decide how each value is treated; keys with no
        // matching property are ignored in the second pass.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType entryType = collection.getDynamicObjectType();
        DataEntityPropertyCollection properties = entryType.getProperties();
        // 所有的基础资料字段
        Map<String, List<Object>> idsMap = new HashMap<>(16);
        // 缓存每一个基础资料字段是否是long型
        Map<String, Boolean> isLongPkCache = new HashMap<>(16);
        for (Map<String, Object> rowData : entryData) {
            // A row with no "data" map contributes no ids here, but the second pass still adds an
            // empty row for it, so row positions stay in step with entryData.
            Map<String, Object> data = (Map<String, Object>) MapUtils.getMap(rowData, "data", Collections.emptyMap());
            if(CollectionUtils.isEmpty(data)){
                continue;
            }
            data.forEach((fieldKey, fieldValue) -> {
                IDataEntityProperty prop = properties.get(fieldKey.toLowerCase());
                // Only basedata fields are collected, so every id of one base entity can be loaded
                // with a single query.
                if(prop instanceof BasedataProp){
                    String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                    if (fieldValue == null){
                        return;
                    }
                    // The ids are grouped under the lower-cased entity id, the same form that the
                    // second pass and convertPkValue use for lookups.
                    List<Object> idList = idsMap.computeIfAbsent(baseEntityId.toLowerCase(), key -> new ArrayList<>(10));
                    idList.add(this.convertPkValue(baseEntityId, fieldValue, isLongPkCache));
                }
            });
        }

        Map<String, Map<String, DynamicObject>> dataMap = new HashMap<>(16);
        if(!CollectionUtils.isEmpty(idsMap)){
            idsMap.forEach((formId, idList) -> {
                SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
                DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(idList.toArray());
                // The loaded objects are indexed by their id as a string so the raw JSON value can
                // be matched through String.valueOf. For example, 1001 and "1001" both find the
                // object whose id is "1001". If two objects share an id, the first one is kept.
                Map<String, DynamicObject> objectsById = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item -> item.getString("id"), Function.identity(),(first, second) -> first));
                dataMap.put(formId, objectsById);
            });
        }

        // 设置数据
        for (Map<String, Object> rowData : entryData) {
            DynamicObject row = (DynamicObject)entryType.createInstance();
            Map<String,Object> data = (Map<String, Object>) MapUtils.getMap(rowData, "data", Collections.emptyMap());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey().toLowerCase();
                IDataEntityProperty prop = properties.get(key);
                if (prop == null){
                    continue;
                }
                Object value = entry.getValue();
                // Null values, and values whose string form is empty, are stored as null instead
                // of being converted.
                if (null != value && !SWCStringUtils.isEmpty(String.valueOf(value))){
                    if (prop instanceof DateTimeProp) {
                        // 处理日期
                        try {
                            // A date that fails to parse is rethrown unchecked and stops the whole
                            // fill, including rows that were already built.
                            value = SWCDateTimeUtils.parseDate(String.valueOf(value));
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (prop instanceof BasedataProp){
                        String entityId = ((BasedataProp) prop).getBaseEntityId().toLowerCase();
                        Map<String, DynamicObject> map = MapUtils.getMap(dataMap, entityId, Collections.emptyMap());
                        // When the id is not among the loaded objects, MapUtils.getObject yields
                        // null, so the field ends up empty instead of failing.
                        value = MapUtils.getObject(map, String.valueOf(value));
                    }
                    row.set(key, value);
                } else {
                    row.set(key, null);
                }
            }
            // One row is appended for every entryData element, in order; setEntryGridStyle relies
            // on this when it uses the list index as the row number.
            collection.add(row);
        }
    }

    /**
     * 将字典id值还原为原始类型
     * @param entityId 基础资料实体
     * @param pkValue 主键值
     * @param isLongPkCache 缓存结果
     * @return
     */
    private Object convertPkValue(String entityId, Object pkValue, Map<String, Boolean> isLongPkCache){
        // The result is cached per lower-cased entity id, so the metadata lookup runs only once
        // per base entity for all rows.
        Boolean isLong = MapUtils.getBoolean(isLongPkCache, entityId.toLowerCase());
        if(isLong == null){
            isLongPkCache.put(entityId.toLowerCase(), EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey() instanceof LongProp);
        }
        if(MapUtils.getBoolean(isLongPkCache, entityId.toLowerCase())){
            // For an entity with a long primary key, the value goes through its string form. A
            // JSON 1001 therefore becomes Long 1001, and values of other types become strings.
            return Long.valueOf(String.valueOf(pkValue));
        }
        return String.valueOf(pkValue);
    }

    /**
     * 在界面绑定视图数据之前触发
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 设置表格样式
        this.setEntryGridStyle();
    }

    /**
     * 在界面之前绑定视图数据之后触发
     * @param evt
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
    }

    /**
     * 设置表格单元格的字体颜色
     */
    private void setEntryGridStyle(){
        // The parameter is parsed a second time here because this method runs before binding and
        // does not read the rows the model has already built.
        Object entryDataObj = getView().getFormShowParameter().getCustomParam("entryData");
        if (null == entryDataObj){
            return;
        }

        List<Map<String, Object>> entryData = SerializationUtils.fromJsonStringToList((String) entryDataObj, Map.class);
        if (CollectionUtils.isEmpty(entryData)){
            return;
        }
        EntryGrid grid = getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>(10);
        for (int i = 0; i < entryData.size(); i++) {
            Map<String, Object> row = entryData.get(i);
            Map<String, String> renderColor = (Map<String, String>) row.get("renderColor");
            if (null != renderColor && !renderColor.isEmpty()){
                for (Map.Entry<String, String> entry : renderColor.entrySet()) {
                    CellStyle cs = new CellStyle();
                    cs.setForeColor(entry.getValue());
                    cs.setFieldKey(entry.getKey().toLowerCase());
                    // Row i is the position in entryData, which matches the grid row only because
                    // afterCreateNewData appends exactly one row per element, in the same order.
                    cs.setRow(i);
                    csList.add(cs);
                }
            }
        }
        grid.setCellStyle(csList);
        // Paging is turned off, so every row is shown together on a single grid page.
        grid.setSplitPage(false);
    }
}
