// Stand-in for the maker's field column of a dynamic grid: its kind and settings, its property and its client metadata.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.xdb.util.Pair;

public class FieldParamContainer implements EntryParamContainer {

    /** text, datetime, decimal, amount, combo, basedata or boolean. */
    private final String fieldType;
    private String key;
    private String name;
    private String lock;
    private Boolean mustInput;
    private String width;
    private boolean hidden;
    private boolean hyperlink;
    private String baseEntityId;
    private Pair<?, ?>[] pairs;
    private Integer scale;
    private String minDate;
    private String maxDate;
    private String visible;
    private String textAlign;
    private String mask;

    public FieldParamContainer(String fieldType) {
        this.fieldType = fieldType;
    }

    /** The states in which the column shows (comma list). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public Boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setPairs(Pair<?, ?>[] pairs) {
        this.pairs = pairs;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    /** The entry property this column binds to. */
    public DynamicProperty createProperty() {
        if ("basedata".equals(fieldType)) {
            return new BasedataProp(key, baseEntityId);
        }
        if ("datetime".equals(fieldType)) {
            DateTimeProp property = new DateTimeProp();
            property.setName(key);
            return property;
        }
        return new DynamicProperty(key, fieldType);
    }

    /** The column's metadata as the client receives it; settings not given are left out. */
    public Map<String, Object> createColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("id", key);
        column.put("type", fieldType);
        put(column, "caption", name);
        put(column, "lock", lock);
        put(column, "mustInput", mustInput);
        put(column, "width", width);
        put(column, "hidden", hidden ? true : null);
        put(column, "hyperlink", hyperlink ? true : null);
        put(column, "baseEntityId", baseEntityId);
        put(column, "scale", scale);
        put(column, "minDate", minDate);
        put(column, "maxDate", maxDate);
        put(column, "visible", visible);
        put(column, "textAlign", textAlign);
        put(column, "mask", mask);
        if (pairs != null) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Pair<?, ?> pair : pairs) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("value", pair.getKey());
                item.put("caption", pair.getValue());
                items.add(item);
            }
            column.put("items", items);
        }
        return column;
    }

    protected static void put(Map<String, Object> column, String name, Object value) {
        if (value != null) {
            column.put(name, value);
        }
    }
}
