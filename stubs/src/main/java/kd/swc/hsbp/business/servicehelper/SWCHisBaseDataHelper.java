// Stand-in for the maker's history base-data helper: the select list of all of an entity's properties.
package kd.swc.hsbp.business.servicehelper;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class SWCHisBaseDataHelper {

    /** The properties of an entry of the entity type. */
    public static java.util.List<IDataEntityProperty> getEntityPropeties(kd.bos.entity.MainEntityType entityType, String entryKey) {
        return new java.util.ArrayList<>(entityType.getAllEntities().get(entryKey).getProperties());
    }

    /** Every property name of the entity, comma-joined. */
    public static String getSelectProperties(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
            .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
