// Replacement for the maker's import progress handler: a serializable holder of a start position and a parent.
package kd.swc.hsbp.formplugin.imports;

import java.io.Serializable;

public class ProgressHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int start;
    private final Serializable parent;

    public ProgressHandler(int start, Serializable parent) {
        this.start = start;
        this.parent = parent;
    }
}
