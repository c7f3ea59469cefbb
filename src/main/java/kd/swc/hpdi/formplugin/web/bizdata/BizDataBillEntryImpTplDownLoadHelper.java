/*
 * Builds the Excel import template for one entry of a business data bill and reports its progress
 * through the "hpdi" app cache. The constructor collects the form's IDataPort plugins and asks
 * them for an ImportConfig. downloadTemplateAll writes the starting progress entry, opens a modal
 * progress page and queues a background task. downloadTemplate lays out the columns and drops the
 * ignored ones, asks plugins for rows in batches of 999 ids, and writes those rows below the
 * headers. It then adds dropdown constraint lists and flushes the file. Plugins share state with
 * the helper through its getters: the current id batch, the head key row and the constraint map.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryImportExtService;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.export.ListExporter;
import kd.swc.hsbp.business.export.ListTemplateExporter;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 业务数据变更单导入模板下载Helper
 */
public class BizDataBillEntryImpTplDownLoadHelper {
    private static final Log log = LogFactory.getLog(BizDataBillEntryImpTplDownLoadHelper.class);
    /**
     * Resource project name used to load localized strings whose keys belong to the shared import
     * module, as opposed to the "swc-hpdi-formplugin" strings used elsewhere in this class.
     */
    private static final String SWC_HSBP_FORMPLUGIN = "swc-hsbp-formplugin";
    // 缓存中，进度条KEY
    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";
    // 模板的行头行数
    private static final Integer FIXHEADHEIGHT = 3;
    // 上限
    private static final int IMPORT_MAX_ROWS = 500000;
    // 当前界面
    private IFormView bizDataBillView;
    // 选择人员界面
    private IFormView importStartView;
    // 业务数据变更单单据体标识
    private String entryKey;
    // 导入服务插件
    private List<IDataPort> dataPortService;
    // 导入配置对象
    private ImportConfig importConfig;
    // 批量下载的数据ID
    private List<Long> batchDataIds = new ArrayList<>(10);
    // 人员编号
    private Set<String> personNumbers = new HashSet<>(16);
    // 业务数据或人员主表信息
    private String dataType;
    /** 值为单据体的字段 */
    private SXSSFRow headKeyRow;
    /** 计算模板行各列的约束值 */
    private Map<String, String[]> constraintMap = new LinkedHashMap<>(16);

    /**
     * Cannot be called from outside the class; every method reads the views, entry key and plugin
     * list that only the public constructor sets.
     */
    private BizDataBillEntryImpTplDownLoadHelper() {

    }

    /**
     * Field order matters here: getDataPortService needs bizDataBillView, and
     * invokeGetImportConfig loops over dataPortService and reads entryKey, so both must be
     * assigned before importConfig is built.
     */
    public BizDataBillEntryImpTplDownLoadHelper(IFormView bizDataBillView, String entryKey, IFormView importStartView,
        String dataType) {
        this.bizDataBillView = bizDataBillView;
        this.importStartView = importStartView;
        this.entryKey = entryKey;
        this.dataType = dataType;
        this.dataPortService = getDataPortService();
        this.importConfig = invokeGetImportConfig();
    }

    /**
     * 导入模板-开始下载
     */
    public void downloadTemplateAll() {
        // The progress entry is written before the page opens and before the task is queued. It is
        // keyed by the bill view's page id, which is the same value the page receives as its
        // taskId parameter.
        setImpTplDownloadBegin();
        openImpTplDownloadPage();
        // 线程,导入模板下载
        BizDataBillEntryImpTplDownLoadTask downloadTask =
            new BizDataBillEntryImpTplDownLoadTask(RequestContext.get(), this);
        // The task gets this helper and the RequestContext captured on the calling thread; submit
        // returns at once, so this method never waits for the template.
        SWCThreadPoolFactory.getCommonExportThreadpool().submit(downloadTask);
    }

    /**
     * 导入模板-下载中页面
     */
    public void openImpTplDownloadPage() {
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setFormId("hpdi_bizbillimptpldownloading");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // taskId is the bill view's page id, the same suffix used in KEY_TASK_PROGRESS, so the
        // progress page and the writer address one cache entry.
        importShowParameter.setCustomParam("taskId", bizDataBillView.getPageId());
        importShowParameter.setCustomParam("dataType", dataType);
        // If a person-selection view exists, the progress page opens over it as the modal parent;
        // otherwise it opens over the bill view.
        if (importStartView != null) {
            importStartView.showForm(importShowParameter);
        } else {
            bizDataBillView.showForm(importShowParameter);
        }
    }

    /**
     * 获取导入服务插件
     * 
     */
    private List<IDataPort> getDataPortService() {
        // Only plugins registered on the bill view that implement IDataPort take part in the
        // template events; other form plugins are skipped.
        FormViewPluginProxy service = bizDataBillView.getService(FormViewPluginProxy.class);
        List<IDataPort> dataPortPlugins = Lists.newArrayListWithExpectedSize(service.getPlugIns().size());
        for (IFormPlugin plugIn : service.getPlugIns()) {
            if (plugIn instanceof IDataPort) {
                dataPortPlugins.add((IDataPort)plugIn);
            }
        }
        // With no IDataPort plugin a message is shown but construction goes on; every invoke* loop
        // then does nothing and the event results stay at their defaults.
        if (dataPortPlugins.size() <= 0) {
            bizDataBillView.showMessage(
                ResManager.loadKDString("请绑定至少一个导入服务插件。", "DynamicEntryImportStartEdit_7", SWC_HSBP_FORMPLUGIN));
        }
        return dataPortPlugins;
    }

    /**
     * 调用接口
     * 
     * @param wb
     */
    private void invokeBeforeDownLoadTemplate(SXSSFWorkbook wb) {
        // Fired after all rows are written and before constraints are added and the file is
        // flushed, so plugins can still change the workbook and the constraint map.
        DownLoadTemplateEvent event = new DownLoadTemplateEvent(this, wb);
        for (IDataPort plugin : dataPortService) {
            plugin.beforeDownLoadTemplate(event);
        }
    }

    private void invokeAfterDownLoadTemplate() {
        // Fired after startExport has flushed the file and set progress to 100 percent.
        DownLoadTemplateEvent event = new DownLoadTemplateEvent(this);
        for (IDataPort plugin : dataPortService) {
            plugin.afterDownLoadTemplate(event);
        }
    }

