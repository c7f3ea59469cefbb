/*
 * Builds an import template (or an export in template layout) on a pool thread: installs a copy of
 * the submitting request's context, runs the helper's download and clears the context afterwards.
 * A failure is logged and written into the task's progress entry as the message "error", so the
 * progress form stops and says so.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class BizDataBillEntryImpTplDownLoadTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(BizDataBillEntryImpTplDownLoadTask.class);

    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";

    private final RequestContext ctx;
    private final BizDataBillEntryImpTplDownLoadHelper helper;

    public BizDataBillEntryImpTplDownLoadTask(RequestContext ctx, BizDataBillEntryImpTplDownLoadHelper helper) {
        this.ctx = ctx;
        this.helper = helper;
    }

    @Override
    public Object call() {
        try {
            RequestContext.copyAndSet(ctx);
            helper.downloadTemplate();
        } catch (Exception e) {
            log.error(e);
            ISWCAppCache appCache = SWCAppCache.get("hpdi");
            String key = MessageFormat.format(KEY_TASK_PROGRESS, helper.getBizDataBillView().getPageId());
            String cfgJson = appCache.get(key, String.class);
            if (cfgJson != null) {
                BizDataBillEntryImpConfig cfg = (BizDataBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
                cfg.setMessage("error");
                appCache.put(key, SerializationUtils.serializeToBase64(cfg));
            }
        } finally {
            RequestContext.set(null);
        }
        return null;
    }
}
