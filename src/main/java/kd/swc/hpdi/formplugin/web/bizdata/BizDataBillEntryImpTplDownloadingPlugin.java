/*
 * Drives the progress form for a background template download or export job. Each refresh reads
 * the job's config snapshot from the "hpdi" app cache, using a key built from the taskId form
 * parameter, and deserializes it from Base64. Binding fills the labels once. Unless isTaskEnd is
 * "true", afterBindData then starts the progress bar, whose onProgress callbacks repeat the same
 * refresh. When the percentage reaches 100, the bar stops, the result panel appears and any error
 * file is downloaded. A "failure detail" link downloads the error log on demand.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 业务数据导入模板下载进度动态表单插件
 */
public class BizDataBillEntryImpTplDownloadingPlugin extends AbstractBasePlugIn implements ProgresssListener {
    static final private Log logger = LogFactory.getLog(BizDataBillEntryImpTplDownloadingPlugin.class);

    // 执行结果页面控件
    private static final String KEY_TOTAL_LABEL = "totallabel";
    private static final String WAIT = "wait";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String FAIL_DETAIL_HYPER = "faildetailhyper";
    private static final String KEY_PANEL_FINISH = "panelfinish";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";

    // 动态控件
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String KEY_PANEL_HANDLING = "panelhandling";

    // 耗时标签
    private static final String KEY_TIMELABEL = "timelabel";
    // 任务ID
    private static final String KEY_TASKID = "taskId";
    // 任务进度缓存key格式
    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";

    /**
     * Passed as the permission item when downloadFile builds its attachment link.
     */
    private static final String EXPORT_BIZDATA = "39LBPGW485E4";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        // The plugin is its own progress listener, so each bar tick arrives in onProgress.
        progress.addProgressListener(this);

