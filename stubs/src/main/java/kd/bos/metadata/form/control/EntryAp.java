// Stand-in for the platform's entry grid layout: its columns' metadata, built into a runtime grid control.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class EntryAp extends kd.bos.metadata.form.ControlAp<EntryGrid> {

    private boolean showSeq;
    private int orderAndFilter;
    private final List<Map<String, Object>> columns = new ArrayList<>();

    /** Each column's metadata: id, type and the column's settings. */
    public List<Map<String, Object>> getColumns() {
        return columns;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public int getOrderAndFilter() {
        return orderAndFilter;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    /** The grid's metadata as the client receives it. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("showSeq", showSeq);
        control.put("orderAndFilter", orderAndFilter);
        control.put("columns", columns);
        return control;
    }

    /** A grid control holding one field editor per column, of the column's type. */
    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        for (Map<String, Object> column : columns) {
            String type = String.valueOf(column.get("type"));
            FieldEdit edit = "datetime".equals(type) ? new DateTimeEdit() : "decimal".equals(type) ? new DecimalEdit()
                : "amount".equals(type) ? new AmountEdit() : "basedata".equals(type) ? new BasedataEdit() : new FieldEdit();
            edit.setKey(String.valueOf(column.get("id")));
            edit.setVisible(!Boolean.TRUE.equals(column.get("hidden")));
            grid.getItems().add(edit);
        }
        return grid;
    }
}
