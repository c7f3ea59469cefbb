// Replacement for the maker's thread pools: the export pool runs submitted tasks on a background thread.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SWCThreadPoolFactory {

    private static final ExecutorService COMMON_EXPORT = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "swc-common-export");
        thread.setDaemon(true);
        return thread;
    });

    private SWCThreadPoolFactory() {
    }

    public static ExecutorService getCommonExportThreadpool() {
        return COMMON_EXPORT;
    }
}
