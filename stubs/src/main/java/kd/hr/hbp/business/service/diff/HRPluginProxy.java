// Replacement for the maker's extension-point proxy: calls the default implementation when no extension replaces it.
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** No extension is registered here, so the default implementation is called. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> function) {
        return Collections.singletonList(function.apply(defaultImpl));
    }
}
