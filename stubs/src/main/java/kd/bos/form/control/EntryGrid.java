// Stand-in for the platform's entry grid control: its columns, page, bind listeners, column properties and the rows the user selected.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Container {

    private int[] selectRows = new int[0];
    private String entryKey;
    private int pageRow = 50;
    private int pageIndex = 1;
    private boolean splitPage = true;
    private EntryData entryData;
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects these rows of the grid. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void endInit() {
    }

    public void initGridConfig(Map<String, GridConfigurationRow> config) {
    }

    /** Colours cells: each style names a row, a field and a fore colour. */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public boolean hasDataBindListeners() {
        return !bindDataListeners.isEmpty();
    }

    /** A grid put in the place of another of the same key takes over its bind listeners. */
    public void takeDataBindListeners(EntryGrid old) {
        old.bindDataListeners.stream().filter(listener -> !bindDataListeners.contains(listener)).forEach(bindDataListeners::add);
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.put(key + "." + property, value);
    }

    public Map<String, Object> getColumnProperties() {
        return columnProperties;
    }

    /** The rows of the current page, as last read. */
    public EntryData getEntryData() {
        if (entryData == null) {
            entryData = readEntryData();
        }
        return entryData;
    }

    /** Reads the rows of the current page from the form's model entry. */
    protected EntryData readEntryData() {
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(getEntryKey());
        int start = splitPage ? Math.min((pageIndex - 1) * pageRow, rows.size()) : 0;
        int end = splitPage ? Math.min(start + pageRow, rows.size()) : rows.size();
        return new EntryData(rows.subList(start, end).toArray(new DynamicObject[0]), rows.size());
    }

    /** The grid shows a page: it reads the page's rows, then its bind listeners hear it. */
    public void bindData(int pageIndex) {
        this.pageIndex = pageIndex;
        entryData = readEntryData();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pageindex", pageIndex);
        data.put("pagerows", pageRow);
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, data);
        new ArrayList<>(bindDataListeners).forEach(listener -> listener.entryGridBindData(event));
    }

    @Override
    public String toString() {
        return super.toString() + ": selected " + Arrays.toString(selectRows) + (entryData == null ? ""
            : ", page " + pageIndex + " of " + entryData.getRowCount() + " rows") + (columnProperties.isEmpty() ? "" : " " + columnProperties)
            + (splitPage ? "" : ", one page") + (cellStyles.isEmpty() ? "" : ", cell colours " + cellStyles);
    }
}
