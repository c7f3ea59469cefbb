// Stand-in for the platform's localized string: one text, shown for every locale.
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
