// Replacement for the maker's page cache wrapper: values kept as JSON in the view's page cache.
package kd.swc.hsbp.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

public class SWCPageCache {

    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    /** Keeps the value as JSON; a data object is kept as the map of its key ("id") and plain values. */
    public void put(String key, Object value) {
        view.getPageCache().put(key, JSON.toJSONString(value, (ValueFilter) (owner, name, item) -> plain(item)));
    }

    public void remove(String key) {
        view.getPageCache().remove(key);
    }

    private static Object plain(Object item) {
        if (!(item instanceof DynamicObject)) {
            return item;
        }
        DynamicObject object = (DynamicObject) item;
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (!(value instanceof Collection)) {
                values.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return values;
    }

    /** JSON objects and arrays as plain LinkedHashMaps and ArrayLists. */
    private static Object unwrap(Object parsed) {
        if (parsed instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) parsed).forEach((name, value) -> map.put(String.valueOf(name), unwrap(value)));
            return map;
        }
        if (parsed instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) parsed).forEach(value -> list.add(unwrap(value)));
            return list;
        }
        return parsed;
    }

    /** The value kept under the key, read back as the given type; null if there is none. */
    public <T> T get(String key, Class<T> type) {
        String value = view.getPageCache().get(key);
        if (value != null && (type == Map.class || type == List.class)) {
            return type.cast(unwrap(JSON.parse(value, Feature.OrderedField)));
        }
        return value == null ? null : JSON.parseObject(value, type);
    }
}
