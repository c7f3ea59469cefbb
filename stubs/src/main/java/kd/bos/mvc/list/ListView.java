// Stand-in for the platform's list view: a form that shows a page of its list entity's rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.DataStore;
import kd.bos.host.Meta;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private static final int PAGE_ROWS = 20;

    private final ListUserOption listUserOption = new ListUserOption();
    private List<IListColumn> listColumns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<String>> filterCandidates = new LinkedHashMap<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListDataProvider provider;
    private DynamicObjectCollection rows;
    private List<Map<String, Object>> cells = new ArrayList<>();
    private Object focusRowPkId;

    public ListView(FormShowParameter showParameter, FormView parentView, JSONObject meta) {
        super(showParameter, parentView, meta);
    }

    /**
     * After the form's binding the plug-ins set up the filter panel (its "filters" columns: defaults,
     * and the candidates of a reference's column), the columns and the data provider; then the first
     * page loads.
     */
    @Override
    protected void bindData() {
        super.bindData();
        JSONObject list = listMeta();
        JSONArray filters = list.getJSONArray("filters");
        for (String field : filters == null ? List.<String>of() : filters.toJavaList(String.class)) {
            filterColumns.add(new CommonFilterColumn(field));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        listPlugins().forEach(plugin -> plugin.filterContainerInit(init));
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().contains(".")) {
                SetFilterEvent event = new SetFilterEvent(this, column.getFieldName(), new ArrayList<>());
                listPlugins().forEach(plugin -> plugin.filterColumnSetFilter(event));
                filterCandidates.put(column.getFieldName(), candidates(column.getFieldName(), event.getQFilters()));
            }
        }
        list.getJSONArray("columns").toJavaList(String.class).forEach(key -> listColumns.add(new ListColumn(key)));
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this, listColumns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(columns));
        listColumns = columns.getListColumns();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(args));
        provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(list.getString("entity"));
        provider.setColumns(getColumns());
        provider.setListUserOption(listUserOption);
        // the list control (a plug-in may hand its own): its entity type types the listed rows
        kd.bos.form.control.Control listControl = getControl("billlistap");
        if (listControl instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) listControl).getEntityId() != null) {
            provider.setEntityType(((kd.bos.list.BillList) listControl).getEntityType());
        }
        refresh();
    }

    /**
     * The form's list metadata; a generic list form (no entity of its own, such as bos_list) shows its
     * bill form's list; an entity opened as a list lists its own rows by number and name.
     */
    private JSONObject listMeta() {
        JSONObject list = meta.getJSONObject("list");
        if (list != null && list.containsKey("entity")) {
            return list;
        }
        JSONObject bill = getBillFormId().equals(getFormShowParameter().getFormId()) ? null : Meta.read(getBillFormId()).getJSONObject("list");
        return bill != null ? bill : new JSONObject(Map.of("entity", getBillFormId(), "columns", List.of("number", "name")));
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast)
            .collect(Collectors.toList());
    }

    /**
     * Reads the page again: the plug-ins' setFilter gets the user's search and the filter panel's
     * defaults (a date pair, as dates or date text, is a range), then each shown cell is packaged.
     */
    public void refresh() {
        List<QFilter> qFilters = new ArrayList<>(searchFilters);
        if (getFormShowParameter() instanceof ListShowParameter) {
            qFilters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        for (FilterColumn column : filterColumns) {
            List<Object> values = ((CommonFilterColumn) column).getDefaultValues();
            if (values.size() == 2 && (values.get(0) instanceof Date || String.valueOf(values.get(0)).matches("\\d{4}-\\d{2}-\\d{2}.*"))) {
                qFilters.add(new QFilter(column.getFieldName(), QCP.large_equals, values.get(0))
                    .and(column.getFieldName(), QCP.less_equals, values.get(1)));
            } else if (!values.isEmpty()) {
                qFilters.add(new QFilter(column.getFieldName(), QCP.in, values));
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, null, qFilters);
        listPlugins().forEach(plugin -> plugin.setFilter(event));
        provider.setQFilters(event.getQFilters());
        rows = provider.getData(0, PAGE_ROWS);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        listPlugins().forEach(plugin -> plugin.beforePackageData(before));
        cells = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> rowCells = new LinkedHashMap<>();
            for (String column : getColumns()) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column), row, row.get(column));
                listPlugins().forEach(plugin -> plugin.packageData(cell));
                rowCells.put(column, cell.getFormatValue());
            }
            cells.add(rowCells);
        }
    }

    /** A refresh operation that runs reads the page again. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        if ("refresh".equals(operateKey) && result.isSuccess() && provider != null) {
            refresh();
        }
        return result;
    }

    /**
     * An operation that the list metadata declares as a status change ("statuschange": operation key ->
     * field -> value) sets the field on the selected rows and saves them.
     */
    public void changeStatus(String operateKey) {
        JSONObject changes = listMeta().getJSONObject("statuschange");
        JSONObject change = changes == null ? null : changes.getJSONObject(operateKey);
        String entity = listMeta().getString("entity");
        for (ListSelectedRow selected : change == null ? List.<ListSelectedRow>of() : selectedRows) {
            DynamicObject row = DataStore.load(entity, selected.getPrimaryKeyValue());
            change.forEach(row::set);
            DataStore.save(entity, row);
        }
    }

    /** The names of the referenced entity's rows that pass the filters; the path's first part is the reference. */
    private List<String> candidates(String fieldName, List<QFilter> filters) {
        String entity = listMeta().getString("entity");
        BasedataProp reference = (BasedataProp) EntityMetadataCache.getDataEntityType(entity)
            .getProperty(fieldName.substring(0, fieldName.indexOf('.')));
        return DataStore.query(reference.getBaseEntityId(), "name", filters.toArray(new QFilter[0]), null).stream()
            .map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /** The user selects rows of the page by index; the first is the focused row. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(index).getPkValue(), entryPkOf(rows.get(index))));
        }
        focusRowPkId = selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    /** A list row that shows an entry row (a column names an entry field): that entry row's key; else null. */
    private Object entryPkOf(DynamicObject row) {
        for (String column : getColumns()) {
            String head = column.contains(".") ? column.substring(0, column.indexOf('.')) : column;
            if (row.getDynamicObjectType().getProperty(head) instanceof EntryProp) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(head);
                return entry.isEmpty() ? null : entry.get(0).getPkValue();
            }
        }
        return null;
    }

    /** The user confirms the selected rows of a lookup list: they go back to the opener, and the list closes. */
    public void returnSelectedRows() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** The user clicks the hyperlink of a cell; its row becomes the focused row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        focusRowPkId = rows.get(rowIndex).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName, rowIndex));
        listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
    }

    /** The user enters a quick search on a field: rows whose field holds the text. */
    public void search(String fieldName, String text) {
        searchFilters.clear();
        searchFilters.add(new QFilter(fieldName, QCP.like, "%" + text + "%"));
        refresh();
    }

    /** On a list, a lookup is the filter panel's lookup of that field. */
    @Override
    public List<String> lookup(String fieldKey, int row) {
        return filterF7(fieldKey);
    }

    /** The user opens the lookup of a filter-panel field: the plug-ins add its filters; the candidates are recorded. */
    public List<String> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        listPlugins().forEach(plugin -> plugin.filterContainerBeforeF7Select(event));
        List<String> names = candidates(fieldName, event.getQfilters());
        log("lookup " + fieldName + " " + event.getQfilters() + ": " + names);
        return names;
    }

    @Override
    public String getBillFormId() {
        FormShowParameter parameter = getFormShowParameter();
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRowPkId == null ? null : new ListSelectedRow(focusRowPkId);
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The keys of the shown columns: field names or dotted paths of the list entity. */
    public List<String> getColumns() {
        return listColumns.stream().filter(column -> !(column instanceof ListColumn) || ((ListColumn) column).getVisible() != 0)
            .map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The candidates of the filter panel's reference columns, by field. */
    public Map<String, List<String>> getFilterCandidates() {
        return filterCandidates;
    }

    /** The rows of the page the list shows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** What a cell of the page shows, after the plug-ins packaged it. */
    public Object getCell(int rowIndex, String column) {
        return cells.get(rowIndex).get(column);
    }
}
