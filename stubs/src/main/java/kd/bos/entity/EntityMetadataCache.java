// Stand-in for the platform's entity metadata cache: builds each entity type from metadata/<number>.json.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.host.Meta;

/**
 * Builds each entity type once per number from the JSON that Meta.read returns and keeps it in a
 * static concurrent map. The metadata's "pk", "fields" and "entries" become an "id" property,
 * field properties and recursively built entry types.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, key -> {
            JSONObject meta = Meta.read(key);
            MainEntityType type = new MainEntityType(key);
            addProperties(type, meta);
            return type;
        });
    }

    /** Adds the "id" key, the fields and the entries (with their sub-entries) that the metadata lists. */
    private static void addProperties(DynamicObjectType type, JSONObject meta) {
        String pk = meta.getString("pk") == null ? "long" : meta.getString("pk");
        type.addProperty("long".equals(pk) ? new LongProp("id") : new DynamicProperty("id", pk));
        if (type instanceof EntityType && meta.getString("name") != null) {
            ((EntityType) type).setDisplayName(new kd.bos.dataentity.entity.LocaleString(meta.getString("name")));
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String fieldType = String.valueOf(field.getValue());
                type.addProperty(fieldType.startsWith("basedata:")
                    ? new BasedataProp(field.getKey(), fieldType.substring("basedata:".length()))
                    : fieldType.startsWith("mulbasedata:")
                    ? new kd.bos.entity.property.MulBasedataProp(field.getKey(), fieldType.substring("mulbasedata:".length()))
                    : new DynamicProperty(field.getKey(), fieldType));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                DynamicObjectType entryType = new EntityType(entryKey);
                addProperties(entryType, entries.getJSONObject(entryKey));
                type.addProperty(new EntryProp(entryKey, entryType));
            }
        }
    }
}
