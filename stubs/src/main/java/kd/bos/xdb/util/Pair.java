// Stand-in for the platform's pair: two values, here a combo option's value and caption.
package kd.bos.xdb.util;

public class Pair<A, B> {

    private final A key;
    private final B value;

    public Pair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    public A getKey() {
        return key;
    }

    public B getValue() {
        return value;
    }
}
