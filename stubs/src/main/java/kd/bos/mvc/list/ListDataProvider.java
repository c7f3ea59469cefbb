// Stand-in for the platform's list data provider: pages of the list entity's stored rows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class ListDataProvider {

    private String entityId;
    private List<String> columns = List.of();
    private ListUserOption listUserOption;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /**
     * Rows start to start + limit of the list. When a column shows an entry field ("entryentity.x"),
     * each entry row is a list row of its own, whose entry holds just that row.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String entryKey = columns.stream().filter(column -> column.contains("."))
            .map(column -> column.substring(0, column.indexOf('.')))
            .filter(key -> type.getProperty(key) instanceof EntryProp).findFirst().orElse(null);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (DynamicObject object : DataStore.loadAll(entityId)) {
            int entryRows = entryKey == null ? 0 : object.getDynamicObjectCollection(entryKey).size();
            if (entryRows == 0) {
                rows.add(object);
            }
            for (int i = 0; i < entryRows; i++) {
                DynamicObject row = DataStore.load(entityId, object.getPkValue());
                DynamicObjectCollection entry = row.getDynamicObjectCollection(entryKey);
                DynamicObject entryRow = entry.get(i);
                entry.clear();
                entry.add(entryRow);
                rows.add(row);
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection(type);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
