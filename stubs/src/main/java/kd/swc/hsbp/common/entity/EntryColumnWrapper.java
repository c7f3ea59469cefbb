// Replacement for the maker's entry column layout: the columns of an entry grid, in order.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntryColumnWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<EntryColumnContainer> containers = new ArrayList<>();

    public List<EntryColumnContainer> getContainers() {
        return containers;
    }
}