    /**
     * 调用导入配置接口
     * 
     * @return
     */
    private ImportConfig invokeGetImportConfig() {
        // Every plugin sees the same event and may change or replace the config; whatever the
        // event holds after the last plugin is the config that is used.
        OnGetImportConfigEvent event = new OnGetImportConfigEvent(this);
        ImportConfig config = new ImportConfig();
        event.setImportConfig(config);
        for (IDataPort dataPort : dataPortService) {
            dataPort.onGetImportConfig(event);
        }
        ImportConfig importConfig = event.getImportConfig();
        // A head height set by a plugin is kept; only a missing one is computed from the entry's
        // column layout.
        setEntryHeadHeight(importConfig);
        return importConfig;
    }

    /**
     * 设置单据体头行数
     * 
     */
    private void setEntryHeadHeight(ImportConfig importConfig) {
        // A positive head height counts as set by a plugin; zero or less is replaced with the
        // height computed from the entryKey columns.
        if (importConfig.getHeadHeight() > 0) {
            return;
        }
        // 读取单据体字段信息
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(bizDataBillView, entryKey);
        int height = SWCExportEntryHelper.calcSheetHeadHeight(wrapper.getContainers());
        importConfig.setHeadHeight(height);
    }

    /**
     * 导入模板下载
     */
    public void downloadTemplate() {
        // Builds and flushes the whole template, and only then notifies plugins that the download
        // is finished.
        startExport(bizDataBillView);
        invokeAfterDownLoadTemplate();
    }

