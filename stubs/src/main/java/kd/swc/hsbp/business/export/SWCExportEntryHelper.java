// Replacement for the maker's entry-export helper: the columns of an entry grid, their header rows and captions.
package kd.swc.hsbp.business.export;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public final class SWCExportEntryHelper {

    private SWCExportEntryHelper() {
    }

    /**
     * The columns the view's entry grid shows: those of the grid's layout sent to the client (its columns'
     * id, caption and type; hidden ones left out), else one per field of the entry's rows, headed by its
     * display name, leaving out the row id, the sequence and the id fields that stand beside base-data fields.
     */
    @SuppressWarnings("unchecked")
    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        EntryColumnWrapper wrapper = new EntryColumnWrapper();
        Map<String, Object> layout = view instanceof FormView ? ((FormView) view).getControlMetadata().get(entryKey) : null;
        if (layout != null && layout.get("columns") instanceof List) {
            for (Map<String, Object> column : (List<Map<String, Object>>) layout.get("columns")) {
                if (!Boolean.TRUE.equals(column.get("hidden"))) {
                    wrapper.getContainers().add(container(String.valueOf(column.get("id")),
                        String.valueOf(column.get("caption")), String.valueOf(column.get("type"))));
                }
            }
            return wrapper;
        }
        DynamicObjectType entryType = view.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        for (IDataEntityProperty property : entryType.getProperties()) {
            String key = property.getName();
            if (property instanceof EntryProp || "id".equals(key) || "seq".equals(key)
                || key.endsWith("_id") && entryType.getProperty(key.substring(0, key.length() - 3)) != null) {
                continue;
            }
            DynamicProperty field = (DynamicProperty) property;
            wrapper.getContainers().add(container(key, field.getDisplayName() == null ? key : field.getDisplayName().getLocaleValue(),
                field.getClass().getSimpleName()));
        }
        return wrapper;
    }

    private static EntryColumnContainer container(String key, String header, String type) {
        EntryColumnContainer container = new EntryColumnContainer();
        container.setKey(key);
        container.setHeader(new LocaleString(header));
        container.setType(type);
        return container;
    }

    /** The number of header rows: the columns here have one header level. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        return containers.isEmpty() ? 0 : 1;
    }

    /** The keys of the fields an import leaves out by their features: those that are not stored. */
    public static Set<String> getIgnoreColumnByFeatures(DataEntityPropertyCollection properties, boolean isImport) {
        Set<String> keys = new HashSet<>();
        for (IDataEntityProperty property : properties) {
            if (isImport && property instanceof DynamicProperty && ((DynamicProperty) property).isDbIgnore()) {
                keys.add(property.getName());
            }
        }
        return keys;
    }

    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignoreKeys) {
        containers.removeIf(container -> ignoreKeys.contains(container.getKey()));
    }

    /** Column key -> (key, header), in column order. */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        for (EntryColumnContainer container : containers) {
            captions.put(container.getKey(), new KeyValue(container.getKey(), container.getHeader().getLocaleValue()));
        }
        return captions;
    }
}
