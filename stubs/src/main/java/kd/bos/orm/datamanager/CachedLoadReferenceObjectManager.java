// Stand-in for the platform's reference cache switch: the host keeps no reference cache, it records the setting.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> false);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
