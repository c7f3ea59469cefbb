// Stand-in for the maker's text column of a dynamic grid: a field column with a maximum length.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.Map;

public class TextFieldParamContainer extends FieldParamContainer {

    private int maxLength;

    public TextFieldParamContainer() {
        super("text");
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> column = super.createColumn();
        put(column, "maxLength", maxLength == 0 ? null : maxLength);
        return column;
    }
}
