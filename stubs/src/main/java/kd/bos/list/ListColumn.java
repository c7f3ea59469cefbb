// Stand-in for the platform's list column: a field of the list entity shown as a column, fixed or hidden.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String listFieldKey;
    private String key;
    private LocaleString caption;
    private int seq;
    private boolean columnFilter;
    private boolean fixed;
    private int visible = 1;

    public ListColumn() {
    }

    /** A designed column of this field; its key and caption are the field's key. */
    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.key = listFieldKey;
        this.caption = new LocaleString(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /** The visibility bits (ListVisible); 0 hides the column. */
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return listFieldKey + (fixed ? " (fixed)" : "");
    }
}
