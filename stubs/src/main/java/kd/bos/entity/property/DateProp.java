// Stand-in for the platform's date field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    public DateProp() {
        super(null, "date");
    }

    /** The format the field's dates are written in. */
    public java.text.DateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd");
    }

    private String mask;

    /** The display mask of the field, or null when it shows dates in the default format. */
    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    /** The time zone the field's dates are shown in: the host's (the row does not change it). */
    public kd.bos.entity.TimeZone getTimeZone(Object row) {
        return new kd.bos.entity.TimeZone(java.util.TimeZone.getDefault());
    }
}