        Label label = this.getControl(FAIL_DETAIL_HYPER);
        // Clicks on the failure-detail label are routed to click below.
        label.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The result panel, the failure link and the cancel button stay hidden until the bar is
        // stopped.
        getView().setVisible(Boolean.FALSE, new String[] { FAIL_DETAIL_HYPER, KEY_PANEL_FINISH, BTN_CANCEL });
        String dataType = (String) getView().getFormShowParameter().getCustomParam("dataType");
        // Only dataType "2" retitles the form for export. Any other value, or none, keeps the
        // designed titles.
        if("2".equals(dataType)){
            Label title = getView().getControl("title");
            title.setText(ResManager.loadKDString("按导入模板导出",
                "BizDataBillEntryImpTplDownloadingPlugin_7", "swc-hpdi-formplugin", new Object[0]));
            Label totalTitle = getView().getControl("totaltitle");
            totalTitle.setText(ResManager.loadKDString("本次业务数据导出总行数：",
                "BizDataBillEntryImpTplDownloadingPlugin_6", "swc-hpdi-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // cfg is null when nothing is cached for the task. setFormInfo then shows zero counts. The
        // null event means no stop or progress update happens during binding.
        BizDataBillEntryImpConfig cfg = getCalTaskProgressInfoDTO();

        // 设置表单信息
        setFormInfo(cfg, null);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // Any value other than the exact text "true", including a missing parameter, lets the bar
        // start.
        boolean isTaskEnd = "true".equals(getView().getFormShowParameter().getCustomParam("isTaskEnd"));
        // 如果任务已经结束，则不触发进度条任务
        if (isTaskEnd) {
            return;

        }
        startTask();
    }

    /**
     * 进度条任务触发
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 正在处理中
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Ignores ticks from any bar other than the main progress bar.
        if (SWCStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            BizDataBillEntryImpConfig cfg = this.getCalTaskProgressInfoDTO();
            // 设置表单信息
            setFormInfo(cfg, progressEvent);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        // Only the failure-detail label has an action. Other clicks fall through with no effect.
        switch (itemKey) {
            case FAIL_DETAIL_HYPER:
                // 下载失败记录文件
                downloadErrorLogFile();
                break;
        }
    }

    private void downloadErrorLogFile() {

        BizDataBillEntryImpConfig cfg = getCalTaskProgressInfoDTO();
        // A missing snapshot and an empty error log URL both get the same notification.
        if (cfg == null || (StringUtils.isBlank(cfg.getErrorLogFileUrl()))) {
            getView().showErrorNotification(ResManager.loadKDString(
                "日志数据不存在", "ImportingPlugin_2", "bos-form-business", new Object[0]));
            return;
        }
        // Downloads through the plain attachment URL. downloadFile instead builds a link carrying
        // the entity and the permission item.
        getView().download(UrlService.getAttachmentFullUrl(cfg.getErrorLogFileUrl()));
        getView().sendFormAction(getView());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
    }

    /**
     * 开始任务
     */
    private void startTask() {
        ProgressBar progressBar = (ProgressBar) this.getControl(KEY_PROGRESSBARAP);
        // 启动进度条
        progressBar.start();
    }

    /**
     * 从缓存获取过程信息
     */
    private BizDataBillEntryImpConfig getCalTaskProgressInfoDTO() {
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TASKID);
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        // The key is the format string with the taskId filled in. A missing taskId produces the
        // text "null" in the key, so no snapshot is found.
        String cfgJson = appCache.get(MessageFormat.format(KEY_TASK_PROGRESS, taskId), String.class);

        BizDataBillEntryImpConfig cfg = null;
        if (cfgJson != null) {
            // The result is a deserialized copy, so nothing this form does to it affects the
            // running job.
            cfg = (BizDataBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
        }
        return cfg;
    }

    /**
     * 停止进度条
     */
    private void stopProgress(int fail, ProgressEvent progressEvent) {
        // Switches the panels before stopping the bar, so the final tick already shows the result
        // layout.
        setStopProgressFormInfo(fail);
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    /**
     * <p>
     * 页面控件状态变化
     * </p>
     */
    private void setStopProgressFormInfo(int fail) {
        // 关闭原来的进度条
        this.getView().setVisible(Boolean.FALSE, new String[] { BTN_OK, KEY_PANEL_HANDLING });
        // 显示终止后的按钮和执行结果
        this.getView().setVisible(Boolean.TRUE, new String[] { BTN_CANCEL, KEY_PANEL_FINISH });

        // 显示错误明细链接
        if (fail > 0) {
            // The failure link only appears when at least one row failed.
            this.getView().setVisible(Boolean.TRUE, new String[] { FAIL_DETAIL_HYPER });
        }
    }

    /**
     * 设置表单信息。
     */
    private void setFormInfo(BizDataBillEntryImpConfig cfg, ProgressEvent progressEvent) {
        // Defaults used when no snapshot exists: all counts are zero, and the start and end times
        // are both now, so the elapsed time is about zero.
        int total = 0;
        int resolveRows = 0;
        int waitDealRows = 0;
        int success = 0;
        int fail = 0;
        int deal = 0;
        Date startTime = new Date();
        Date endTime = new Date();
        int percentage = 0;
        if (cfg != null) {
            // 总条数
            total = cfg.getTotalRows();
            // 解析条数
            resolveRows = cfg.getResolveRows();
            // 未处理条数
            waitDealRows = cfg.getWaitDealRows();
            // 失败数量
            fail = cfg.getFailRows();
            // 处理数
            deal = cfg.getDealRows();
            // 成功数
            success = deal - fail;
            startTime = cfg.getStartTime();
            endTime = cfg.getEndTime();

            // getProgress holds the value at 99 until dealEnd is set, so the completion branch
            // below runs only after the job flags its end.
            percentage = cfg.getProgress();
        }

        // 设置总计
        Label totalLabel = getControl(KEY_TOTAL_LABEL);
        totalLabel.setText(String.valueOf(total));

        Label resolveTotalLabel = getControl("resolvetotallabel");
        resolveTotalLabel.setText(String.valueOf(resolveRows));

        // 设置待处理数量
        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(waitDealRows));

        // 设置处理成功数量
        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));

        // 设置处理失败数量
        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));

        // 设置时间
        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        // A missing start or end time is replaced with now. While no end time is stored, the label
        // therefore shows the time elapsed so far.
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;

        String consumeTime = SWCDateTimeUtils.getConsumeTime(startTime, endTime);

        String msg = MessageFormat.format(ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0",
            "swc-hpdi-formplugin", new Object[0]), consumeTime);

        labelTime.setText(msg);

        Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        boolean isTaskEnd = "true".equals(getView().getFormShowParameter().getCustomParam("isTaskEnd"));
        if (isTaskEnd) {
            labelPercentage.setText("100");
            // An already-finished task just shows 100. The bar was never started for it, so there
            // is nothing to stop and no file is downloaded.
            return;// 如果任务状态是结束，进度100%，流程至此结束
        } else {
            labelPercentage.setText(String.valueOf(percentage));
        }

        // 进度完成时停止进度条，并下载错误文件
        if (percentage >= 100 && progressEvent != null && cfg != null) {
            stopProgress(fail, progressEvent);
            String fileUrl = cfg.getErrorLogFileUrl();
            if (SWCStringUtils.isNotEmpty(fileUrl)) {
                // Only a non-empty error log URL triggers an automatic download.
                downloadFile(fileUrl);
            }

            // 处理其他错误,展示提示信息
            String message = cfg.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                Label label = getView().getControl("labelap");
                // Any stored message is shown as it is, including "error", which the check below
                // also handles.
                label.setText(message);
            }
        }

        // 重新设置进度
        if (progressEvent != null) {
            // Reports the same percentage back to the bar, even on the tick that stopped it.
            progressEvent.setProgress(percentage);
        }
        // 下载异常时停止进度条并提示
        if (cfg != null && "error".equals(cfg.getMessage()) && progressEvent != null) {
            ProgressBar bar = (ProgressBar) progressEvent.getSource();
            bar.stop();
            Label label = getView().getControl("labelap5");
            label.setText(ResManager.loadKDString("下载异常，请联系系统管理员。",
                "BizDataBillEntryImpTplDownloadingPlugin_0", "swc-hpdi-formplugin", new Object[0]));
        }
    }

    private void downloadFile(String fileUrl) {
        logger.info("downloadFile fileUrl={}", fileUrl);
        DisposableUrlParam param = new DisposableUrlParam();
        // The link is tied to this entity with primary key 0 and the permission item above, rather
        // than to a specific record.
        param.setEntityNum("hpdi_bizdatabill");
        param.setPath(fileUrl);
        param.setPermItem(EXPORT_BIZDATA);
        param.setPkId(0L);
        String url = AttachmentServiceHelper.genCustomAttachUrl(param);
        getView().download(url);
        getView().sendFormAction(getView());
    }

}
