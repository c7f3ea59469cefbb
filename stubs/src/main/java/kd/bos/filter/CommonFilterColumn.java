// Stand-in for the platform's common filter column: a filter-panel field with its default values.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

public class CommonFilterColumn extends FilterColumn {

    private List<Object> defaultValues = List.of();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = Arrays.asList(defaultValues);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return getFieldName() + " = " + defaultValues;
    }
}
