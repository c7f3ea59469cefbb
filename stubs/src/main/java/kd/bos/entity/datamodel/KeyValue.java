// Stand-in for the platform's key-value pair, such as a column key and its caption.
package kd.bos.entity.datamodel;

public class KeyValue {

    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
