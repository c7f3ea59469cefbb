/*
 * Describes the bill's entry properties for the import: one map per property of the model's
 * entryentity, with its key (pkey) and its property class (type, e.g. "BasedataProp").
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

public class BizDataBillEntryImportHelper {

    public static Map<String, Map<String, Object>> getEntryEntityProp(IDataModel model) {
        Map<String, Map<String, Object>> props = new LinkedHashMap<>();
        for (IDataEntityProperty property : model.getEntryEntity("entryentity").getDynamicObjectType().getProperties()) {
            Map<String, Object> prop = new HashMap<>();
            prop.put("pkey", property.getName());
            prop.put("type", property.getClass().getSimpleName());
            props.put(property.getName(), prop);
        }
        return props;
    }
}
