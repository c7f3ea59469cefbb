// Stand-in for the platform's query filter: a condition on a field path, joined with and/or, tested against stored rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Adds a condition that must hold too; a null filter adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            ors.add(filter);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a row satisfies this filter: (this condition and every and-filter) or any or-filter. */
    public boolean test(DynamicObject row) {
        // This stub tests stored rows in memory, while the platform's filter is turned into a
        // condition of the database query, so text and null comparisons here may not match the
        // platform's results.
        return (matches(row) && ands.stream().allMatch(filter -> filter.test(row))) || ors.stream().anyMatch(filter -> filter.test(row));
    }

    private boolean matches(DynamicObject row) {
        List<Object> values = new ArrayList<>();
        if (property.matches("\\d+")) {
            values.add(property); // a constant, as in "1 != 1"
        } else {
            collect(row, property, values);
        }
        if (cp.startsWith("not ") || cp.equals("!=") || cp.equals("<>") || cp.equals("is not null")) {
            return values.stream().noneMatch(this::holds);
        }
        return values.stream().anyMatch(this::holds);
    }

    /** The values at a dotted path; an entry (a collection) yields the values of each of its rows. */
    private static void collect(Object object, String path, List<Object> values) {
        if (object instanceof Collection) {
            ((Collection<?>) object).forEach(item -> collect(item, path, values));
            if (((Collection<?>) object).isEmpty()) {
                values.add(null);
            }
            return;
        }
        if (path.isEmpty() || object == null) {
            values.add(object);
            return;
        }
        DynamicObject dy = (DynamicObject) object;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (dy.getDynamicObjectType().getProperty(head) == null && dot > 0 && dy.getDynamicObjectType().getProperty(path) != null) {
            head = path;
            dot = -1;
        }
        collect(dy.get(head), dot < 0 ? "" : path.substring(dot + 1), values);
    }

    private boolean holds(Object actual) {
        Object left = norm(actual);
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(left, norm(value));
            case "in":
            case "not in":
                return items().stream().anyMatch(item -> same(left, norm(item)));
            case "is null":
            case "is not null":
                return left == null || "".equals(left);
            case "like":
            case "not like":
                return left != null && String.valueOf(actual).matches(likePattern(String.valueOf(value)));
            case ">":
                return left != null && compare(left, norm(value)) > 0;
            case ">=":
                return left != null && compare(left, norm(value)) >= 0;
            case "<":
                return left != null && compare(left, norm(value)) < 0;
            case "<=":
                return left != null && compare(left, norm(value)) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    /** The regular expression of a like pattern: % any text, _ one character, the rest as it is. */
    private static String likePattern(String like) {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private List<?> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    /** A comparable form: references by their key, numbers, booleans and numeric text as numbers. */
    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = (String) value;
            if ("true".equals(text) || "false".equals(text)) {
                return "true".equals(text) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                return text;
            }
        }
        return value;
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        return compare(left, right) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        if (left instanceof Date && !(right instanceof Date)) {
            right = date(String.valueOf(right));
        } else if (right instanceof Date && !(left instanceof Date)) {
            left = date(String.valueOf(left));
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal || left instanceof Date && right instanceof Date) {
            return ((Comparable) left).compareTo(right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as text, as a page caches it. */
    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)));
        ands.forEach(filter -> text.append(" and (").append(filter).append(')'));
        ors.forEach(filter -> text.append(" or (").append(filter).append(')'));
        return text.toString();
    }
}
