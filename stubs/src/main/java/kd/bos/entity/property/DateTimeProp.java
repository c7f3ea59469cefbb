// Stand-in for the platform's date-time field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
        super(null, "datetime");
    }

    /** The format the field's dates are written in. */
    public java.text.DateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /** The time zone the field's dates are shown in: the host's (the row does not change it). */
    public kd.bos.entity.TimeZone getTimeZone(Object row) {
        return new kd.bos.entity.TimeZone(java.util.TimeZone.getDefault());
    }
}
