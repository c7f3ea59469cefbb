// Stand-in for the platform's event before a list builds its columns: plug-ins may fix or hide them.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** Replaces the columns: the list shows these, in this order. */
    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    /** The column of this field key, or null. */
    public ListColumn getListColumn(String listFieldKey) {
        return (ListColumn) listColumns.stream().filter(column -> listFieldKey.equals(column.getListFieldKey())).findFirst().orElse(null);
    }
}
