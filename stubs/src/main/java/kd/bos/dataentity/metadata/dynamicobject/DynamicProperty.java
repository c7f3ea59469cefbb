// Stand-in for the platform's simple property: a named field whose metadata type converts stored values.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Converts a value from a data file or a user's input to the field's Java type. */
    public Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        String text = String.valueOf(value);
        switch (type) {
            case "long":
                return Long.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "decimal":
            case "amount":
                return new BigDecimal(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "date":
            case "datetime":
                try {
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(name + ": not a date: " + text, e);
                }
            default:
                return text;
        }
    }
}
