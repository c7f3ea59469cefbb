// Stand-in for the platform's list data provider: pages of the list entity's stored rows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;
    private List<String> columns = List.of();
    private ListUserOption listUserOption;
    private List<QFilter> qFilters = List.of();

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

    private MainEntityType entityType;

    /** The entity type of the list's control: the listed rows carry its fields (a plug-in's type may add some). */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** Whether a select-all needs only the rows' primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    private static DynamicObject copy(DynamicObject row, MainEntityType type) {
        DynamicObject copy = type.createInstance();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (type.getProperty(property.getName()) != null) {
                copy.set(property.getName(), row.get(property.getName()));
            }
        }
        return copy;
    }

    /** The filters every listed row passes (null filters are skipped). */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * Rows start to start + limit of the list. When a column shows an entry field ("entryentity.x"),
     * each entry row is a list row of its own, whose entry holds just that row.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> rows = DataStore.query(entityId, String.join(",", columns), qFilters.toArray(new QFilter[0]), null);
        MainEntityType rowType = entityType == null ? type : entityType;
        DynamicObjectCollection page = new DynamicObjectCollection(rowType);
        for (DynamicObject row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            page.add(rowType == type ? row : copy(row, rowType));
        }
        return page;
    }
}
