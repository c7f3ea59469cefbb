// Replacement for the maker's extension-point proxy factory.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
