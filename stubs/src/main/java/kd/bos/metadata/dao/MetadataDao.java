// Stand-in for the platform's metadata store: runtime metadata read from metadata/<number>.json.
package kd.bos.metadata.dao;

import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** The metadata id of an entity or form number; here the number itself, once its metadata is found. */
    public static String getIdByNumber(String number, MetaCategory category) {
        Meta.read(number);
        return number;
    }

    /** The runtime metadata of this id and category. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata(id);
        }
        if (category == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        throw new IllegalArgumentException("no runtime " + category + " metadata of " + id);
    }
}
