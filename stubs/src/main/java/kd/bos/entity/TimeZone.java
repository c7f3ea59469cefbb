// Stand-in for the platform's time zone of a field: wraps the Java time zone that dates are shown in.
package kd.bos.entity;

public class TimeZone {

    private final java.util.TimeZone timeZone;

    public TimeZone(java.util.TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public java.util.TimeZone getTimeZone() {
        return timeZone;
    }
}
