/*
 * The import start form of a business data bill (hpdi_bizbillimportstart), opened by the bill with
 * its page id (entryview) and entry key. The download button builds the import template,
 * pre-filled with the employees that the form's datatype and includechild select, on a background
 * task with a progress form. An uploaded spreadsheet is read by BizDataBillEntryImpResolveTask and
 * its header rows go to the bill's import service plug-ins (onValidateTemplate); the rows read are
 * not imported here.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Upload;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;

public class BizDataBillEntryImportStartEdit extends AbstractFormPlugin implements UploadListener {

    /** Rows of the template before its column headers: caption, notes and the row of column keys. */
    private static final int FIX_HEAD_HEIGHT = 3;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<Control>getControl("btndownload").addClickListener(this);
        this.<Upload>getControl("upload").addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        if ("btndownload".equals(((Control) evt.getSource()).getKey())) {
            new BizDataBillEntryImpTplDownLoadHelper(getBillView(), getEntryKey(), getView(), "1").downloadTemplateAll();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        IFormView billView = getBillView();
        Map<String, Object> param = new HashMap<>(4);
        param.put("url", evt.getUrls()[0]);
        param.put("fixHeadHeight", FIX_HEAD_HEIGHT);
        param.put("headEndHeight", FIX_HEAD_HEIGHT - 1
            + SWCExportEntryHelper.calcSheetHeadHeight(SWCExportEntryHelper.readEntryColumnInfo(billView, getEntryKey()).getContainers()));
        BizDataBillEntryImpConfig conf = new BizDataBillEntryImpConfig(param);
        try {
            SWCThreadPoolFactory.getCommonExportThreadpool().submit(new BizDataBillEntryImpResolveTask(RequestContext.get(), conf)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!conf.isResolveEnd()) {
            getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR());
            return;
        }
        DataImportEvent event = new DataImportEvent(this, conf.getDataHead());
        for (IFormPlugin plugIn : billView.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugIn instanceof IDataPort) {
                ((IDataPort) plugIn).onValidateTemplate(event);
            }
        }
        if (event.getValidateResults() == null || event.getValidateResults().isSuccess()) {
            getView().showSuccessNotification(MessageFormat.format(ResManager.loadKDString("导入模板校验通过，共读取{0}行数据。",
                "BizDataBillEntryImportStartEdit_3", "swc-hpdi-formplugin"), conf.getResolveRows()));
        }
    }

    private IFormView getBillView() {
        return getView().getView((String) getView().getFormShowParameter().getCustomParam("entryview"));
    }

    private String getEntryKey() {
        return (String) getView().getFormShowParameter().getCustomParam("entrykey");
    }
}
