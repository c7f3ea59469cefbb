// Stand-in for the platform's simple property: a named field whose metadata type converts stored values.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final String type;
    private LocaleString displayName;
    private boolean dbIgnore;
    private boolean mustInput;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** A field the user must fill. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** A field that is not stored: it holds what a plug-in computes for a loaded object. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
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
