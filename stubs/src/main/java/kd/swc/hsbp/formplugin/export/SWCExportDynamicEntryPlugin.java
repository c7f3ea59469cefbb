// Replacement for the maker's dynamic-entry export plug-in: an export counts the entry's rows and asks before it goes on.
package kd.swc.hsbp.formplugin.export;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;

/**
 * On "donothing_export": the entry (custom parameter EXPORT_ENTRYKEY, else "entryentity") is counted, the
 * entry key, the count and the entry's columns are put in the page cache (EXPORT_ENTRYKEY, EXPORT_TOTAL,
 * EntryColumnWrapper), and the user confirms the export ("confirm_exprot"); a subclass's confirmCallBack
 * goes on from there.
 */
public class SWCExportDynamicEntryPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"donothing_export".equals(args.getOperateKey())) {
            return;
        }
        String entryKey = (String) getView().getFormShowParameter().getCustomParam("EXPORT_ENTRYKEY");
        entryKey = entryKey == null || entryKey.isEmpty() ? "entryentity" : entryKey;
        getView().getPageCache().put("EXPORT_ENTRYKEY", entryKey);
        int total = getEntryRowCount(getView(), entryKey);
        getView().getPageCache().put("EXPORT_TOTAL", String.valueOf(total));
        getView().getPageCache().put("EntryColumnWrapper",
            SerializationUtils.serializeToBase64(SWCExportEntryHelper.readEntryColumnInfo(getView(), entryKey)));
        getView().showConfirm(MessageFormat.format(ResManager.loadKDString("本次将导出{0}行数据，点击“确定”开始执行。",
            "SWCExportDynamicEntryPlugin_0", "swc-hsbp-formplugin"), total), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("confirm_exprot", this));
    }

    /** The number of rows of the entry that the export writes: the rows of the view's model. */
    protected int getEntryRowCount(IFormView view, String entryKey) {
        return view.getModel().getEntryEntity(entryKey).size();
    }
}