    /**
     * 开始下载导入模板
     * 
     */
    private void startExport(IFormView entryView) {
        // Custom params on the bill view's show parameter (currencyFillType, billType, matchrule,
        // isCycle, notFillInFieldSet, entryEntityPropMap, orgId) decide which columns appear and
        // which are required.
        final FormShowParameter showParameter = bizDataBillView.getFormShowParameter();

        // Column metadata comes from the plugins through LoadCustomEntryMetasEvent, not from the
        // entry's own layout.
        EntryColumnWrapper wrapper = invokeLoadCustomDataSource();

        // Starts from the columns the entry's property features exclude, then adds bill-type
        // fields and the fields the user chose not to fill.
        Set<String> ignoreSet =
            SWCExportEntryHelper.getIgnoreColumnByFeatures(
                entryView.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties(), true);
        addIgnoreSet(ignoreSet);
        addNotFillInFields(ignoreSet);
        // 币别
        String currencyFillType = (String)showParameter.getCustomParam("currencyFillType");
        // Fill type "2" removes both the currency number column and its name column from the
        // template.
        if ("2".equals(currencyFillType)) {
            ignoreSet.add("currency");
            ignoreSet.add("currency_name");
        }
        // 清理不需要的字段

        List<EntryColumnContainer> containersOrg = wrapper.getContainers();
        // Each base data column is followed by a synthetic "_name" column, so a template with
        // currency holds both currency and currency_name.
        List<EntryColumnContainer> containers = new ArrayList<>(10);
        addEntryColumnContainer(containersOrg, containers);

        // Ignored columns are removed after the "_name" columns are added, so an ignored key such
        // as currency_name drops the synthetic column as well.
        SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
        // exportEntryTemplate writes one cell per key of these captions, in the map's iteration
        // order, so row cells line up with the remaining columns.
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        EntityType entityType = (EntityType)entryView.getModel().getDataEntityType().getAllEntities().get(entryKey);
        // Required flags are set on the entity type before the exporter is built from that same
        // entity type.
        beforeListTemplateExporter(entityType);
        ListTemplateExporter exporter = new ListTemplateExporter(containers, entityType, importConfig);

        // Row index FIXHEADHEIGHT - 1 = 2 of the first sheet; it is stored for plugins, which read
        // it through getHeadKeyRow.
        headKeyRow = exporter.getWb().getSheetAt(0).getRow(FIXHEADHEIGHT - 1);

        // 写数据,因为有多行头+多个二级表头区域。
        int index = SWCExportEntryHelper.calcSheetHeadHeight(containers) + FIXHEADHEIGHT;

        // Only the Complete import type fills in data rows; any other type gives a template with
        // headers and constraints only.
        if (importConfig.getImportType() == ImportConfig.ImportType.Complete) {
            List<Long> allDataIds = getAllDataIds(entryView);
            BizDataBillEntryImpConfig confCache = new BizDataBillEntryImpConfig(null);
            // Sets the bar total to about 111 percent of the id count so that batches never reach
            // the end. For 900 ids the total is 1 + 90000 / 90 = 1001, and processing all ids
            // shows 900 of 1001.
            confCache.setTotalRows(1 + allDataIds.size() * 100 / 90); // 进度条总进度设置为实际的111%
            confCache.setResolveRows(confCache.getTotalRows());
            confCache.setStartTime(new Date());
            ISWCAppCache appCache = SWCAppCache.get("hpdi");
            String taskId = bizDataBillView.getPageId();
            // Ids are handed to plugins in slices of at most 999: 2500 ids give batches of 999,
            // 999 and 502.
            List<List<Long>> batchDataIdsSplit = Lists.partition(allDataIds, 999);
            int dealSize = 0;
            boolean isBreak = false;
            for (List<Long> batchDataIds : batchDataIdsSplit) {
                // Plugins read the current slice through getBatchDataIds while handling
                // BeforeWriteTemplateEvent, so this field must be set before the event is fired.
                this.batchDataIds = batchDataIds;
                dealSize += this.batchDataIds.size();
                DynamicObjectCollection rows = invokeBeforeWriteTemplate();
                // A batch for which plugins return no rows still advances the progress entry, then
                // the loop moves on without writing anything.
                if (rows == null || rows.size() < 1) {
                    confCache.setDealRows(dealSize);
                    confCache.setResolveRows(importConfig.getRowCount());
                    confCache.setWaitDealRows(confCache.getTotalRows() - confCache.getDealRows());
                    appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId),
                        SerializationUtils.serializeToBase64(confCache));
                    continue;
                }
                // Caps the total written rows at IMPORT_MAX_ROWS. With 499800 rows already written
                // and a batch of 999, only the first 200 rows are kept, a completion message is
                // stored and the loop ends after this batch.
                if ((importConfig.getRowCount() + rows.size()) > IMPORT_MAX_ROWS) {
                    isBreak = true;
                    DynamicObjectCollection trimmedRows = new DynamicObjectCollection();
                    for (int i = 0; i < (IMPORT_MAX_ROWS - importConfig.getRowCount()); i++) {

                        trimmedRows.add(rows.get(i));
                    }
                    rows = trimmedRows;
                    confCache.setMessage(ResManager.loadKDString("导入模板下载完成（最多下载前50万人员）。",
                        "BizDataBillEntryImpTplDownloadingPlugin_4", "swc-hpdi-formplugin"));
                }
                // rowCount in importConfig is the running total of written rows and is what the
                // cap and resolveRows are measured against.
                importConfig.setRowCount(importConfig.getRowCount() + rows.size());
                // Returns the next free Excel row index, so the following batch continues directly
                // below this one.
                index = exportEntryTemplate(entryView, rows, exporter, captions, index, entryKey);

                confCache.setDealRows(dealSize);
                confCache.setResolveRows(importConfig.getRowCount());
                confCache.setWaitDealRows(confCache.getTotalRows() - confCache.getDealRows());
                appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId),
                    SerializationUtils.serializeToBase64(confCache));
                // Breaks only after the trimmed batch has been written and its progress saved.
                if (isBreak) {
                    break;
                }
            }
        }
        // Fills constraintMap with the allowed values for bizitem, currency and calfrequency
        // columns.
        afterListTemplateExporter(entryView);

        // 模板下载 95 %
        setImpTplDownloadPercent(95, null);
        // 生成模板后由插件进行后续的处理
        invokeBeforeDownLoadTemplate(exporter.getWb());
        // Constraints are added after beforeDownLoadTemplate, so any change plugins made to
        // constraintMap through its getter is included.
        exporter.addConstraintInfo(constraintMap);
        // The returned file URL is stored in the progress entry as errorLogFileUrl when progress
        // reaches 100 percent.
        String url = exporter.flush(entryView.getModel().getDataEntityType(), importConfig.getTemplateFileName());

        // 模板下载 100 %
        setImpTplDownloadPercent(100, url);
    }

    /**
     * Builds dropdown value lists from the bill's business items, item group and enabled
     * currencies and calculation frequencies, and stores them in constraintMap keyed by column
     * key.
     */
    private void afterListTemplateExporter(IFormView entryView) {
        // 获取建模业务项目，也就是业务数据模板的业务项目
        MulBasedataDynamicObjectCollection billBizItemColl =
            (MulBasedataDynamicObjectCollection)entryView.getModel().getDataEntity().get("mulbizitem");
        // A bill with no "mulbizitem" value cannot produce a template; the thrown KDBizException
        // ends the export.
        if (billBizItemColl == null) {
            throw new KDBizException(ResManager.loadKDString("当前业务数据模板无可用的业务项目，请重新选择模板并创建提报单。",
                "BizDataBillEdit_31", "swc-hpdi-formplugin"));
        }
        // Ids of the items chosen on the bill, used below to keep only group items that the bill
        // also holds.
        List<Long> billBizItemIds = billBizItemColl.stream().map(billBizItem -> {
            return billBizItem.getLong("fbasedataid.id");
        }).collect(Collectors.toList());
        // 业务项目过滤
        Long bizitemgroupId = entryView.getModel().getDataEntity().getLong("bizitemgroup.id");
        String showType = entryView.getModel().getDataEntity().getString("bizitemgroup.modeltype");
        // 业务项目显示样式：1：全部展开
        if ("1".equals(showType)) {
            // Only when the item group's model type is "1" does the bizitem column get a
            // constraint list; otherwise no bizitem entry is put in constraintMap here.
            List<Long> bizItemGrpIdList = new ArrayList<>(2);
            bizItemGrpIdList.add(bizitemgroupId);
            DynamicObject[] itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
            // Only the first group returned is read; with no group found, the bizitem constraint
            // is left out.
            if (itemGroupList != null && itemGroupList.length >= 1) {
                // 禁用、暂存的业务项目过滤掉，模板上的业务项目也必须在组内
                List<Long> bizItemIds = new ArrayList<>(10);
                for (DynamicObject item : itemGroupList[0].getDynamicObjectCollection("entryentity")) {
                    // An item is kept only if its status is "C", its enable flag is "1" and it is
                    // among the bill's own items.
                    if ("C".equals(item.getString("bizitem.status")) && "1".equals(item.getString("bizitem.enable"))
                        && billBizItemIds.contains(item.getLong("bizitem.id"))) {
                        bizItemIds.add(item.getLong("bizitem.id"));
                    }
                }
                // 再次根据有权限的组织、使用组织、业务规则过滤业务项目
                Set<String> itemNames = getBizItemNamesHasPerm(bizItemIds);
                // The list holds item names, not numbers, after the permission, use-organization
                // and data-rule filters in getBizItemNamesHasPerm.
                constraintMap.put("bizitem", itemNames.toArray(new String[0]));
            }

        }
        // Currencies with enable "1" and status "C", at most 100000, sorted by number then name;
        // numbers and names fill the constraints of the two currency columns.
        SWCDataServiceHelper currencyHelper = new SWCDataServiceHelper("bd_currency");
        DynamicObject[] currencyArr =
            currencyHelper.query("number,name",
                new QFilter[] {new QFilter("enable", "=", "1"),
                    new QFilter("status", "=", "C")},
                "number,name", 100000);
        List<String> currencyNumbers = Arrays.stream(currencyArr).map(currency -> {
            return currency.getString("number");
        }).collect(Collectors.toList());
        List<String> currencyNames = Arrays.stream(currencyArr).map(currency -> {
            return currency.getString("name");
        }).collect(Collectors.toList());

        constraintMap.put("currency", currencyNumbers.toArray(new String[0]));
        constraintMap.put("currency_name", currencyNames.toArray(new String[0]));

        // Same query and limit as for currency, applied to calculation frequencies for the
        // calfrequency and calfrequency_name columns.
        SWCDataServiceHelper calfrequencyHelper = new SWCDataServiceHelper("hsbs_calfrequency");
        DynamicObject[] calfrequencyArr = calfrequencyHelper.query("number,name", new QFilter[] {
            new QFilter("enable", "=", "1"),
            new QFilter("status", "=", "C")},
            "number,name", 100000);
        List<String> calfrequencyNumbers = Arrays.stream(calfrequencyArr).map(calfrequency -> {
            return calfrequency.getString("number");
        }).collect(Collectors.toList());
        List<String> calfrequencyNames = Arrays.stream(calfrequencyArr).map(calfrequency -> {
            return calfrequency.getString("name");
        }).collect(Collectors.toList());

        constraintMap.put("calfrequency", calfrequencyNumbers.toArray(new String[0]));
        constraintMap.put("calfrequency_name", calfrequencyNames.toArray(new String[0]));
    }

    /**
     * 增加忽略字段信息
     */
    private void addIgnoreSet(Set<String> ignoreSet) {
        // Bill type "1" and "2" each hide their own set of entry fields; for any other bill type
        // only the fields added at the end are hidden.
        final String billType = (String)bizDataBillView.getFormShowParameter().getCustomParam("billType");
        if ("1".equals(billType)) {
            ignoreSet.add("relationdata");
            ignoreSet.add("updateexpirydate");
            ignoreSet.add("updateddesc");
            ignoreSet.add("dataapprovestatus");
            ignoreSet.add("approvedesc");
            ignoreSet.add("bizdatastatus");
            ignoreSet.add("errormsg");
            ignoreSet.add("submiterror");
            // 业务数据编码
            ignoreSet.add("bizdatacode");
            // 原业务数据编码
            ignoreSet.add("originalbizdatacode");
            // 业务项目
            ignoreSet.add("bizitem");
            // 业务数据项目维度
            String matchRule = (String)bizDataBillView.getFormShowParameter().getCustomParam("matchrule");
            // With match rule "1" the dimension columns are hidden; beforeListTemplateExporter
            // makes the dimension required when the rule is "2".
            if ("1".equals(matchRule)) {
                ignoreSet.add("bizdatadim");
                ignoreSet.add("bizdatadim_name");
            }
            // The custom param is unboxed, so a bill type "1" show parameter must carry isCycle;
            // without a cycle the expiry date column is hidden.
            boolean isCycle = (boolean)bizDataBillView.getFormShowParameter().getCustomParam("isCycle");
            if (!isCycle) {
                // 到期日期
                ignoreSet.add("expirydate");
            }
        } else if ("2".equals(billType)) {
            // Bill type "2" hides the value, currency, frequency, date and dimension columns,
            // while beforeListTemplateExporter makes updateexpirydate required.
            ignoreSet.add("value");
            ignoreSet.add("relationdata");
            ignoreSet.add("currency");
            ignoreSet.add("currency_name");
            ignoreSet.add("calfrequency");
            ignoreSet.add("calfrequency_name");
            // 生效日期
            ignoreSet.add("effectivedate");
            // 到期日期
            ignoreSet.add("expirydate");
            ignoreSet.add("remark");
            ignoreSet.add("dataapprovestatus");
            ignoreSet.add("approvedesc");
            ignoreSet.add("bizdatastatus");
            ignoreSet.add("errormsg");
            ignoreSet.add("submiterror");
            // 业务数据编码
            ignoreSet.add("bizdatacode");
            // 业务项目
            ignoreSet.add("bizitem");
            // 业务数据项目维度
            ignoreSet.add("bizdatadim");
            ignoreSet.add("bizdatadim_name");
        }
        // 集合合计标识:合计列不在导入模板显示-
        // 定薪单/薪酬项目余额和处理状态：导入模板不显示
        ignoreSet.add("sumcol");
        // Hidden for every bill type, after the bill-type branches.
        ignoreSet.add("enttranssalarystatus");
    }

    /**
     * 获取全部的变更单记录或人员信息
     * 
     */
    private List<Long> getAllDataIds(IFormView entryView) {
        // dataType "1" gives employee assignment record ids; any other value gives the ids of the
        // bill's entry rows.
        if ("1".equals(getDataType())) {
            return queryEmpposorgrel(entryView);
        } else {
            return getAllBizDataEntIds(entryView);
        }
    }

    /**
     * 获取全部的业务数据变更单ID
     * 
     * @param entryView
     * @return
     */
    private List<Long> getAllBizDataEntIds(IFormView entryView) {
        // Entry row ids come from the grid helper's query for this view.
        return BizDataBillEntryGridHelper.getRowIdCore(entryView);
    }

    /**
     * Starts with the bill's adminorg id; when includechild is set on the person-selection view,
     * the list becomes that org's sub-organizations, and an empty or null result gives an empty
     * list.
     */
    private List<Long> getAllAdminOrgIds(IFormView entryView) {
        DynamicObject billDy = entryView.getModel().getDataEntity();
        // 根据申报组织ID与是否包含下级集合获取申报人员集合
        Long adminOrgId = billDy.getLong("adminorg.id");
        // importStartView must not be null here, since includechild is read from its data entity.
        boolean includeChild = importStartView.getModel().getDataEntity().getBoolean("includechild");
        List<Long> adminOrgIds = new ArrayList<>(1);
        adminOrgIds.add(adminOrgId);
        if (includeChild) {
            // getSubAdminOrgs returns null for a null org id or a null helper result; both cases
            // end in an empty list.
            adminOrgIds = getSubAdminOrgs(adminOrgId);
            if (adminOrgIds == null || adminOrgIds.isEmpty()) {
                return new ArrayList<>();
            }
        }
        return adminOrgIds;
    }

    /**
     * Collects assignment record ids matching the common filter, after an extension plugin has had
     * the chance to replace that filter, reading in pages of 100000.
     */
    private List<Long> queryEmpposorgrel(IFormView entryView) {
        QFilter commFilter = getCommFilter(entryView);
        DynamicObject importStartDy = getImportStartView().getModel().getDataEntity();
        String dataType = importStartDy.getString("datatype");
        // The person-selection view's "datatype" of "mainempdata" limits the ids to primary
        // assignments.
        if ("mainempdata".equals(dataType)) {
            commFilter.and("isprimary", "=", "1");
        }
        BizDataBillEntryImportArgs args = new BizDataBillEntryImportArgs();
        args.setBizDataBill(getBizDataBillView().getModel().getDataEntity());
        // Extension point for IBizDataBillEntryImportExtPlugin; a plugin registered for
        // downTemplate can change the employee filter through the args.
        HRPluginProxy<IBizDataBillEntryImportExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(new BizDataBillEntryImportExtService(),
                IBizDataBillEntryImportExtPlugin.class,
                "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin#downTemplate", null);
        args.setEmpFilter(commFilter);
        hrPluginProxy.callReplaceIfPresent((plugin) -> {
            plugin.addFilterBeforeGetEmp(args);
            return null;
        });
        // The filter is read back from args, since a plugin may have replaced the object rather
        // than changed it.
        commFilter = args.getEmpFilter();

        String selectFields = "id";
        QFilter[] qfilters = new QFilter[] {commFilter};
        // Sorted by person number with primary, latest end, start and number first, so records of
        // the same person are next to each other.
        String orderBy = "person.number, isprimary desc, enddate desc, startdate desc, number desc";
        List<Long> dyIds = new ArrayList<>(10);
        int pageIndex = 0;
        int pageSize = 100000;
        // Pages are loaded until one comes back empty or the list passes IMPORT_MAX_ROWS. Because
        // the check runs after a full page is added, six pages can yield up to 600000 ids;
        // startExport limits what is written.
        while (true) {
            DynamicObject[] dys =
                BusinessDataServiceHelper.load("hrpi_empposorgrel", selectFields, qfilters, orderBy, pageIndex, pageSize);
            if (dys.length == 0) {
                break;
            }
            dyIds.addAll(Arrays.stream(dys).map(dy -> {
                return dy.getLong("id");
            }).collect(Collectors.toList()));
            if (dyIds.size() > IMPORT_MAX_ROWS) {
                break;
            }
            pageIndex++;
        }
        return dyIds;
    }

    /**
     * Combines current-version, data status "1", non-null person number, organization permission,
     * assignment data rule and the bill period overlap into one filter, skipping any part that is
     * null.
     */
    private QFilter getCommFilter(IFormView entryView) {
        DynamicObject billDy = getBizDataBillView().getModel().getDataEntity();
        // 申报组织权限
        QFilter adminOrgPermFilter = getAdminOrgPermFilter(entryView);
        // 任职记录权限
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            "0NXW1VOPH+QV", "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");
        // 结束日期
        QFilter qjEndFilter = getQJEndFilter(billDy);
        // 开始日期
        QFilter qjStartFilter = getQJStartFilter(billDy);
        // 当前状态
        QFilter commFilter = BaseDataHisHelper.getHisCurrFilter();

        commFilter.and("datastatus", "=", "1");
        commFilter.and(QFilter.isNotNull("person.number"));

        if (adminOrgPermFilter != null) {
            commFilter.and(adminOrgPermFilter);
        }
        // Super users get no assignment data rule; other users get it only when the permission
        // service returns one.
        if (!isSuperUser && empposFilter != null) {
            commFilter.and(empposFilter);
        }
        if (qjEndFilter != null) {
            commFilter.and(qjEndFilter);
        }
        if (qjStartFilter != null) {
            commFilter.and(qjStartFilter);
        }
        return commFilter;
    }

    /**
     * Keeps records that end on or after the first day of the bill's calculation period; with no
     * period start, no start restriction is applied.
     */
    private QFilter getQJStartFilter(DynamicObject billDy) {
        QFilter qjStartFilter = null;
        Date qjStartdate = billDy.getDate("calperiod.startdate");
        if (qjStartdate != null) {
            qjStartdate = SWCDateTimeUtils.getDayDate(qjStartdate);
            qjStartFilter = new QFilter("enddate", ">=", qjStartdate);
        }
        return qjStartFilter;
    }

    /**
     * The end date is moved to the next day so the whole last day counts: a period ending on the
     * 31st keeps records starting before the 1st of the next month.
     */
    private QFilter getQJEndFilter(DynamicObject billDy) {
        QFilter qjEndFilter = null;
        Date qjEnddate = billDy.getDate("calperiod.enddate");
        if (qjEnddate != null) {
            qjEnddate = SWCDateTimeUtils.getDayDate(qjEnddate);
            qjEnddate = SWCDateTimeUtils.addDay(qjEnddate, 1L);
            qjEndFilter = new QFilter("startdate", "<", qjEnddate);
        }
        return qjEndFilter;
    }

    /**
     * Picks the organization field to filter on, then builds the filter either from the super-user
     * rules or from the organizations the user is permitted for.
     */
    private QFilter getAdminOrgPermFilter(IFormView entryView) {
        // When history versions count, the filter uses "adminorgvid"; otherwise it uses
        // "adminorg", both in the filter key and in the permission lookup path.
        boolean includeHis = BizDataBillEntryHelper.checkEntryPermByAdminorgvid();
        String adminOrgKey = includeHis ? "adminorgvid" : "adminorg";
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return getSuperUserAdminOrgFilter(entryView, includeHis, adminOrgKey);
        }
        String permEntity = "hpdi_bizdatabillent";
        String permItemId = "47156aff000000ac";
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0NXW1VOPH+QV", permEntity,
            permItemId, "empposorgrel." + adminOrgKey);

        // A null permission set is handled like a super user, so the filter is built from the
        // bill's organization alone.
        if (null == adminOrgIds) {
            return getSuperUserAdminOrgFilter(entryView, includeHis, adminOrgKey);
        }
        Set<Long> allAdminOrgIds = getAllAdminOrgIds(entryView, adminOrgIds, includeHis);

        // allAdminOrgIds always contains the bill's own organization, so the filter is never an
        // empty "in" list.
        return new QFilter(adminOrgKey, "in", allAdminOrgIds);
    }

    /**
     * Without includechild, only the bill's organization matches. With it, any organization whose
     * structure long number contains the bill organization's structure number matches, except that
     * the root organization removes the organization restriction altogether.
     */
    private QFilter getSuperUserAdminOrgFilter(IFormView entryView, boolean includeHis, String adminOrgKey) {
        // 管理员组织是否包含下级
        boolean includeChild = importStartView.getModel().getDataEntity().getBoolean("includechild");
        DynamicObject billDy = entryView.getModel().getDataEntity();
        Long adminOrgId = billDy.getLong("adminorg.id");
        if (!includeChild) { // 不包含下级，只根据adminOrgId进行过滤
            return new QFilter(adminOrgKey, "=", adminOrgId);
        }
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // Returning null makes getCommFilter skip the organization part, so all organizations
        // match.
        if (rootOrgId == adminOrgId) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        DynamicObject adminOrg = helper.queryOne("id, structnumber", adminOrgId);
        // 包含下级，获取当前组织及子组织id集合
        QFilter structFilter = new QFilter("structlongnumber", "like", "%" + adminOrg.getString("structnumber") + "%");
        structFilter.and("datastatus", "in", new String[] {"0", "1", "2"});
        structFilter.and("structproject", "=", new DefaultStructProjectProcessor().getDefaultFirstStructProjectId());
        // Without history, only current structure versions are matched; with it, all versions with
        // data status 0, 1 or 2 in the default first structure project.
        if (!includeHis) {
            structFilter.and(BaseDataHisHelper.getHisCurrFilter());
        }
        SWCDataServiceHelper structHelper = new SWCDataServiceHelper(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity());
        DynamicObject[] adminOrgArr = structHelper.query("orgteamhisid", new QFilter[] {structFilter});

        List<Long> adminOrgIds =
            Arrays.stream(adminOrgArr).map(dy -> dy.getLong("orgteamhisid")).collect(Collectors.toList());
        return new QFilter(adminOrgKey, "in", adminOrgIds);
    }

    /**
     * Returns the bill's organization plus, when includechild is set, the permitted organizations
     * whose structure long number contains the bill organization's structure number.
     */
    private Set<Long> getAllAdminOrgIds(IFormView entryView, Set<Long> permAdminOrgIds, boolean includeHis) {
        // 有权限的组织ID集合、管理员组织、管理员组织下级id集合
        Set<Long> allAdminOrgIdSet = new HashSet<>(16);
        DynamicObject billDy = entryView.getModel().getDataEntity();
        Long adminOrgId = billDy.getLong("adminorg.id");
        if (null == permAdminOrgIds) {
            permAdminOrgIds = new HashSet<>(16);
        }
        // The caller's permission set is changed here: the bill's organization is added to it, so
        // it also matches in the query below.
        permAdminOrgIds.add(adminOrgId);
        allAdminOrgIdSet.add(adminOrgId);
        boolean includeChild = importStartView.getModel().getDataEntity().getBoolean("includechild");
        if (includeChild) {
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("haos_adminorghr");
            DynamicObject adminOrg = orgHelper.queryOne("id, structnumber", adminOrgId);

            SWCDataServiceHelper helper = new SWCDataServiceHelper(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity());
            // Limits the structure rows to permitted organizations, so a sub-organization the user
            // has no permission for is not added.
            QFilter filter = new QFilter("orgteamhisid", "in", permAdminOrgIds);
            filter.and("datastatus", "in", new String[] {"0", "1", "2"});
            filter.and("structproject", "=", new DefaultStructProjectProcessor().getDefaultFirstStructProjectId());
            if (!includeHis) {
                filter.and(BaseDataHisHelper.getHisCurrFilter());
            }
            filter.and("structlongnumber", "like", "%" + adminOrg.getString("structnumber") + "%");
            DynamicObject[] adminOrgArr =
                helper.query("orgteamhisid, structnumber, structlongnumber", new QFilter[] {filter});
            allAdminOrgIdSet
                .addAll(Arrays.stream(adminOrgArr).map(dy -> dy.getLong("orgteamhisid")).collect(Collectors.toList()));
        }
        return allAdminOrgIdSet;
    }

    /**
     * Returns null for a null id or a null helper result; otherwise each map's "orgId" is parsed
     * through its string form into a Long.
     */
    private List<Long> getSubAdminOrgs(Long adminOrgId) {
        List<Long> adminOrgIds = null;
        if (adminOrgId == null) {
            return adminOrgIds;
        }
        List<Map<String, Object>> batchGetAllSubOrgList = AdminOrgHelper.getAllSubAdminOrg(adminOrgId);
        if (batchGetAllSubOrgList != null) {
            adminOrgIds = batchGetAllSubOrgList.stream().map((batchGetAllSubOrgMap) -> {
                return Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId")));
            }).collect(Collectors.toList());
        }
        return adminOrgIds;
    }

    /**
     * 开始导出Excel模板文件，计算总行数和初始化导入缓存
     * 
     */
    private String setImpTplDownloadBegin() {
        // Writes the starting progress entry. The total is set to IMPORT_MAX_ROWS * 2 = 1000000 as
        // a placeholder; in Complete mode startExport replaces the entry with one sized by the
        // real id count.
        BizDataBillEntryImpConfig confCache = new BizDataBillEntryImpConfig(null);
        confCache.setTotalRows(IMPORT_MAX_ROWS * 2); // 进度条总进度设置为实际的200%
        confCache.setResolveRows(0);
        confCache.setWaitDealRows(IMPORT_MAX_ROWS * 2);
        confCache.setDealRows(0);
        confCache.setFailRows(0);
        confCache.setStartTime(new Date());
        confCache.setDealEnd(false);
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String taskId = bizDataBillView.getPageId();
        appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId), SerializationUtils.serializeToBase64(confCache));
        return taskId;
    }

    /**
     * 更新生成Excel模板百分比
     * 
     * @param percent
     */
    private void setImpTplDownloadPercent(int percent, String url) {
        // Reads the entry that startExport last wrote, so the percentage applies to whichever
        // total is in the cache at that point.
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String taskId = bizDataBillView.getPageId();
        String cfgJson = appCache.get(MessageFormat.format(KEY_TASK_PROGRESS, taskId), String.class);
        // If the cache entry is missing, progress is not written at all.
        if (cfgJson != null) {
            BizDataBillEntryImpConfig cfg =
                (BizDataBillEntryImpConfig)SerializationUtils.deSerializeFromBase64(cfgJson);
            // With the placeholder total of 1000000, 95 gives 950000; with a Complete total of
            // 1001, 95 gives 950 by integer division.
            cfg.setDealRows(cfg.getTotalRows() * percent / 100);
            // Only 100 percent marks the task as finished and stores the file URL and end time.
            if (percent >= 100) {
                cfg.setDealEnd(true);
                cfg.setErrorLogFileUrl(url);
                cfg.setEndTime(new Date());
            }
            appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId), SerializationUtils.serializeToBase64(cfg));
        }
    }

    /**
     * 调用加载自定义数据接口
     *
     * @return
     */
    private EntryColumnWrapper invokeLoadCustomDataSource() {
        // Plugins fill the column wrapper on the shared event; the wrapper left on the event after
        // the last plugin is used.
        LoadCustomEntryMetasEvent event = new LoadCustomEntryMetasEvent(this);
        for (IDataPort dataPort : dataPortService) {
            dataPort.loadCustomEntryMetas(event);
        }
        return event.getEntryColumnWrapper();
    }

    /**
     * 调用写入模板事件
     *
     * @return
     */
    private DynamicObjectCollection invokeBeforeWriteTemplate() {
        // Plugins are expected to fill the event's collection for the ids in batchDataIds; null or
        // empty means the batch writes nothing.
        BeforeWriteTemplateEvent event = new BeforeWriteTemplateEvent(this);
        for (IDataPort dataPort : dataPortService) {
            dataPort.beforeWriteTemplate(event);
        }
        return event.getDynamicObjectCollection();
    }

    /**
     * 处理不填字段
     *
     * @param ignoreSet
     */
    private void addNotFillInFields(Set<String> ignoreSet) {
        // The param is a Base64-serialized Set of field keys; with no param, no extra fields are
        // hidden.
        String notFillInFieldStr = (String)bizDataBillView.getFormShowParameter().getCustomParam("notFillInFieldSet");
        if (notFillInFieldStr == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Set<String> notFillInFields = (Set<String>)SerializationUtils.deSerializeFromBase64(notFillInFieldStr);
        if (CollectionUtils.isNotEmpty(notFillInFields)) {
            ignoreSet.addAll(notFillInFields);

            // For base data fields the synthetic "_name" column is hidden too, so hiding currency
            // also hides currency_name.
            final Set<String> bdPropKeySet = getEntryBasedataPropKeys();
            // 名称也不填字段
            for (String notFillInField : notFillInFields) {
                if (bdPropKeySet.contains(notFillInField)) {
                    ignoreSet.add(notFillInField + "_name");
                }
            }
        }
    }

    /**
     * 根据前台选中字段，获取选中的基础资料字段
     *
     * @return
     */
    private Set<String> getEntryBasedataPropKeys() {
        // 根据前台选中，对字段进行处理
        // 根据前台选中字段，获取选中的字段
        String entryEntityPropMapStr =
            (String)bizDataBillView.getFormShowParameter().getCustomParam("entryEntityPropMap");
        // entryEntityPropMap is a Base64-serialized map of property descriptions; this method
        // expects it to be present and reads each entry's "type" and "pkey".
        @SuppressWarnings("unchecked")
        final Map<String, Map<String, Object>> entryEntityPropMap =
            (Map<String, Map<String, Object>>)SerializationUtils.deSerializeFromBase64(entryEntityPropMapStr);
        final Set<String> excludeBDPropKeySet = new HashSet<>(16);
        // 排除业务人员
        excludeBDPropKeySet.add("person");
        final Set<String> bdPropKeySet = new HashSet<>(16);
        for (Map<String, Object> propMap : entryEntityPropMap.values()) {
            final String type = String.valueOf(propMap.get("type"));
            // Only keys of type "BasedataProp" count, and "person" is never included, so the
            // person column gets no synthetic "_name" column.
            if ("BasedataProp".equals(type) && !excludeBDPropKeySet.contains(propMap.get("pkey"))) {
                bdPropKeySet.add(String.valueOf(propMap.get("pkey")));
            }
        }
        return bdPropKeySet;
    }

    /**
     * Queries items by id with the use-organization filter for the bill's orgId and the bizitem
     * data rule, and returns the set of their names.
     */
    private Set<String> getBizItemNamesHasPerm(List<Long> bizItemIds) {
        Set<String> bizItemNames = new HashSet<>(16);
        QFilter filter = new QFilter("id", "in", bizItemIds);
        // 有权限的组织
        Object value = getBizDataBillView().getFormShowParameter().getCustomParam("orgId");
        // A missing orgId custom param is passed on as null to the use-organization filter.
        Long orgId = null == value ? null : Long.parseLong(value.toString());
        // 使用组织
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
        // 业务数据模板的业务项目是否有业务规则
        QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            "0NXW1VOPH+QV", "hpdi_bizdatabillent", "bizitem", "47150e89000000ac");
        log.info("getDataRuleForBdProp.hpdi_bizdatabillent.bizitem..getBizItemNamesHasPerm.{}", dataRuleFilter);
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        // 根据有权限的组织、使用组织、业务规则过滤业务项目
        DynamicObject[] bizItemArr =
            bizItemHelper.query("id, name", new QFilter[] {filter, useOrgFilter, dataRuleFilter}, "name");
        for (DynamicObject bizItem : bizItemArr) {
            bizItemNames.add(bizItem.getString("name"));
        }
        return bizItemNames;
    }

    private void addEntryColumnContainer(List<EntryColumnContainer> containersOrg,
        List<EntryColumnContainer> containers) {
        // Adds a "_name" column after each base data column. For key "currency" with header
        // "Currency", the columns become "Currency" plus the localized number suffix, and
        // currency_name with header "Currency" plus the localized name suffix.
        Set<String> bdPropKeySet = getEntryBasedataPropKeys();
        String number = ResManager.loadKDString(".编码", "BizDataBillEntryImportStartEdit_1", "swc-hpdi-formplugin");
        String name = ResManager.loadKDString(".名称", "BizDataBillEntryImportStartEdit_2", "swc-hpdi-formplugin");
        // The original container objects are added and changed in place (left alignment, new
        // header), not copied.
        Iterator<EntryColumnContainer> it = containersOrg.iterator();
        while (it.hasNext()) {
            EntryColumnContainer container = it.next();
            String oldName = container.getHeader().getLocaleValue();
            containers.add(container);
            container.setTextAlign("left");
            if (bdPropKeySet.contains(container.getKey())) {
                container.setHeader(new LocaleString(oldName + number));
                // 名称
                EntryColumnContainer nameContainer = new EntryColumnContainer();
                nameContainer.setKey(container.getKey() + "_name");
                nameContainer.setHeader(new LocaleString(oldName + name));
                // The bizitem name column keeps the plain original header instead of the name
                // suffix.
                if ("bizitem".equals(container.getKey())) {
                    nameContainer.setHeader(new LocaleString(oldName));
                }
                nameContainer.setType(container.getType());
                nameContainer.setVisible(container.isVisible());
                nameContainer.setTextAlign(container.getTextAlign());
                containers.add(nameContainer);
            }
        }
    }

    /**
     * 在写列表信息到模板前，需要设置的属性
     * 
     * @param entityType
     */
    private void beforeListTemplateExporter(EntityType entityType) {
        String billType = (String)bizDataBillView.getFormShowParameter().getCustomParam("billType");
        if ("2".equals(billType)) {// 变更模式
            // 更新截止日期设为必填
            ReflectUtils.setFieldValue("mustInput", entityType.getProperty("updateexpirydate"), Boolean.TRUE);
        }

        String matchRule = (String)bizDataBillView.getFormShowParameter().getCustomParam("matchrule");
        if ("2".equals(matchRule)) {
            // 匹配规则为项目维度，反向修改业务数据项目维度的必填标识
            ReflectUtils.setFieldValue("mustInput", entityType.getProperty("bizdatadim"), Boolean.TRUE);
        }
    }

    private int exportEntryTemplate(IFormView entryView, DynamicObjectCollection rows, ListExporter exporter,
        Map<String, KeyValue> captions, int excelRowIndex, String entryKey) {
        final IDataModel model = entryView.getModel();
        EntityType entityType = (EntityType)entryView.getModel().getDataEntityType().getAllEntities().get(entryKey);
        String fieldName;
        // One list is reused for every row and cleared after each line is written.
        List<Object> rowdata = new ArrayList<>(captions.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Iterator<String> iterator = captions.keySet().iterator();
            while (iterator.hasNext()) {
                fieldName = iterator.next();
                String disProp = "number";
                // A "_name" key reads the same property as its base key but shows the base data
                // "name" instead of "number".
                if (fieldName.endsWith("_name")) {
                    disProp = "name";
                    fieldName = fieldName.replace("_name", "");
                }
                // The person column always shows the person's name, even though it has no "_name"
                // column.
                if ("person".equals(fieldName)) {
                    disProp = "name";
                }
                // Keys that are not model properties leave prop null; no branch matches except the
                // last, which leaves the cell value null.
                IDataEntityProperty prop = model.getProperty(fieldName);
                Object val = null;
                if (prop instanceof BooleanProp) {
                    // Booleans become localized yes and no strings; a null value counts as no.
                    val = Boolean.TRUE.equals(prop.getValue(row))
                        ? ResManager.loadKDString("是", "DynamicEntryImportStartEdit_4", SWC_HSBP_FORMPLUGIN)
                        : ResManager.loadKDString("否", "DynamicEntryImportStartEdit_5", SWC_HSBP_FORMPLUGIN);
                } else if (prop instanceof MulBasedataProp) {
                    // Multi base data values become their reference display values joined with
                    // ";".
                    DynamicObjectCollection value = (DynamicObjectCollection)prop.getValue(row);
                    BasedataProp refBaseProp = (BasedataProp)((MulBasedataProp)prop).getRefBaseProp();
                    List<String> valStrs = new ArrayList<String>(value.size());
                    for (int j = 0; j < value.size(); j++) {
                        DynamicObject baseDataObj = value.get(j).getDynamicObject(refBaseProp);
                        String displayValue = refBaseProp.getDisplayValue(baseDataObj);
                        valStrs.add(j, displayValue);
                    }
                    val = String.join(";", valStrs);
                } else if (prop instanceof DecimalProp) {
                    // Decimals are formatted through NumberPrecision with the property's scale; a
                    // null value stays null.
                    val = prop.getValue(row);
                    if (null != val) {
                        NumberPrecision number =
                            new NumberPrecision(((DecimalProp)prop).getScale(), null, false, new BigDecimal(val.toString()));
                        val = number.toString();
                    }
                } else if (prop instanceof BasedataProp) {
                    // Single base data shows its number, or its name for "_name" and person
                    // columns; an empty reference gives a null cell.
                    DynamicObject dy = (DynamicObject)prop.getValue(row);
                    if (dy != null) {
                        val = dy.get(disProp);
                    }
                } else if (prop instanceof DateProp) {
                    Date value = (Date)prop.getValue(row);
                    if (null != value) {
                        DateFormat dateFormat = ((DateProp)prop).getDateFormat();
                        String mask = ((DateProp)prop).getMask();
                        // A property mask takes the place of the property's own date format;
                        // either way the property's time zone is applied before formatting.
                        if (mask != null) {
                            dateFormat = new SimpleDateFormat(mask);
                        }
                        dateFormat.setTimeZone(((DateProp)prop).getTimeZone(null).getTimeZone());
                        val = dateFormat.format(value);
                    }
                } else if (prop instanceof DateTimeProp) {
                    Date value = (Date)prop.getValue(row);
                    if (null != value) {
                        DateFormat dateFormat = ((DateTimeProp)prop).getDateFormat();

                        dateFormat.setTimeZone(((DateTimeProp)prop).getTimeZone(null).getTimeZone());
                        val = dateFormat.format(value);
                    }
                } else if (prop instanceof ComboProp) {
                    // Combo values are replaced by the matching item's localized caption; a value
                    // with no matching item is written as stored.
                    val = prop.getValue(row);
                    List<ValueMapItem> valueMapItems = ((ComboProp)entityType.getProperty(fieldName)).getComboItems();
                    for (ValueMapItem item : valueMapItems) {
                        if (item.getValue().equals(val)) {
                            val = item.getName().getLocaleValue();
                            break;
                        }
                    }
                } else {
                    if (prop != null) {
                        val = prop.getValue(row);
                    }
                }

                rowdata.add(val);
            }
            // The index advances per written line, so the returned value is one past the last line
            // written.
            exporter.writeLine(rowdata, excelRowIndex++);
            rowdata.clear();
        }
        return excelRowIndex;
    }

    public IFormView getBizDataBillView() {
        return bizDataBillView;
    }

    public void setBizDataBillView(IFormView bizDataBillView) {
        this.bizDataBillView = bizDataBillView;
    }

    public IFormView getImportStartView() {
        return importStartView;
    }

    public void setImportStartView(IFormView importStartView) {
        this.importStartView = importStartView;
    }

    /**
     * Plugins read the current id batch here while handling BeforeWriteTemplateEvent; startExport
     * replaces it for each batch.
     */
    public List<Long> getBatchDataIds() {
        return batchDataIds;
    }

    public void setBatchDataIds(List<Long> batchDataIds) {
        this.batchDataIds = batchDataIds;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Set by startExport to row index 2 of the first sheet once the exporter is built; null before
     * that.
     */
    public SXSSFRow getHeadKeyRow() {
        return headKeyRow;
    }

    public void setHeadKeyRow(SXSSFRow headKeyRow) {
        this.headKeyRow = headKeyRow;
    }

    public Set<String> getPersonNumbers() {
        return personNumbers;
    }

    public void setPersonNumbers(Set<String> personNumbers) {
        this.personNumbers = personNumbers;
    }

    /**
     * The map that startExport passes to addConstraintInfo, keyed by column key with the allowed
     * values for that column.
     */
    public Map<String, String[]> getConstraintMap() {
        return constraintMap;
    }

    public void setConstraintMap(Map<String, String[]> constraintMap) {
        this.constraintMap = constraintMap;
    }
}
