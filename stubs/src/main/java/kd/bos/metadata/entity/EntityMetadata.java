// Stand-in for the platform's entity metadata: the design-time description of an entity, by number.
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    /**
     * The entity's fields: a text field is a TextField whose max length the metadata's "maxLength"
     * map gives (255 by default).
     */
    public java.util.List<EntityItem<?>> getItems() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.host.Meta.read(key);
        com.alibaba.fastjson.JSONObject fields = meta.getJSONObject("fields");
        com.alibaba.fastjson.JSONObject maxLengths = meta.getJSONObject("maxLength");
        java.util.List<EntityItem<?>> items = new java.util.ArrayList<>();
        for (String field : fields == null ? java.util.Set.<String>of() : fields.keySet()) {
            EntityItem<?> item;
            if ("text".equals(fields.getString(field))) {
                kd.bos.metadata.entity.commonfield.TextField text = new kd.bos.metadata.entity.commonfield.TextField();
                text.setMaxLength(maxLengths == null || !maxLengths.containsKey(field) ? 255 : maxLengths.getIntValue(field));
                item = text;
            } else {
                item = new EntityItem<>();
            }
            item.setKey(field);
            items.add(item);
        }
        return items;
    }
}
