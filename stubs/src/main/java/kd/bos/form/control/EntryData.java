// Stand-in for the platform's entry grid page data: the rows a grid shows on its current page and the total row count.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;
    private final int rowCount;

    public EntryData(DynamicObject[] dataEntitys, int rowCount) {
        this.dataEntitys = dataEntitys;
        this.rowCount = rowCount;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getRowCount() {
        return rowCount;
    }
}
