// Stand-in for the maker's date filter parser: a grid filter on a date column ("dateeq": that day) as a date range.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.util.Date;

import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.orm.query.QFilter;

public class SWCDateQFilterParserUtil {

    public static boolean isDateQFilter(String compareType) {
        return "dateeq".equals(compareType);
    }

    /** The day of the value, from its start to the start of the next day. */
    public static QFilter buildQFilterByFilterItem(EntryFilterItemInfo item) {
        Object value = item.getValue();
        Date day;
        try {
            day = value instanceof Date ? (Date) value : SWCDateTimeUtils.parseDate(String.valueOf(value));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
        return new QFilter(item.getPropName(), ">=", day).and(item.getPropName(), "<", new Date(day.getTime() + 24L * 3600 * 1000));
    }
}
