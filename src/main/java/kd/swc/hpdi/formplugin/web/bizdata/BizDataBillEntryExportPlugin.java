/*
 * Extends the dynamic-entry export for bizdata bill entries. When opened with SOURCE "WF",
 * operations carry ishasright and skipCheckDataPermission set to "true", and confirmCallBack skips
 * the rights check. A plain export is tagged with its own permission item. The template export
 * counts the grid rows, asks for confirmation and then downloads a template. The confirmation
 * callback either opens the export config form or runs that download.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.export.SWCExportDynamicEntryPlugin;

public class BizDataBillEntryExportPlugin extends SWCExportDynamicEntryPlugin {
    /**
     * Callback ids that tell confirmCallBack which confirmation was answered; the strings must
     * match the ids used when the confirms are shown.
     */
    private static final String CONFIRM_EXPORT = "confirm_exprot";
    private static final String CONFIRM_EXPORTTPL = "confirm_exprotbytpl";
    /**
     * Used both as the custom parameter name read from the show parameter and as the page cache
     * key read back in confirmCallBack.
     */
    private static final String EXPORT_ENTRYKEY = "EXPORT_ENTRYKEY";
    private static final String OP_EXPORTTPL = "donothing_exportbytpl";

    // 导出权限项id
    private static final String EXPORT_BIZDATA = "39LBPGW485E4";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object src = getView().getFormShowParameter().getCustomParam("SOURCE");
        // The variables are set on the operation's option before the operation runs.
        if("WF".equals(src)) {
            FormOperate operate = (FormOperate) args.getSource();
            operate.getOption().setVariableValue("ishasright", String.valueOf(true));
            operate.getOption().setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("donothing_export".equals(operateKey)) {
            // 导出时指定权限项
            getView().getFormShowParameter().setCustomParam("donothing_export_PermissionItemId", EXPORT_BIZDATA);
            // The show parameter is cached again so the added permission item id is kept for later
            // handling of the export.
            getView().cacheFormShowParameter();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (OP_EXPORTTPL.equals(operateKey)) {
            IFormView view = this.getView();
            String entryKey = (String)view.getFormShowParameter().getCustomParam(EXPORT_ENTRYKEY);
            // Falls back to "entryentity" when the parent passed no entry key; the result is
            // cached for confirmCallBack.
            entryKey = SWCStringUtils.isEmpty(entryKey) ? "entryentity" : entryKey;
            getView().getPageCache().put(EXPORT_ENTRYKEY, entryKey);
            int rowCount = getEntryRowCount(view, entryKey);
            String noDataMsg = ResManager.loadKDString("暂无数据可以导出。", "BizDataBillEntryExportPlugin_0", "swc-hpdi-formplugin", new Object[0]);
            if (rowCount == 0) {
                getView().showTipNotification(noDataMsg);
                return;
            } else {
                String msg = MessageFormat.format(
                    ResManager.loadKDString("本次将导出{0}行数据，点击“确定”开始执行。", "BizDataBillEntryExportPlugin_1", "swc-hpdi-formplugin", new Object[0]),
                    rowCount);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_EXPORTTPL, this);
                view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }
    }

    /**
     * Delegates to BizDataBillEntryGridHelper with the current view; the view and entryKey
     * arguments do not change the result.
     */
    protected int getEntryRowCount(IFormView view, final String entryKey) {
        return BizDataBillEntryGridHelper.getRowCountCore(getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // 非工作流来源时校验数据与功能权限
        if(!"WF".equals(getView().getFormShowParameter().getCustomParam("SOURCE"))) {
            // Runs before either branch, for every callback and result, including Cancel.
            SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(getView(), true);
        }

        if (CONFIRM_EXPORT.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String pageId = this.getView().getPageId();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hpdi_bizdatabillentryexportconfig");
            SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pageid", pageId);
            // These three values are read from the page cache; only EXPORT_ENTRYKEY is put there
            // in this class, by afterDoOperation.
            showParameter.setCustomParam("EXPORT_TOTAL", getView().getPageCache().get("EXPORT_TOTAL"));
            showParameter.setCustomParam("entrykey", getView().getPageCache().get(EXPORT_ENTRYKEY));
            showParameter.setCustomParam("entryColumnWrapper", getView().getPageCache().get("EntryColumnWrapper"));
            String hideenEntryFields = (String)getView().getFormShowParameter().getCustomParam("hideen_entry_fields");
            showParameter.setCustomParam("hideen_entry_fields", hideenEntryFields);
            getView().showForm(showParameter);
        }
        if (CONFIRM_EXPORTTPL.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Uses the entry key cached in afterDoOperation, and passes null and "2" to the helper
            // as they stand.
            String entryKey = getView().getPageCache().get(EXPORT_ENTRYKEY);
            BizDataBillEntryImpTplDownLoadHelper tplDownLoadHelper =
                new BizDataBillEntryImpTplDownLoadHelper(getView(), entryKey, null, "2");
            tplDownLoadHelper.downloadTemplateAll();
        }
    }
}
