// Stand-in for the platform's entry grid filter item: the column, compare type and value the user filters by.
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {

    private String propName;
    private final String compareType;
    private final Object value;

    public EntryFilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
