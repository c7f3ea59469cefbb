/*
 * Generates and maintains the entry grid of a business data submission bill, whose columns come at
 * runtime from the bill's business data template, the template's rule fields and the bill's
 * selected business items rather than from fixed metadata. One column list, built by
 * createEntryBuildParamForTabular, feeds the cloned entity type, the client column metadata and
 * the server grid control. Its serialized inputs travel through page caches and show parameters so
 * that rebuilds can reuse them. Around that grid the plugin guards save, submit and row deletion,
 * filters lookup lists, and supplies import checks, template settings and template rows.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.xdb.util.Pair;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;
import kd.swc.hpdi.business.helper.BizDataBillEntryExtService;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryImportExtService;
import kd.swc.hpdi.business.helper.BizDataBillHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.formplugin.web.HPDIResMgrFormPlugin;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.DynamicObjectCompressUtil;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 业务数据提报单分录基础插件
 */
public class BizDataBillEntryPlugin extends AbstractBillPlugIn implements BizDataBillConstants, IDataPort,
    BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {

    /**
     * Shared logger; the template download, header check and extension paths log sizes, column
     * sets and parameters at info level.
     */
    private static Log logger = LogFactory.getLog(BizDataBillEntryPlugin.class);

    /** 文件名不能包含下列任何字符：\ / : * ? " < > | */
    private static char[] FILE_NAME_ILLEGAL_CHARACTERS = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

    /** 替换非法字符 */
    private static char REPLACE_CHARACTER = '-';

    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        // Building the grid at initialization means the entryentity control fetched by later
        // events is already a BizDataBillEntryGrid with template-driven columns; beforeDoOperation
        // and getEntrySelectRowIds cast it to that class.
        rewriteEntryGrid();// 重写提报单分录
    }

    /**
     * Gives the model a cloned entity type whose entryentity carries a property for each generated
     * column, so values of template-driven columns can be stored and bound. If cloning fails, the
     * method returns without setting a new type, and the original stays in use. The column list
     * comes from the same template id and item ids the grid uses, which keeps properties and
     * columns in step.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            return;
        }
        // Resolving the template id also stores it under bizItemGroupId on the view's show
        // parameter, so later lookups through a plain FormShowParameter can read it there.
        Long bizItemGroupId = getBizItemGroupId(this.getView().getFormShowParameter());
        List<Long> mulBizItemIds = getMulBizItemIds(this.getView().getFormShowParameter());
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(getView(), bizItemGroupId,
            mulBizItemIds, this.getView().getFormShowParameter().getCustomParams());

        // Only the clone is changed; it is then handed back through args as the new entity type.
        EntryParamContainerBaseHelper.registProp(entryApBuildParam,
            (EntityType) newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);
    }

    /**
     * 加载自定义控件事件 (加载分录数据信息)
     *
     * @param args
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        Long bizItemGroupId = getBizItemGroupId(args.getSource());
        List<Long> mulBizItemIds = getMulBizItemIds(args.getSource());
        // For a FormShowParameter source this is the map returned for its custom parameters, and
        // it may gain bizDataBillPageId; the template id is added to the same map next.
        Map<String, Object> params = getCustomParamsWithBillPageId(args.getSource());
        params.put("bizItemGroupId", bizItemGroupId);
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(getView(), bizItemGroupId,
            mulBizItemIds, params);
        // Builds an entry control description from the containers; only its columns are sent to
        // the client below.
        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
        entryAp.setShowSeq(true);
        // Sorting and filtering settings are copied from the designed entry of the
        // hpdi_bizdatabill form, because the generated control carries none of its own.
        int orderAndFilter = getFormMetadataBillEntryOrderAndFilter();
        entryAp.setOrderAndFilter(orderAndFilter);
        // The client receives a control item keyed entryentity that holds just the generated
        // columns, taken from the map createControl returns.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * 动态分录的排序过滤设置取单据元数据中分录的配置
     * @return
     */
    private static int getFormMetadataBillEntryOrderAndFilter() {
        // Reads the runtime form metadata of hpdi_bizdatabill on every call and returns the
        // orderAndFilter of its entryentity item, or 0 when no such item exists. Both
        // loadCustomControlMetas and rewriteEntryGridControl use it, so the client and server
        // grids share the setting.
        FormMetadata formMetadata =
            (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hpdi_bizdatabill", MetaCategory.Form), MetaCategory.Form);
        EntryAp found = null;
        for (ControlAp<?> item : formMetadata.getItems()) {
            if (item.getKey().equals("entryentity")) {
                found = (EntryAp) item;
                break;
            }
        }
        return found == null ? 0 : found.getOrderAndFilter();
    }

    /**
     * 加载自定义列信息
     *
     * @param evt
     */
    @Override
    public void loadCustomEntryMetas(final LoadCustomEntryMetasEvent evt) {
        // The export helper reads the columns of the live, generated grid, so exported entry
        // columns match what the user sees.
        evt.setEntryColumnWrapper(SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity"));
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The bizitem lookup listener is attached only when the helper reports a non-horizontal
        // table. addBizItemContainer creates a bizitem column only when modeltype is not "2", and
        // the null check covers a grid without one.
        if (!BizDataBillEntryHelper.isHorizontalTable(this.getView())) {
            BasedataEdit bizItem = (BasedataEdit) this.getControl("bizitem");
            if (bizItem != null) {
                bizItem.addBeforeF7SelectListener(this);
            }
        }
        // No null check here: both grid rebuilds always key their control entryentity, and
        // entryGridBindData depends on this listener for paging and row styling.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addDataBindListener(this);
        BasedataEdit currency = this.getControl("currency");
        if (currency != null) {
            currency.addBeforeF7SelectListener(this);
        }
        BasedataEdit calfrequency = this.getControl("calfrequency");
        if (calfrequency != null) {
            calfrequency.addBeforeF7SelectListener(this);
        }
        // bizdatadim is added by addBizRuleContainer only when the template rule has fields, so it
        // can be missing and is null-checked like the other lookups.
        BasedataEdit bizDataDim = this.getControl("bizdatadim");
        if (bizDataDim != null) {
            bizDataDim.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Wraps the current entryentity control in a fresh BizDataBillEntryGrid that keeps its
        // page size and columns, then puts it in place inside panel flexpanelap6 before data is
        // bound.
        Control oldGrid = this.getView().getControl("entryentity");
        // 重写分录控件
        EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);
        // 用重写后的分录控件替换容器中的分录控件
        setEntryGridControlIndex(entryGrid, this.getView());
        // 关闭按编码设置行数据时自动添加空行
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // 将人员字段设置为冻结列
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Column keys of the bound grid; person_number and person exist only in some generated
        // layouts, hence the contains checks before freezing them.
        List<String> fields =
            entryGrid.getItems().stream().map(item -> item.getKey()).collect(Collectors.toList());
        if (fields.contains("person_number")) {
            entryGrid.setColumnProperty("person_number", "isFixed", Boolean.TRUE);
        }
        if (fields.contains("person")) {
            entryGrid.setColumnProperty("person", "isFixed", Boolean.TRUE);
        }
        // Both helper calls act on the fully bound grid, after the freeze settings above.
        BizDataBillEntryHelper.setFieldsNotQuickAddNew(this.getView());
        BizDataBillEntryHelper.setFieldsTextAlign(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // Save, submit and submit-and-effect first restore the bill's selected business items; a
        // false result cancels the operation, so nothing is written with items the template no
        // longer offers.
        switch (key) {
            case "submit":
            case "submitandeffect":
            case "save":
                // 重置单据上的多选业务项目
                boolean isOK = resetMulbizitem();
                if (!isOK) {
                    args.setCancel(true);
                    return;
                }
                // Passes the comma-joined ids of rows confirmed for deletion, written by
                // confirmCallBack, to the operation through its option; afterDoOperation clears
                // the cache entry only after the operation succeeds.
                formOperate.getOption()
                    .setVariableValue("deleteentryids", this.getView().getPageCache().get("deleteentryids"));
                // bizItems is the Base64-serialized template item list cached by
                // createEntryBuildParamForTabular. The operation receives a JSON set of lowercased
                // item numbers, the same keys the horizontal layout uses as column names, so an
                // item numbered B001 is passed as b001.
                IPageCache pageCache = BizDataBillEntryHelper.getBizDataBillPageCache(this.getView());
                String bizItemsStr =  pageCache.get("bizItems");
                if (SWCStringUtils.isNotEmpty(bizItemsStr)) {
                    List<DynamicObject> bizItems = new ArrayList<>(10);
                    bizItems.addAll((Collection) SerializationUtils.deSerializeFromBase64(bizItemsStr));
                    Set<String> bizItemKeys =
                            bizItems.stream().map(item -> item.getString("bizitem.number").toLowerCase()).collect(Collectors.toSet());
                    formOperate.getOption().setVariableValue("bizItemKeys", SerializationUtils.toJsonString(bizItemKeys));
                }
                break;
            case "donothing_deleteentry":
                // Deleting from the bill grid needs a selection and a confirmation, and the actual
                // work happens in confirmCallBack under the deleteentry_confirm id. In the
                // hpdi_bizdatabillnewentry form none of this runs.
                if (!("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId()))) {
                    BizDataBillEntryGrid entryGrid = getControl("entryentity");
                    // 弹出确认框
                    int[] selectRows = entryGrid.getSelectRows();
                    // An empty selection stops here with an error, so the confirm dialog never
                    // asks about 0 rows.
                    if (selectRows.length == 0) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("请选择要删除的数据。", "BizDataBillEntryPlugin_51", "swc-hpdi-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    String showMsg =
                        ResManager.loadKDString("选中的{0}条记录删除后将无法恢复，是否继续？", "BizDataBillEntryPlugin_50", "swc-hpdi-formplugin");
                    // {0} becomes the number of selected rows; for example, three selected rows
                    // put 3 into the message.
                    this.getView().showConfirm(MessageFormat.format(showMsg, selectRows.length),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteentry_confirm"));
                }
                break;
            case "donothing_import":
                // beforeImportData may save the bill first or cancel; the import window itself
                // opens in afterDoOperation.
                beforeImportData(args);
                break;
        }
    }

    private boolean resetMulbizitem() {
        // Brings the bill's multi-select business items (mulbizitem) back in line before it is
        // written, and returns false only when a new bill's template offers no usable items. A new
        // bill, whose key is null or 0, keeps only items still usable in the template. An existing
        // bill keeps only the items stored for it and has its template reset to the stored one.
        // The edits are made between beginInit and endInit.
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        Object id = this.getModel().getDataEntity().getPkValue();
        // 新建时没有主键，按业务数据模板中可用的业务项目重置多选业务项目
        if (id == null || (Long) id == 0L) {
            // Example: mulbizitem holds items 11, 12 and 13 and the template's usable ids are 11
            // and 13, so the loop below removes item 12.
            List<Long> bizItemIds = getBizItemIds();
            if (bizItemIds.size() == 0) {
                String showMsg = ResManager.loadKDString("业务数据模板不可用，或未查询到可用的业务项目，请检查。", "BizDataBillEntryPlugin_60", "swc-hpdi-formplugin");
                this.getView().showErrorNotification(showMsg);
                return false;
            }
            this.getModel().beginInit();
            MulBasedataDynamicObjectCollection billBizItemColl =
                    (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("mulbizitem");
            Iterator<DynamicObject> it = billBizItemColl.iterator();
            while (it.hasNext()) {
                // 如果业务项目不在业务数据模板关联的可用业务项目中，则删除
                if (!bizItemIds.contains(it.next().get("fbasedataid.id"))) {
                    // Removing through the iterator avoids a concurrent modification error while
                    // the collection is being walked.
                    it.remove();
                }
            }
            this.getView().updateView("mulbizitem");
            this.getModel().endInit();
        } else {
            // Loads the stored template and item selection of this bill so they can be compared
            // with the in-memory values.
            DynamicObject bizDataBill = bizDataBillHelper.queryOne("bizitemgroup,mulbizitem", new QFilter[] {
                    new QFilter("id", "=", id)});
            if (bizDataBill != null) {
                // 开始初始化
                this.getModel().beginInit();
                MulBasedataDynamicObjectCollection billBizItemColl =
                        (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("mulbizitem");
                MulBasedataDynamicObjectCollection billBizItemCollDB =
                        (MulBasedataDynamicObjectCollection) bizDataBill.get("mulbizitem");
                if (billBizItemColl == null || billBizItemCollDB == null) {
                    return true;
                }
                // Ids stored for the bill; any in-memory item not among them, such as one picked
                // in this session, is dropped.
                List<Long> bizitemIds = billBizItemCollDB.stream()
                        .map(biz -> biz.getLong("fbasedataid.id")).collect(Collectors.toList());// 数据库中的多选业务项目
                Iterator<DynamicObject> it = billBizItemColl.iterator();
                while (it.hasNext()) {
                    // 如果业务项目不在数据库的多选业务项目中，则删除
                    if (!bizitemIds.contains(it.next().get("fbasedataid.id"))) {
                        it.remove();
                    }
                }
                // The template is also put back to the stored value, so a template changed on
                // screen is not the one written.
                this.getModel().setValue("bizitemgroup", bizDataBill.get("bizitemgroup"));// 重置业务数据模板
                getView().updateView("mulbizitem");
                getView().updateView("bizitemgroup");
                // 结束初始化
                this.getModel().endInit();
            }
        }
        return true;
    }

    private List<Long> getBizItemIds() {
        // Collects usable business item ids from the template map the helper returns under result,
        // where each group carries a bizitem list. An item counts only if enable is "1", status is
        // "C" and usestatus is "1", and null or 0 ids are skipped. A missing result list gives an
        // empty list, which resetMulbizitem reports as an error.
        List<Long> bizItemIds = new ArrayList<>(10);
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(
                this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
        if (resultList != null) {
            for (Map<String, Object> bizItemMap : resultList) {
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) bizItemMap.get("bizitem");
                for (Map<String, Object> item : itemList) {
                    // 业务项目不可用，跳过
                    if (!"1".equals(MapUtils.getString(item, "enable")) || !"C".equals(MapUtils.getString(item, "status")) || !"1".equals(MapUtils.getString(item, "usestatus"))) {
                        continue;
                    }
                    Long bizItemId = MapUtils.getLong(item, "bizitemid");
                    if (null != bizItemId && 0L != bizItemId) {
                        bizItemIds.add(bizItemId);
                    }
                }
            }
        }
        return bizItemIds;
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only deleteentry_confirm is handled; any other callback id falls through to the default
        // branch.
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "deleteentry_confirm":
                // 是
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // On Yes, the ids of saved selected rows are cached as deleteentryids. Save is
                    // then invoked, and its beforeDoOperation passes those ids to the operation;
                    // modify follows.
                    StringBuilder selectRowIds = getEntrySelectRowIds();
                    this.getView().getPageCache().put("deleteentryids", selectRowIds.toString());
                    this.getView().invokeOperation("save");
                    this.getView().invokeOperation("modify");
                }
                // 否
                else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())
                    && "hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
                    // On Cancel, modify runs only when the view was opened with showway set to
                    // hstc.
                    this.getView().invokeOperation("modify");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导入前进行校验
     *
     * @param args
     */
    private void beforeImportData(BeforeDoOperationEventArgs args) {
        // Import needs a saved bill with its header filled. If the helper reports that no save is
        // needed, the check ends here and the import goes on.
        boolean billIsNeedSave = BizDataBillHelper.checkBillIsNeedSave(getView(), null);
        if (!billIsNeedSave) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();// 单据主数据
        // billtype "2" skips the calperiod check; every other bill type must also have a pay
        // period before importing.
        String billType = this.getModel().getDataEntity().getString("billtype");
        if ("2".equals(billType)) {
            if (SWCStringUtils.isEmpty(dataEntity.getString("billno"))
                || SWCStringUtils.isEmpty(dataEntity.getString("billname"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("adminorg"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("bizitemgroup"))) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请选择“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。",
                        "BizDataImportEdit_5", "swc-hpdi-formplugin"));
                args.setCancel(true);
                return;
            }
        } else {
            if (SWCStringUtils.isEmpty(dataEntity.getString("billno"))
                || SWCStringUtils.isEmpty(dataEntity.getString("billname"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("adminorg"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("bizitemgroup"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("calperiod"))) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请选择“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。",
                        "BizDataImportEdit_6", "swc-hpdi-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        String billNo = dataEntity.getString("billno");
        // Looks the bill up by number to tell a bill never stored from one already stored. Both
        // branches save, but only the first sets the rule version and shows a saved notice.
        DynamicObject storedBill =
            HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(
                "entryentity.empposorgrel,entryentity.bizitem,population,itemnum,entrynum",
                new QFilter[] {new QFilter("billno", "=", billNo)});
        OperateOption operateOption = OperateOption.create();
        if (SWCObjectUtils.isEmpty(storedBill)) {
            // Runs only for a bill not yet in the database, before its first save.
            BizDataHelper.setRuleVersionCaseSaveBizItemGroup(getView());
            // Both saves run with is_self_save set to "true" on their option.
            operateOption.setVariableValue("is_self_save", "true");
            OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
            // A failed save cancels the import operation, so afterDoOperation never opens the
            // import window.
            if (!operationResult.isSuccess()) {
                args.setCancel(true);
                return;
            } else {
                this.getView()
                    .showSuccessNotification(
                        ResManager.loadKDString("单据已保存", "BizDataImportEdit_2", "swc-hpdi-formplugin"));
            }
        } else {
            // 保存单据
            operateOption.setVariableValue("is_self_save", "true");
            OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
            if (!operationResult.isSuccess()) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        // For save-type keys, deleteentryids is cleared only on success, so a failed save keeps
        // the pending deletions for the next attempt.
        switch (operateKey) {
            case "submit":
            case "submitandeffect":
            case "save":
                OperationResult opResult = args.getOperationResult();
                if (opResult != null && opResult.isSuccess()) {
                    this.getView().getPageCache().remove("deleteentryids");
                }
                break;
            case "donothing_import":
                // Reached only when beforeImportData did not cancel, so the bill is already saved
                // when the window opens.
                openImportWindow(getView(), this, null);
                break;
            case "donothing_exportbytpl":
                // Puts the same parameter map used for import into the bill's show parameters and
                // caches them again.
                addFormShowParameterForExportByTpl();
                break;
            case "refresh":
                // 点了刷新按钮
                IPageCache pageCache = this.getPageCache();
                // Dropping the cached page position means the next grid bind stores fresh values.
                pageCache.remove("pageindex");
                pageCache.remove("pagerows");
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Each lookup is forced to single selection. bizitem also gets filters by the bill's
        // items, usage limits and permissions, and bizdatadim gets filters by org and permissions.
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case "bizitem":
                addBizitemFilter(arg);
                ((ListShowParameter)arg.getFormShowParameter()).setMultiSelect(false);
                // 新增分录界面中，业务项目列表再按业务项目的组织授权过滤
                if ("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())) {
                    // In the hpdi_bizdatabillnewentry form, the list is further limited by the
                    // permission helper's base data filter for the bill's org.
                    Long orgId = this.getModel().getDataEntity().getLong("org.id");
                    QFilter userOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
                    arg.addCustomQFilter(userOrgFilter);
                }
                // 业务项目左树过滤
                arg.getFormShowParameter().setCustomParam("filterLeftTree", "1");
                break;
            case "calfrequency":
            case "currency":
                ((ListShowParameter)arg.getFormShowParameter()).setMultiSelect(false);
                break;
            case "bizdatadim":
                // 业务数据维度过滤
                beforeShowBizDataDim(arg);
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (!(evt.getSource() instanceof SubEntryGrid)) {
            return;
        }
        SubEntryGrid subEntryGrid = (SubEntryGrid) evt.getSource();
    }

    /**
     * bindData事件
     *
     * @param evt
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent evt) {
        // 新增分录界面不处理
        String formId = this.getView().getFormShowParameter().getFormId();
        // Rows shown in the hpdi_bizdatabillnewentry form are not paged or styled here.
        if ("hpdi_bizdatabillnewentry".equals(formId)) {
            return;
        }

        IPageCache pageCache = this.getPageCache();
        // The page index and size come from the bind event data and are cached as strings.
        String pageIndex = String.valueOf(evt.getData().get("pageindex"));
        String pageRows = String.valueOf(evt.getData().get("pagerows"));
        pageCache.put("pagerows", pageRows);
        pageCache.put("pageindex", pageIndex);
        BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
        // startRowIndex is the absolute index of the first row on this page: page 3 with 50 rows
        // gives (3 - 1) * 50 = 100, and setUserDefinedColor styles rows from 100 onwards.
        int startRowIndex = (Integer.parseInt(pageIndex) - 1) * Integer.parseInt(pageRows);
        setUserDefinedColor(startRowIndex);
        //判断是否计算横向合计
        if(this.getModel().getDataEntity().getInt("bizdatacount") >= 2 && BizDataBillEntryHelper.isHorizontalTable(this.getView()) && BizDataBillHelper.isAutoCalcSummary()) {
            // The client is asked for horizontal totals only when bizdatacount is at least 2, the
            // table is horizontal and automatic summing is on.
            this.getView().addClientCallBack("calSummary");
        }
    }

    @Override
    public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
        // When the helper's data type is "1", rows are generated from employment records;
        // otherwise existing bill entries are loaded by id.
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper = (BizDataBillEntryImpTplDownLoadHelper)evt.getSource();
        String dataType = downLoadHelper.getDataType();
        if ("1".equals(dataType)) {
            beforeWriteTemplateForPerson(evt, downLoadHelper);
        } else {
            beforeWriteTemplateForBizDataEnt(evt, downLoadHelper);
        }
    }

    /**
     * 业务数据模板
     * @param evt
     * @param downLoadHelper
     */
    private void beforeWriteTemplateForBizDataEnt(BeforeWriteTemplateEvent evt, BizDataBillEntryImpTplDownLoadHelper downLoadHelper) {
        // Template rows are the bill entries whose ids the download helper lists, read through the
        // grid helper from offset 0 with up to 10000 rows.
        QFilter custFilter = new QFilter("id", "in", downLoadHelper.getBatchDataIds());
        List<DynamicObject> dys = BizDataBillEntryGridHelper.getEntryDataEntitiesCoreFull(getView(), 0, 10000, custFilter);
        DynamicObjectCollection dysAll = new DynamicObjectCollection();
        dysAll.addAll(dys);
        evt.setDynamicObjectCollection(dysAll);

    }

    /**
     * 人员模板
     * @param evt
     * @param downLoadHelper
     */
    private void beforeWriteTemplateForPerson(BeforeWriteTemplateEvent evt, BizDataBillEntryImpTplDownLoadHelper downLoadHelper) {
        // The datatype of the import start view decides the branch: "nodata" writes no rows, and
        // anything else fills rows from employment records.
        DynamicObject importStartDy = downLoadHelper.getImportStartView().getModel().getDataEntity();
        String dataType = importStartDy.getString("datatype");
        if ("nodata".equals(dataType)) {
            evt.setDynamicObjectCollection(new DynamicObjectCollection());
            return;
        }
        List<Long> adminOrgIds = downLoadHelper.getBatchDataIds();
        // Ids are queried 100 at a time, so 250 ids run as batches of 100, 100 and 50.
        List<List<Long>> adminOrgIdsSplit = Lists.partition(adminOrgIds, 100);

        // 扩展接口：设置字段默认值
        BizDataBillEntryImportArgs args = new BizDataBillEntryImportArgs();
        args.setBizDataBill(downLoadHelper.getBizDataBillView().getModel().getDataEntity());
        // An extension may set field defaults on each batch through setFieldDefaultValue; the same
        // args object is reused, holding each batch's rows in turn.
        HRPluginProxy<IBizDataBillEntryImportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                new BizDataBillEntryImportExtService(),
                IBizDataBillEntryImportExtPlugin.class,
                "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin#downTemplate",
                null);

        DynamicObjectCollection dysAll = new DynamicObjectCollection();
        for (List<Long> adminOrgIdsTmp : adminOrgIdsSplit) {
            QFilter custFilter = new QFilter("id", "in", adminOrgIdsTmp);
            // 查任职经历
            DynamicObject[] relDys = queryEmpposorgrel(custFilter);
            // Each batch becomes entry rows before the extension sees it, and the rows of all
            // batches are gathered in dysAll in batch order.
            DynamicObjectCollection dys = transferToEntryDys(Arrays.asList(relDys), downLoadHelper);
            args.setEmpCol(dys);
            hrPluginProxy.callReplaceIfPresent(plugin -> {
                plugin.setFieldDefaultValue(args);
                return null;
            });
            dysAll.addAll(dys);
        }
        evt.setDynamicObjectCollection(dysAll);
    }

    private DynamicObject[] queryEmpposorgrel(QFilter custFilter) {

        // Queries hrpi_empposorgrel records that match the filter. The sort groups each person's
        // records and puts primary, latest-ending, latest-starting and highest-numbered records
        // first, which matters because transferToEntryDys keeps only the first record per person.
        logger.info("queryEmpposorgrel...begin...");
        String selectFields =
            "id,number,person,company,position,apositiontype,job,postype,isprimary,startdate,enddate,adminorg";

        // 查询期间关闭引用基础资料缓存
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        // The reference base data cache stays off from the line above until the query returns, and
        // is then turned back on.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        QFilter[] qfilters = {custFilter};
        String orderBy = "person.number, isprimary desc, enddate desc, startdate desc, number desc";
        DynamicObject[] dys = serviceHelper.query(selectFields, qfilters, orderBy);
        logger.info("queryEmpposorgrel...end...dys.length={}", dys.length);
        CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        return dys;
    }

    public static boolean isQueryNewEmp() {
        // Reads system parameter SWC_HPDI_BIZDATABILL_IMPTPLISQUERYNEWEMP, which defaults to
        // "true" when absent. Only a case-insensitive "true" yields true: "TRUE" gives true, while
        // "yes" or "1" gives false. transferToEntryDys uses the result to decide whether only one
        // row per person is kept.
        boolean isQueryNewEmp  = true;
        // 查系统参数，导入模板是否查询新员工
        String systemParamKey = "SWC_HPDI_BIZDATABILL_IMPTPLISQUERYNEWEMP";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam =
            SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String paramStr = org.apache.commons.collections4.MapUtils.getString(systemParam, systemParamKey, "true");
        if(paramStr != null) {
            isQueryNewEmp = paramStr.equalsIgnoreCase("true") ? true : false;
        }
        return isQueryNewEmp;
    }

    private DynamicObjectCollection transferToEntryDys(List<DynamicObject> relDys, BizDataBillEntryImpTplDownLoadHelper downLoadHelper) {
        boolean isQueryNewEmp = isQueryNewEmp();
        // 导入界面参数优先
        Map<String, Object> customParams = downLoadHelper.getImportStartView().getFormShowParameter().getCustomParams();
        // A Boolean isQueryNewEmp in the import start view's parameters overrides the system
        // parameter.
        if(customParams != null) {
            if(customParams.containsKey("isQueryNewEmp")) {
                isQueryNewEmp = (Boolean)customParams.get("isQueryNewEmp");
            }
        }
        SWCDataServiceHelper bizDataBillHelper = new SWCDataServiceHelper("hpdi_bizdatabill");
        DynamicObjectCollection dys = new DynamicObjectCollection();
        DynamicObject dy = this.getModel().getDataEntity();
        // Every entryentity property is copied by name from the employment record. entadminorg
        // reads the record's adminorg, and names the record lacks are set to null.
        List<IDataEntityProperty> props =
            SWCHisBaseDataHelper.getEntityPropeties((MainEntityType) dy.getDataEntityType(), "entryentity");
        // The helper's set is shared by all batches of beforeWriteTemplateForPerson, so a person
        // taken in an earlier batch is also skipped in later ones.
        Set<String> personNumbers = downLoadHelper.getPersonNumbers();
        for (DynamicObject relDy : relDys) {
            DynamicObject entry = bizDataBillHelper.generateEmptyEntryDynamicObject(dy, "entryentity");
            // 同一人员只取一条
            if (isQueryNewEmp && !personNumbers.add(relDy.getString("person.number"))) {
                continue;
            }
            for (IDataEntityProperty prop : props) {
                String propKey = prop.getName();
                String valueKey = prop.getName();
                if ("entadminorg".equals(valueKey)) {
                    valueKey = "adminorg";
                }
                entry.set(propKey, relDy.containsProperty(valueKey) ? relDy.get(valueKey) : null);
            }
            // person_number and the full record are set after the copy, so they override any
            // same-named value copied above.
            entry.set("person_number", relDy.getString("person.number"));
            entry.set("empposorgrel", relDy);
            dys.add(entry);
        }
        return dys;
    }

    private void sortRelDys(List<DynamicObject> relDys) {
        // Sorts in memory in the same order as the query in queryEmpposorgrel: person number
        // ascending, then isprimary, end date, start date and record number descending. If any
        // compared value is null on either side, the pair counts as equal.
        Collections.sort(relDys, new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                String personNumber1 = o1.getString("person.number");
                String personNumber2 = o2.getString("person.number");

                String isprimary1 = o1.getString("isprimary");
                String isprimary2 = o2.getString("isprimary");
                Date enddate1 = o1.getDate("enddate");
                Date enddate2 = o2.getDate("enddate");
                Date startdate1 = o1.getDate("startdate");
                Date startdate2 = o2.getDate("startdate");
                String number1 = o1.getString("number");
                String number2 = o2.getString("number");

                if (personNumber1 == null || personNumber2 == null || isprimary1 == null || isprimary2 == null
                    || enddate1 == null || enddate2 == null || startdate1 == null || startdate2 == null
                    || number1 == null || number2 == null) {
                    return 0;
                }
                // 第一顺序：人员编码，升序
                else if (personNumber1.compareTo(personNumber2) > 0) {
                    return 1;
                } else if (personNumber1.compareTo(personNumber2) < 0) {
                    return -1;
                }

                // 第二顺序：主职属性isprimary 降序
                else if (isprimary1.compareTo(isprimary2) > 0) {
                    return -1;
                } else if (isprimary1.compareTo(isprimary2) < 0) {
                    return 1;
                }

                // 第三顺序：结束日期enddate 降序
                else if (enddate1.getTime() > enddate2.getTime()) {
                    return -1;
                } else if (enddate1.getTime() < enddate2.getTime()) {
                    return 1;
                }

                // 第四顺序：开始日期startdate 降序
                else if (startdate1.getTime() > startdate2.getTime()) {
                    return -1;
                } else if (startdate1.getTime() < startdate2.getTime()) {
                    return 1;
                }

                // 第五顺序：任职经历编号降序
                else if (number1.compareTo(number2) > 0) {
                    return -1;
                } else if (number1.compareTo(number2) < 0) {
                    return 1;
                }
                return 0;
            }

        });

    }

    private QFilter getCommFilter() {
        // Combines filters for current employment records: current history versions with
        // datastatus "1" and a person number. These are narrowed by the admin org permission set,
        // by the record permission rule unless the user is a super user, and by overlap with the
        // bill's pay period. Each optional part is added only when its builder returns non-null.
        DynamicObject billDy = this.getModel().getDataEntity();
        // 行政组织权限
        QFilter adminOrgPermFilter = getAdminOrgPermFilter();
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        // 对人员任职信息授权
        QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
            RequestContext.get().getCurrUserId(), "0NXW1VOPH+QV",
            "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");
        // 以期间起止日期过滤任职记录
        QFilter qjEndFilter = getQJEndFilter(billDy);
        QFilter qjStartFilter = getQJStartFilter(billDy);
        QFilter commFilter = BaseDataHisHelper.getHisCurrFilter();
        commFilter.and("datastatus", "=", "1");
        // 排除人员编号为空的数据
        commFilter.and(QFilter.isNotNull("person.number"));
        if (null != adminOrgPermFilter) {
            commFilter.and(adminOrgPermFilter);
        }
        if (!isSuperUser && null != empposFilter) {
            commFilter.and(empposFilter);
        }
        if (null != qjEndFilter) {
            commFilter.and(qjEndFilter);
        }
        if (null != qjStartFilter) {
            commFilter.and(qjStartFilter);
        }
        return commFilter;
    }

    private QFilter getQJStartFilter(DynamicObject billDy) {
        // Keeps records that end on or after the day of the period start; with no period start
        // date, null is returned and no condition is added.
        QFilter qjStartFilter = null;
        Date qjStartdate = billDy.getDate("calperiod.startdate");
        if (null != qjStartdate) {
            qjStartdate = SWCDateTimeUtils.getDayDate(qjStartdate);
            // 任职记录结束日期不早于期间开始日期
            qjStartFilter = new QFilter("enddate", ">=", qjStartdate);
        }
        return qjStartFilter;
    }

    private QFilter getQJEndFilter(DynamicObject billDy) {
        // Uses the day after the period end with a strict less-than, so a record starting on the
        // last day of the period still matches: a period ending on day D gives startdate < D + 1.
        QFilter qjEndFilter = null;
        Date qjEnddate = billDy.getDate("calperiod.enddate");
        if (null != qjEnddate) {
            qjEnddate = SWCDateTimeUtils.getDayDate(qjEnddate);
            qjEnddate = SWCDateTimeUtils.addDay(qjEnddate, 1L);// 期间结束日期次日
            // 任职记录开始日期早于期间结束日期次日
            qjEndFilter = new QFilter("startdate", "<", qjEnddate);
        }
        return qjEndFilter;
    }

    private QFilter getAdminOrgPermFilter() {
        // A null permission set from the helper adds no admin org condition.
        QFilter adminOrgPermFilter = null;
        String permEntity = "hpdi_bizdatabillent";
        String permItemId = "47150e89000000ac";
        Set<Long> adminOrgIds = SWCPermissionServiceHelper
            .getAdminOrgSetByPermItem("0NXW1VOPH+QV", permEntity, permItemId, "empposorgrel.adminorg");
        if (null != adminOrgIds) {
            adminOrgPermFilter = new QFilter("adminorg", "in", adminOrgIds);
        }
        return adminOrgPermFilter;
    }

    private List<Long> getSubAdminOrgs(Long adminOrgId) {
        // Returns null for a null id or when the helper returns no list; otherwise every orgId of
        // the sub org list, read through its string form, as a Long.
        List<Long> adminOrgIds = null;
        if (null == adminOrgId) {
            return adminOrgIds;
        }
        List<Map<String, Object>> batchGetAllSubOrgList = AdminOrgHelper.getAllSubAdminOrg(adminOrgId);
        if (null != batchGetAllSubOrgList) {
            adminOrgIds = batchGetAllSubOrgList.stream().map(batchGetAllSubOrgMap -> {
                return Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId")));
            }).collect(Collectors.toList());
        }
        return adminOrgIds;
    }

    private QFilter getSubAdminOrgFilter(DynamicObject billDy) {
        // 获取单据上的行政组织
        QFilter subAdminOrgFilter = null;
        Long adminOrgId = billDy.getLong("adminorg.id");
        if (null == adminOrgId) {
            return subAdminOrgFilter;
        }
        // Builds an adminorg in-filter from every sub org id the helper returns for the bill's
        // admin org, converted the same way as in getSubAdminOrgs; null when the helper returns no
        // list.
        List<Map<String, Object>> batchGetAllSubOrgList = AdminOrgHelper.getAllSubAdminOrg(adminOrgId);
        if (null != batchGetAllSubOrgList) {
            List<Long> orgFinalIds = batchGetAllSubOrgList.stream().map(batchGetAllSubOrgMap -> {
                return Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId")));
            }).collect(Collectors.toList());
            subAdminOrgFilter = new QFilter("adminorg", "in", orgFinalIds);
        }
        return subAdminOrgFilter;
    }

    /**
     * 模板校验事件 校验表头是否正确
     */
    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        // The result starts with no failure; it is marked failed and an error is shown only when
        // validateDataHead rejects the header rows.
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        ValidateResults validateResults = new ValidateResults(ErrorLevel.Error);

        AbstractFormPlugin source = (AbstractFormPlugin)evt.getSource();
        if (!validateDataHead(dataHead)) {
            validateResults.failed();
            source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR());
            evt.setValidateResults(validateResults);
            return;
        }
        evt.setValidateResults(validateResults);
    }

    /**
     * 校验表头是否正确
     * 
     * @param dataHead
     * @return
     */
    private boolean validateDataHead(List<Map<Integer, String>> dataHead) {
        // Checks the first header row, whose values are column keys, against the bill's template.
        // With modeltype "2" and billtype "1", the row needs person_number, effectivedate and at
        // least one business item column, so keys person_number, effectivedate and b001 pass for a
        // template item numbered B001. Other modeltypes need a fixed set of columns for each bill
        // type. A null header fails.
        if (dataHead == null) {
            return false;
        }
        Map<Integer, String> colIdMap = dataHead.get(0);
        List<String> colSet = new ArrayList<>(colIdMap.values());

        DynamicObject dy = this.getModel().getDataEntity();
        Long bizItemGroupId = dy.getLong("bizitemgroup.id");

        DynamicObject bizItemGroup = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(bizItemGroupId);
        DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
        // Item numbers are lowercased to match the column keys that addBizItemContainer generates.
        List<String> bizItemNumberSet = bizItems.stream()
                .map(bizItem -> bizItem.getString("bizitem.number").toLowerCase()).collect(Collectors.toList());
        String showType = bizItemGroup.getString("modeltype");
        String billType = dy.getString("billtype");
        // With modeltype "2" and a bill type other than "1", no column is checked and the header
        // is accepted.
        if ("2".equals(showType)) {
            if ("1".equals(billType)) {
                List<String> mustHasColumn = new ArrayList<>(10);
                mustHasColumn.add("person_number");
                mustHasColumn.add("effectivedate");
                logger.info("BizDataBillEntryPlugin.validateDataHead...colSet={}", colSet.toString());
                logger.info("BizDataBillEntryPlugin.validateDataHead...mustHasColumn={}", mustHasColumn.toString());
                logger.info("BizDataBillEntryPlugin.validateDataHead...bizItemNumberSet={}", bizItemNumberSet.toString());
                for (String column : mustHasColumn) {
                    if (!colSet.contains(column)) {
                        return false;
                    }
                }
                // 标题必须包含至少一个业务项目
                for (String bizItemNumber : bizItemNumberSet) {
                    if (colSet.contains(bizItemNumber)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            if ("1".equals(billType)) {
                // 标题必须包含人员编号、业务项目名称、业务数据值、生效日期
                List<String> mustHasColumn = new ArrayList<>(10);
                mustHasColumn.add("person_number");
                mustHasColumn.add("bizitem_name");
                mustHasColumn.add("value");
                mustHasColumn.add("effectivedate");
                for (String column : mustHasColumn) {
                    if (!colSet.contains(column)) {
                        return false;
                    }
                }
            } else {
                // 标题必须包含人员编号、人员、业务项目名称、更新失效日期
                List<String> mustHasColumn = new ArrayList<>(10);
                mustHasColumn.add("person_number");
                mustHasColumn.add("person");
                mustHasColumn.add("bizitem_name");
                mustHasColumn.add("updateexpirydate");
                for (String column : mustHasColumn) {
                    if (!colSet.contains(column)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 导入参数获取事件
     *
     * @param evt
     */
    @Override
    public void onGetImportConfig(final OnGetImportConfigEvent evt) {
        // Starts from the event's config, or a new one when there is none, and sets a complete
        // import with a limit of 1,000,000 rows.
        ImportConfig config = evt.getImportConfig();
        if (config == null) {
            config = new ImportConfig();
        }
        config.setImportType(ImportConfig.ImportType.Complete);
        // 导入-设置最大行数
        config.setMaxRowCount(1000000);

        String billTypeDesc = "";
        String str = ResManager.loadKDString("新增业务数据_{0}_{1}", "BizDataBillEntryPlugin_52", "swc-hpdi-formplugin");
        DynamicObject billDy = this.getModel().getDataEntity();
        String billType = billDy.getString("billtype");
        // billtype "2" switches the caption suffix and the file name pattern to the expiry date
        // update wording; other types keep the add-data wording.
        if ("2".equals(billType)) {
            billTypeDesc = ResManager.loadKDString("_更新失效日期", "BizDataBillEntryPlugin_45", "swc-hpdi-formplugin");
            str = ResManager.loadKDString("更新业务数据失效日期_{0}_{1}", "BizDataBillEntryPlugin_53", "swc-hpdi-formplugin");
        }
        String templateFirstName =
            ResManager.loadKDString("业务数据提报-导入模板", "BizDataBillEntryPlugin_58", "swc-hpdi-formplugin");
        config.setTemplateCaption(templateFirstName.concat(billTypeDesc));
        String modelName = ResManager.loadKDString("业务数据提报", "BizDataBillEntryPlugin_43", "swc-hpdi-formplugin");
        config.setModelName(modelName);
        // 前缀_{0}_{1} {0}替换为业务数据模板名，{1}替换为当前月份加天，如：3月8日为0308
        String bizDataGroupName = getModel().getDataEntity().getString("bizitemgroup.name");
        // 替换业务数据模板名内的非法字符
        bizDataGroupName = replaceFileNameIllegalCharacter(bizDataGroupName);
        // Month and day are each zero-padded to two digits with Locale.ROOT, so the digits stay
        // ASCII under any locale. The file name pattern then gets {0} = the cleaned template name
        // and {1} = those four digits.
        LocalDate now = LocalDate.now();
        String dateStr = String.format(Locale.ROOT, "%02d", now.getMonthValue())
            + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        str = MessageFormat.format(str, bizDataGroupName, dateStr);
        config.setTemplateFileName(str);
        String templateWarningInfo = ResManager.loadKDString(
            "（编码和名称组合字段，若填写了编码将根据编码匹配数据，若仅填写名称，则根据名称匹配数据。）", "BizDataBillEntryPlugin_46", "swc-hpdi-formplugin");
        // The hint is appended to the warning info already in the config rather than replacing it.
        config.setTemplateWarningInfo(config.getTemplateWarningInfo() + templateWarningInfo);

        config.setFieldAnnotation(getFieldAnnotation());

        // 扩展字段 start
        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("bizDataBillId", this.getModel().getDataEntity().getLong("id"));
        customParams.put("bizItemGroupId", this.getModel().getDataEntity().getLong("bizitemgroup.id"));
        event.setCustomParams(customParams);
        event.setTemplateWarningInfo(config.getTemplateWarningInfo());
        event.setFieldAnnotation(config.getFieldAnnotation());
        // Extensions may rewrite both the warning info and the field annotations, and the values
        // they leave in the event replace the config's values.
        invokeAfterAddFieldContainer(event);
        config.setTemplateWarningInfo(event.getTemplateWarningInfo());
        config.setFieldAnnotation(event.getFieldAnnotation());
        // 扩展字段 end

        // 模板非必填字段
        String notMustInputFieldsStr = this.getPageCache().get("tplNotMustInput");
        // tplNotMustInput is the JSON key set that setStdFieldParam wrote when the columns were
        // built.
        config.setNotMustInputFields(SerializationUtils.fromJsonString(notMustInputFieldsStr, Set.class));

        evt.setImportConfig(config);
    }

    public Map<String, String> getFieldAnnotation() {
        // Maps column keys to hints shown in the template: a currency hint, and one shared date
        // format message for bizdate, effectivedate and expirydate.
        Map<String, String> map = Maps.newHashMap();
        String currencyMustInputMsg = ResManager.loadKDString("金额类的业务数据，币种编码和名称必填一项。", "BizDataBillEntryPlugin_57", "swc-hpdi-formplugin");
        map.put("currency", currencyMustInputMsg);
        String dateFormatMsg = ResManager.loadKDString("日期格式：“2023/12/31” 或 “2023-12-31”。", "BizDataBillEntryPlugin_49", "swc-hpdi-formplugin");
        map.put("bizdate", dateFormatMsg);
        map.put("effectivedate", dateFormatMsg);
        map.put("expirydate", dateFormatMsg);
        return map;
    }

    /**
     * 下载模板前隐藏扩展指定的字段列
     * @param evt
     */
    @Override
    public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
        // Asks the extension which fields to hide, then hides the matching columns in the sheet
        // named after entryentity's display name in the current locale. Each cell of the helper's
        // head key row holds a field key, and a cell whose key is in the hide set hides its whole
        // column. A missing sheet or row only logs and returns.
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper = (BizDataBillEntryImpTplDownLoadHelper)evt.getSource();
        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("bizDataBillId", this.getModel().getDataEntity().getLong("id"));
        customParams.put("bizItemGroupId", this.getModel().getDataEntity().getLong("bizitemgroup.id"));
        event.setCustomParams(customParams);
        // Only custom parameters are set on this event, so the extension chooses hidden fields
        // from the bill id and template id.
        invokeAfterAddFieldContainer(event);

        EntityType entityType = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity");
        String entryName = entityType.getDisplayName().getLocaleValue();
        SXSSFSheet sheet = evt.getWb().getSheet(entryName);
        if (sheet == null) {
            logger.info("beforeDownLoadTemplate...sheet is null,entryName={}", entryName);
            return;
        }
        // 获取记录字段标识的那行单元格
        SXSSFRow row = downLoadHelper.getHeadKeyRow();
        if (row == null) {
            logger.info("beforeDownLoadTemplate.....row is null");
            return;
        }
        Iterator<Cell> cellIterator = row.cellIterator();
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            String cellVal = cell.getStringCellValue();
            if (event.getHideFields().contains(cellVal)) {
                sheet.setColumnHidden(cell.getColumnIndex(), true);
            }
        }
    }

    /**
     * 数据导入事件
     * 
     * @param evt
     */
    @Override
    public void dataImport(DataImportEvent evt) {
    }

    /**
     * 导入完毕事件
     * 
     * @param dataImportEvent
     */
    @Override
    public void afterImport(DataImportEvent dataImportEvent) {
        // Reloads the bill so that imported rows appear in the grid.
        this.getView().invokeOperation("refresh");
    }

    private List<EntryParamContainer> createEntryBuildParamForTabular(IFormView view, Long bizItemGroupId,
        List<Long> mulBizItemIds, Map<String, Object> params) {
        // Builds the ordered column list: a hidden empposorgrel column, the rule fields, bizdate
        // and bizdatadim come first, then business item columns, then the fixed columns, after
        // which extensions may reorder, adjust and add fields. A missing template throws. When a
        // view is present, the rule fields and items are cached Base64-serialized in the page
        // cache and the show parameters.
        List<EntryParamContainer> allContainer = new ArrayList<>(10);

        DynamicObject bizItemGroup = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(bizItemGroupId);
        if (null == bizItemGroup) {
            throw new KDBizException(ResManager.loadKDString("当前业务数据模板数据缺失，请重新选择模板并创建提报单。",
                "BizDataBillEdit_32", "swc-hpdi-formplugin"));
        }
        String showType = bizItemGroup.getString("modeltype");

        List<DynamicObject> bizItems = new ArrayList<>(10);
        DynamicObjectCollection bizDataRuleFields = new DynamicObjectCollection();
        // Fills bizItems and bizDataRuleFields from the bill page cache, the parameters or the
        // template, in that order of preference.
        initBizItemsAndBizDataRuleFields(view, params, bizItemGroup, mulBizItemIds, bizItems, bizDataRuleFields);
        // 创建动态分录
        EntityMetadata entityMetadata =
            (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hpdi_bizdatabill", MetaCategory.Entity), MetaCategory.Entity);
        // 记录任职经历相关字段
        List<String> empFields = new ArrayList<>(bizDataRuleFields.size());

        // addBizRuleContainer records in empFields the keys of columns taken from the employment
        // record; the list is cached per template id below.
        addBizRuleContainer(allContainer, entityMetadata, bizDataRuleFields, empFields);
        addBizItemContainer(allContainer, entityMetadata, bizItems, showType);
        addFixedFieldContainer(allContainer, entityMetadata);

        afterAddFieldContainer(allContainer, entityMetadata, params);

        if (null != view) {
            String ruleFieldsStr = SerializationUtils.serializeToBase64(bizDataRuleFields);
            String itemsStr = SerializationUtils.serializeToBase64(bizItems);
            view.getPageCache().put("entryBizDataObjRule", ruleFieldsStr);
            view.getPageCache().put("bizItems", itemsStr);
            view.getFormShowParameter().setCustomParam("entryBizDataObjRule", ruleFieldsStr);
            view.getFormShowParameter().setCustomParam("bizItems", itemsStr);
            // Key example: template id 42 gives bizItemGroupEmpposorgrelFields_42.
            view.getPageCache().put(
                String.format(Locale.ROOT, "bizItemGroupEmpposorgrelFields_%s", bizItemGroupId),
                SerializationUtils.serializeToBase64(empFields));
        }
        return allContainer;
    }

    private List<Map<String, Object>> getStdFieldContainer(List<EntryParamContainer> allContainer) {

        // Snapshots each column's settings as a map for extensions: key, name, lock, visible,
        // width, textAlign, mustInput and hidden, plus maxLength for text columns. Every container
        // is cast to FieldParamContainer.
        List<Map<String, Object>> stdFieldParamMaps = new ArrayList<>(10);
        Map<String, Object> fieldParamMap = null;
        for (EntryParamContainer paramContainer : allContainer) {
            FieldParamContainer tempContainer = (FieldParamContainer) paramContainer;
            fieldParamMap = new HashMap<>(16);
            fieldParamMap.put("key", tempContainer.getKey());
            fieldParamMap.put("name", tempContainer.getName());
            fieldParamMap.put("lock", tempContainer.getLock());
            fieldParamMap.put("visible", tempContainer.getVisible());
            fieldParamMap.put("width", tempContainer.getWidth());
            fieldParamMap.put("textAlign", tempContainer.getTextAlign());
            fieldParamMap.put("mustInput", tempContainer.isMustInput());
            fieldParamMap.put("hidden", tempContainer.isHidden());
            if (tempContainer instanceof TextFieldParamContainer) {
                fieldParamMap.put("maxLength", ((TextFieldParamContainer)tempContainer).getMaxLength());
            }
            stdFieldParamMaps.add(fieldParamMap);
        }

        return stdFieldParamMaps;
    }

    /**
     * 扩展添加分录字段
     * @param allContainer
     * @param entityMetadata
     * @param customParams
     */
    private void afterAddFieldContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata,
        Map<String, Object> customParams) {
        // Lets extensions adjust standard columns and add new ones. The extension's output is kept
        // in the bill page cache under ext_fieldParamMaps and ext_stdFieldParamMaps, and when both
        // entries exist they are reused without calling the extension.
        logger.info("afterAddFieldContainer...customParams.bizDataBillId={}.bizItemGroupId={}",
            customParams.get("bizDataBillId"), customParams.get("bizItemGroupId"));
        List<Map<String, Object>> stdFieldParamMaps = getStdFieldContainer(allContainer);

        // 优先取单据页面缓存，取不到时按参数中的单据页面ID构造
        Object pageCacheObj = null;
        // The bill page cache is taken from the view; without a view, a PageCache is built from
        // the bizDataBillPageId that getCustomParamsWithBillPageId put into the parameters.
        if (null != getView()) {
            pageCacheObj = BizDataBillEntryHelper.getBizDataBillPageCache(getView());
        }
        if (null == pageCacheObj && null != customParams) {
            Object bizDataBillPageId = customParams.get("bizDataBillPageId");
            if (null != bizDataBillPageId) {
                pageCacheObj = new PageCache(String.valueOf(bizDataBillPageId));
            }
        }
        String fieldParamMapStr = null;
        String stdFieldParamMapStr = null;

        List<Map<String, Object>> fieldParamMaps = null;
        AfterAddFieldContainerEvent event = null;
        if (null != pageCacheObj) {
            fieldParamMapStr = ((IPageCache)pageCacheObj).get("ext_fieldParamMaps");
            stdFieldParamMapStr = ((IPageCache)pageCacheObj).get("ext_stdFieldParamMaps");
        }
        if (fieldParamMapStr != null && stdFieldParamMapStr != null) {
            fieldParamMaps = (List) SerializationUtils.deSerializeFromBase64(fieldParamMapStr);
            stdFieldParamMaps = (List) SerializationUtils.deSerializeFromBase64(stdFieldParamMapStr);
        } else {
            event = new AfterAddFieldContainerEvent();
            event.setCustomParams(customParams);
            event.setStdFieldParamMaps(stdFieldParamMaps);// 标准字段信息
            // Results are cached only when a page cache was found and the parameters carry
            // bizItemGroupId; otherwise the extension runs again on the next build.
            fieldParamMaps = invokeAfterAddFieldContainer(event);
            // 扩展结果写入缓存
            if (null != pageCacheObj && null != customParams && customParams.containsKey("bizItemGroupId")) {
                ((IPageCache)pageCacheObj).put("ext_fieldParamMaps", SerializationUtils.serializeToBase64(event.getFieldParamMaps()));
                ((IPageCache)pageCacheObj).put("ext_stdFieldParamMaps", SerializationUtils.serializeToBase64(event.getStdFieldParamMaps()));
            }
        }
        // 设置标准动态字段属性
        setStdFieldParam(allContainer, stdFieldParamMaps);
        logger.info("afterAddFieldContainer...fieldParamMaps={}", fieldParamMaps.toString());
        if (SWCListUtils.isEmpty(fieldParamMaps)) {
            return;
        }
        for (Map<String, Object> itemMap : fieldParamMaps) {
            String dataType = String.valueOf(itemMap.get("datatype"));
            FieldParamContainer itemContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer(dataType, entityMetadata, itemMap);
            Boolean hidden = MapUtils.getBoolean(itemMap, "hidden");
            if (null != hidden) {
                itemContainer.setHidden(hidden.booleanValue());
            }
            String addAfterKey = String.valueOf(itemMap.get("addAfterKey"));
            // addAfterKey places the field right after the named column. String.valueOf of a
            // missing key is "null", which matches no column, so such a field is appended. Two
            // fields A then B, both placed after remark, end up as remark, B, A, because each goes
            // straight after remark.
            Integer fieldIndex = findFieldIndexByKey(allContainer, addAfterKey);
            if (null == fieldIndex) {
                allContainer.add(itemContainer);
            } else {
                allContainer.add(fieldIndex + 1, itemContainer);
            }
        }
    }

    private void setStdFieldParam(List<EntryParamContainer> allContainer, List<Map<String, Object>> stdFieldParamMaps) {
        // Applies the standard field maps back to the columns. First the column of the i-th map is
        // moved to index i, so maps for c and a over columns a, b, c give the order c, a, b. Then
        // each column with a map takes its name, lock, visibility, width, alignment, must-input
        // flag and mask from the map, and a key the map lacks gives null.
        Map<String, Map<String, Object>> stdFieldParamMap = new HashMap<>(16);
        // When keys are duplicated, the first column with that key wins.
        Map<String, EntryParamContainer> allContainerMap =
            allContainer.stream().collect(
                Collectors.toMap(EntryParamContainer::getKey, con -> con, (v1, v2) -> v1));
        Map<String, Object> tempParam = null;
        for (int i = 0; i < stdFieldParamMaps.size(); i++) {
            tempParam = stdFieldParamMaps.get(i);
            String pkey = String.valueOf(tempParam.get("key"));
            stdFieldParamMap.put(pkey, tempParam);

            // 按标准字段参数的顺序调整字段位置
            EntryParamContainer paramContainer = allContainerMap.get(pkey);
            if (null != paramContainer) {
                allContainer.remove(paramContainer);
                allContainer.add(i, paramContainer);
            }
        }
        // 记录所有模板非必填字段
        Set<String> notMustInputFields = new HashSet<>(16);
        for (EntryParamContainer container : allContainer) {
            Map<String, Object> extParam = stdFieldParamMap.get(container.getKey());
            if (extParam == null) {
                continue;
            }
            FieldParamContainer tempContainer = (FieldParamContainer) container;
            tempContainer.setName((String) extParam.get("name"));
            tempContainer.setLock((String) extParam.get("lock"));
            tempContainer.setVisible((String) extParam.get("visible"));
            tempContainer.setWidth((String) extParam.get("width"));
            tempContainer.setTextAlign((String) extParam.get("textAlign"));
            tempContainer.setMustInput((Boolean) extParam.get("mustInput"));
            tempContainer.setMask((String) extParam.get("mask"));
            Boolean hidden = MapUtils.getBoolean(extParam, "hidden");
            if (null != hidden) {
                tempContainer.setHidden(hidden.booleanValue());
            }
            // Keys whose map has tplNotMustInput set to true are gathered and cached as JSON under
            // tplNotMustInput, where onGetImportConfig reads them.
            Boolean tplNotMustInput = (Boolean) extParam.get("tplNotMustInput");
            if (tplNotMustInput != null && tplNotMustInput) {
                notMustInputFields.add((String) extParam.get("key"));
            }
            // maxLength is applied only to text columns, and only when the map contains it.
            if (tempContainer instanceof TextFieldParamContainer) {
                if (extParam.containsKey("maxLength")) {
                    int maxLength = (Integer) extParam.get("maxLength");
                    ((TextFieldParamContainer)tempContainer).setMaxLength(maxLength);
                }
            }
        }
        if (null != this.getPageCache()) {
            this.getPageCache().put("tplNotMustInput", SerializationUtils.toJsonString(notMustInputFields));
        }
    }

    private Integer findFieldIndexByKey(List<EntryParamContainer> allContainer, String addAfterKey) {
        // Index of the first column with the given key, or null when none matches.
        for (int i = 0; i < allContainer.size(); i++) {
            if (allContainer.get(i).getKey().equals(addAfterKey)) {
                return i;
            }
        }
        return null;
    }

    /**
     * 调用扩展接口添加分录字段
     * @param args
     * @return
     */
    private List<Map<String, Object>> invokeAfterAddFieldContainer(AfterAddFieldContainerEvent args) {
        // Hands the event to the afterAddFieldContainer extension point, with
        // BizDataBillEntryExtService as the default service; the returned list is whatever field
        // maps the event holds afterwards, possibly none.
        HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(
                new BizDataBillEntryExtService(),
            IBizDataBillEntryExtService.class,
                "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService#afterAddFieldContainer",
                null);

        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.afterAddFieldContainer(args);
            return null;
        });
        return args.getFieldParamMaps();
    }

    private void addBizRuleContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata,
        DynamicObjectCollection bizDataRuleFields, List<String> empFields) {
        // 任职经历（隐藏）
        Map<String, Object> map = new HashMap<>(16);
        // A hidden empposorgrel column is always added first. With no rule fields the method stops
        // there, so bizdate and bizdatadim are added only when the rule has fields.
        map.put("key", "empposorgrel");
        map.put("name", HPDIResMgrFormPlugin.getNameOfEmpposorgrel());
        map.put("lock", "submit,audit");
        map.put("mustInput", false);
        map.put("baseEntityId", "hrpi_empposorgrel");
        FieldParamContainer empContainer = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, map);
        empContainer.setHidden(true);
        allContainer.add(empContainer);
        if (null == bizDataRuleFields || bizDataRuleFields.size() == 0) {
            return;
        }
        boolean bizDateMustInput = false;
        // 业务数据规则配置的字段
        for (DynamicObject field : bizDataRuleFields) {
            // Each rule field becomes a locked column, required when fillmode is "0". bizdate is
            // not created here: its fillmode only sets the required flag of the bizdate column
            // added after the loop.
            String key = field.getString("bizobjruleconf.number");
            if ("bizdate".equals(key)) {
                bizDateMustInput = "0".equals(field.getString("fillmode"));
                continue;
            }
            String newKey = key;
            // Dotted rule keys go through the helper's getNewKey before the switch.
            if (newKey.contains(".")) {
                newKey = BizDataBillEntryHelper.getNewKey(newKey);
            }
            Map<String, Object> empMap = new HashMap<>(16);
            empMap.put("key", newKey);
            empMap.put("name", field.getString("bizobjruleconf.name"));
            empMap.put("lock", "new,edit,view,submit,audit");
            // 填写方式为0时必填
            empMap.put("mustInput", "0".equals(field.getString("fillmode")));
            empMap.put("width", "160");
            FieldParamContainer container;
            // The switch picks the column type and, for reference fields, the stored key and base
            // entity: a key reaching the switch as job_number becomes a BASEDATA column keyed job
            // on hbjm_jobhr, and unlisted keys become 1030_S columns.
            switch (newKey) {
                case "startdate":
                case "enddate":
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, empMap);
                    // empFields receives the original rule key here, but the mapped key (job,
                    // company, postype, position) in the reference cases; the person and
                    // entadminorg columns are not recorded.
                    empFields.add(key);
                    break;
                case "apositiontype":
                    Pair<String, String> positionTypePair1 = new Pair("0", HPDIResMgrFormPlugin.getPairNameOfPosition0());
                    Pair<String, String> positionTypePair2 = new Pair("1", HPDIResMgrFormPlugin.getPairNameOfPosition1());
                    Pair<String, String> positionTypePair3 = new Pair("2", HPDIResMgrFormPlugin.getPairNameOfPosition2());
                    empMap.put("pairs", new Pair[] {positionTypePair1, positionTypePair2, positionTypePair3});
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, empMap);
                    empFields.add(key);
                    break;
                case "isprimary":
                    Pair<String, String> primaryPair1 =
                        new Pair("0", HPDIResMgrFormPlugin.getPairNameOfIsPrimary1());
                    Pair<String, String> primaryPair2 =
                        new Pair("1", HPDIResMgrFormPlugin.getPairNameOfIsPrimary0());
                    empMap.put("pairs", new Pair[] {primaryPair1, primaryPair2});
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, empMap);
                    empFields.add(key);
                    break;
                case "person_name":
                    empMap.put("key", "person");
                    empMap.put("baseEntityId", "hrpi_person");
                    empMap.put("viewDetail", false);
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    break;
                case "adminorg_number":
                    empMap.put("key", "entadminorg");
                    empMap.put("baseEntityId", "haos_adminorghr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    break;
                case "job_number":
                    empMap.put("key", "job");
                    empMap.put("baseEntityId", "hbjm_jobhr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("job");
                    break;
                case "company_number":
                    empMap.put("key", "company");
                    empMap.put("baseEntityId", "haos_adminorghr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("company");
                    break;
                case "postype_number":
                    empMap.put("key", "postype");
                    empMap.put("baseEntityId", "hbss_postype");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("postype");
                    break;
                case "position_number":
                    empMap.put("key", "position");
                    empMap.put("baseEntityId", "hbpm_positionhr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("position");
                    break;
                default:
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, empMap);
                    empFields.add(key);
                    break;
            }
            allContainer.add(container);
        }
        Map<String, Object> bizDateMap = new HashMap<>(16);
        // The bizdate lock list omits new and edit, unlike the rule columns above.
        bizDateMap.put("key", "bizdate");
        bizDateMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDate());
        bizDateMap.put("lock", "view,submit,audit");
        bizDateMap.put("width", "140");
        bizDateMap.put("mustInput", bizDateMustInput);
        FieldParamContainer bizDateContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, bizDateMap);
        allContainer.add(bizDateContainer);
        Map<String, Object> bizDataDimMap = new HashMap<>(16);
        // The lookup of this column is the one beforeShowBizDataDim filters.
        bizDataDimMap.put("key", "bizdatadim");
        // 业务数据维度
        bizDataDimMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDataDim());
        bizDataDimMap.put("lock", "submit,audit");
        bizDataDimMap.put("mustInput", false);
        bizDataDimMap.put("viewDetail", false);
        bizDataDimMap.put("baseEntityId", "hsbs_bizdatadim");
        FieldParamContainer bizDataDimContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, bizDataDimMap);
        allContainer.add(bizDataDimContainer);
    }

    private void addBizItemContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata,
        List<DynamicObject> bizItems, String showType) {
        // Adds the columns that hold business data values, either one column per business item or
        // a bizitem and value pair; an empty item list adds nothing.
        if (CollectionUtils.isEmpty(bizItems)) {
            return;
        }
        // Upper bound for value lengths: the max length of the value field in hpdi_bizdatabillent,
        // or 255 when that field is not found.
        int maxLength = getEntityMetadataItemMaxLength("value", 255);
        if ("2".equals(showType)) {
            // With modeltype "2", each item becomes its own column keyed by its lowercased number,
            // so B001 gives b001.
            for (DynamicObject item : bizItems) {
                Map<String, Object> itemMap = new HashMap<>(16);
                itemMap.put("key", item.getString("bizitem.number").toLowerCase());
                itemMap.put("name", item.getString("bizitem.name"));
                itemMap.put("lock", "submit,audit");
                itemMap.put("mustInput", false);
                itemMap.put("scaleLimit", item.getInt("bizitem.scalelimit"));
                itemMap.put("width", "150");
                // 数据长度为0时取实体字段的最大长度
                int dataLength = item.getInt("bizitem.datalength");
                // With a bound of 255, a length of 300 is cut to 255, 0 becomes 255, and 40 stays
                // 40.
                if (dataLength > maxLength) {
                    dataLength = maxLength;
                }
                itemMap.put("maxLength", dataLength == 0 ? maxLength : dataLength);
                // The allowed date range is the overlap of the item's own dates and the template's
                // submit dates; when a helper returns null, that limit is not set.
                Date earliestDate = BizDataHelper.getMaxDate(item.getDate("bizitem.earliestdate"),
                    item.getDate("submitstartdate"));
                Date lastDate = BizDataHelper.getMinDate(item.getDate("bizitem.lastdate"),
                    item.getDate("submitenddate"));
                // 最早日期 取业务项目的最早日期和提报开始日期中较大的
                if (null != earliestDate) {
                    itemMap.put("minDate", SWCDateTimeUtils.format(earliestDate));
                }
                // 最晚日期 取业务项目的最晚日期和提报截止日期中较小的
                if (null != lastDate) {
                    itemMap.put("maxDate", SWCDateTimeUtils.format(lastDate));
                }
                String dataType = item.getString("bizitem.datatype.number");
                // Items of type 1010_S and 1020_S are shown through a 1030_S column.
                if ("1010_S".equals(dataType) || "1020_S".equals(dataType)) {
                    dataType = "1030_S";
                }
                FieldParamContainer itemContainer =
                    kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer(dataType, entityMetadata, itemMap);
                allContainer.add(itemContainer);
            }
        } else {
            // 按业务项目录入：业务项目和业务数据值两个字段
            Map<String, Object> itemMap = new HashMap<>(16);
            itemMap.put("key", "bizitem");
            itemMap.put("name", HPDIResMgrFormPlugin.getNameOfBizItem());
            itemMap.put("lock", "submit,audit");
            // In this layout each row names its item in bizitem and holds its value in value, and
            // both columns are required.
            itemMap.put("mustInput", true);
            itemMap.put("baseEntityId", "hsbs_bizitem");
            FieldParamContainer itemContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, itemMap);
            allContainer.add(itemContainer);

            Map<String, Object> vMap = new HashMap<>(16);
            vMap.put("key", "value");
            vMap.put("name", HPDIResMgrFormPlugin.getNameOfValue());
            vMap.put("lock", "submit,audit");
            vMap.put("mustInput", true);
            vMap.put("width", "150");
            vMap.put("maxLength", maxLength);
            FieldParamContainer valueContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, vMap);
            allContainer.add(valueContainer);
        }
    }

    private static int getEntityMetadataItemMaxLength(String key, int defaultMaxLength) {
        // Reads hpdi_bizdatabillent runtime metadata on each call and returns the max length of
        // the first item with the given key, cast to a text field; the default applies when no
        // item matches.
        int maxLength = defaultMaxLength;
        EntityMetadata entMetadata =
            (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hpdi_bizdatabillent", MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> items = entMetadata.getItems();
        for (EntityItem item : items) {
            if (key.equals(item.getKey())) {
                maxLength = ((TextField) item).getMaxLength();
                break;
            }
        }
        return maxLength;
    }

    private void addFixedFieldContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata) {

        // Appends the columns every layout shares, in this fixed order after the rule and item
        // columns. relationdata is a hyperlink combo whose B option has an empty label.
        Pair<String, String> relationPair1 = new Pair("A", HPDIResMgrFormPlugin.getPairNameOfRelationData0());
        Pair<String, String> relationPair2 = new Pair("B", "");
        Pair<String, String> relationPair3 = new Pair("C", HPDIResMgrFormPlugin.getPairNameOfRelationData1());
        Map<String, Object> rdMap = new HashMap<>(16);
        rdMap.put("key", "relationdata");
        rdMap.put("name", HPDIResMgrFormPlugin.getNameOfRelationData());
        rdMap.put("lock", "new,edit,view,submit,audit");
        rdMap.put("mustInput", false);
        rdMap.put("pairs", new Pair[] {relationPair1, relationPair2, relationPair3});
        FieldParamContainer relationDataContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, rdMap);
        relationDataContainer.setHyperlink(true);
        allContainer.add(relationDataContainer);
        Map<String, Object> curMap = new HashMap<>(16);
        curMap.put("key", "currency");
        curMap.put("name", HPDIResMgrFormPlugin.getNameOfCurrency());
        curMap.put("lock", "submit,audit");
        curMap.put("mustInput", false);
        curMap.put("width", "120");
        curMap.put("baseEntityId", "bd_currency");
        FieldParamContainer currencyContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, curMap);
        allContainer.add(currencyContainer);
        Map<String, Object> calMap = new HashMap<>(16);
        calMap.put("key", "calfrequency");
        calMap.put("name", HPDIResMgrFormPlugin.getNameOfCalFrequency());
        calMap.put("lock", "submit,audit");
        calMap.put("mustInput", false);
        calMap.put("width", "120");
        calMap.put("baseEntityId", "hsbs_calfrequency");
        FieldParamContainer freqContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, calMap);
        allContainer.add(freqContainer);
        Map<String, Object> efMap = new HashMap<>(16);
        efMap.put("key", "effectivedate");
        efMap.put("name", HPDIResMgrFormPlugin.getNameOfEffectiveDate());
        efMap.put("lock", "submit,audit");
        // effectivedate is the only required column among the fixed ones.
        efMap.put("mustInput", true);
        efMap.put("width", "140");
        FieldParamContainer startContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, efMap);
        allContainer.add(startContainer);
        Map<String, Object> exMap = new HashMap<>(16);
        exMap.put("key", "expirydate");
        exMap.put("name", HPDIResMgrFormPlugin.getNameOfExpireDate());
        exMap.put("lock", "submit,audit");
        exMap.put("mustInput", false);
        exMap.put("width", "140");
        FieldParamContainer endContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, exMap);
        allContainer.add(endContainer);
        // 更新失效日期
        Map<String, Object> ueMap = new HashMap<>(16);
        ueMap.put("key", "updateexpirydate");
        ueMap.put("name", HPDIResMgrFormPlugin.getNameOfUpdateExpireDate());
        ueMap.put("lock", "submit,audit");
        ueMap.put("mustInput", false);
        ueMap.put("width", "140");
        FieldParamContainer updateExpiryDateContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, ueMap);
        allContainer.add(updateExpiryDateContainer);

        // 更新说明
        Map<String, Object> udMap = new HashMap<>(16);
        udMap.put("key", "updateddesc");
        udMap.put("name", HPDIResMgrFormPlugin.getNameOfUpdateDesc());
        udMap.put("lock", "submit,audit");
        udMap.put("mustInput", false);
        FieldParamContainer updatedDescContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, udMap);
        allContainer.add(updatedDescContainer);

        // 备注，按元数据实体的字段长度取最大长度
        int maxLength = getEntityMetadataItemMaxLength("remark", 2000);
        // remark and approvedesc take their max lengths from entity metadata, defaulting to 2000
        // and 500.
        Map<String, Object> rMap = new HashMap<>(16);
        rMap.put("key", "remark");
        rMap.put("name", HPDIResMgrFormPlugin.getNameOfRemark());
        rMap.put("lock", "submit,audit");
        rMap.put("mustInput", false);
        rMap.put("maxLength", maxLength);
        FieldParamContainer remarkContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, rMap);
        allContainer.add(remarkContainer);
        // 审批状态
        Pair<String, String> dasPair1 = new Pair("1", HPDIResMgrFormPlugin.getPairNameOfDataApproveStatus0());
        // Option 2 has an empty label.
        Pair<String, String> dasPair2 = new Pair("2", "");
        Map<String, Object> dasMap = new HashMap<>(16);
        dasMap.put("key", "dataapprovestatus");
        dasMap.put("name", HPDIResMgrFormPlugin.getNameOfDataApproveStatus());
        dasMap.put("lock", "new,edit,view,submit,audit");
        dasMap.put("mustInput", false);
        dasMap.put("pairs", new Pair[] {dasPair1, dasPair2});
        FieldParamContainer dataApproveStatusContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, dasMap);
        allContainer.add(dataApproveStatusContainer);

        // 审批信息
        int maxLengthApproveDesc = getEntityMetadataItemMaxLength("approvedesc", 500);
        Map<String, Object> adMap = new HashMap<>(16);
        adMap.put("key", "approvedesc");
        adMap.put("name", HPDIResMgrFormPlugin.getNameOfApproveDesc());
        adMap.put("lock", "new,edit,view,submit,audit");
        adMap.put("mustInput", false);
        adMap.put("maxLength", maxLengthApproveDesc);
        FieldParamContainer approveDescContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, adMap);
        allContainer.add(approveDescContainer);
        // 业务数据状态
        Pair<String, String> bdsPair1 = new Pair("1", HPDIResMgrFormPlugin.getPairNameOfBizDataStatus0());
        Pair<String, String> bdsPair2 = new Pair("2", HPDIResMgrFormPlugin.getPairNameOfBizDataStatus1());
        Map<String, Object> bdsMap = new HashMap<>(16);
        bdsMap.put("key", "bizdatastatus");
        bdsMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDataStatus());
        bdsMap.put("lock", "submit,audit");
        bdsMap.put("mustInput", false);
        bdsMap.put("pairs", new Pair[] {bdsPair1, bdsPair2});
        FieldParamContainer bizDataStatusContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, bdsMap);
        allContainer.add(bizDataStatusContainer);
        // 薪资传输状态
        Pair<String, String> btsPair1 = new Pair(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode(),
            BizDataStatusEnum.TO_BE_PUSH_SALARY.getDesc());
        Pair<String, String> btsPair2 = new Pair(BizDataStatusEnum.PUSHING_SALARY.getCode(),
            BizDataStatusEnum.PUSHING_SALARY.getDesc());
        Pair<String, String> btsPair3 = new Pair(BizDataStatusEnum.PUSHED_SALARY.getCode(),
            BizDataStatusEnum.PUSHED_SALARY.getDesc());
        Pair<String, String> btsPair4 = new Pair(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode(),
            BizDataStatusEnum.PUSHED_SALARY_FAIL.getDesc());
        Pair<String, String> btsPair5 = new Pair(BizDataStatusEnum.DISABLED.getCode(),
            BizDataStatusEnum.DISABLED.getDesc());
        Pair<String, String> btsPair6 = new Pair(BizDataStatusEnum.SALARY_REJECT.getCode(),
            BizDataStatusEnum.SALARY_REJECT.getDesc());
        Pair<String, String> btsPair7 = new Pair(BizDataStatusEnum.WITHDRAWN.getCode(),
            BizDataStatusEnum.WITHDRAWN.getDesc());
        Pair<String, String> btsPair8 = new Pair(BizDataStatusEnum.HSAS_DISABLED.getCode(),
            BizDataStatusEnum.HSAS_DISABLED.getDesc());
        // The transfer status options are the eight BizDataStatusEnum code and description pairs,
        // in the order listed above.
        Map<String, Object> btsMap = new HashMap<>(16);
        btsMap.put("key", "enttranssalarystatus");
        btsMap.put("name", HPDIResMgrFormPlugin.getNameOfTransSalaryStatus());
        btsMap.put("lock", "new,edit,view,submit,audit");
        btsMap.put("mustInput", false);
        btsMap.put("pairs", new Pair[] {btsPair1, btsPair2, btsPair3, btsPair4, btsPair5, btsPair6, btsPair7, btsPair8});
        FieldParamContainer transSalaryStatusContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, btsMap);
        allContainer.add(transSalaryStatusContainer);

        // 错误信息
        Map<String, Object> eMap = new HashMap<>(16);
        eMap.put("key", "errormsg");
        eMap.put("name", HPDIResMgrFormPlugin.getNameOfErrorMsg());
        eMap.put("lock", "submit,audit");
        eMap.put("mustInput", false);
        FieldParamContainer errorMsgContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, eMap);
        allContainer.add(errorMsgContainer);

        // 提交错误
        Pair<String, String> sePair1 = new Pair("1", HPDIResMgrFormPlugin.getPairNameOfSubmitError0());
        Pair<String, String> sePair2 = new Pair("2", HPDIResMgrFormPlugin.getPairNameOfSubmitError1());
        Pair<String, String> sePair3 = new Pair("3", HPDIResMgrFormPlugin.getPairNameOfSubmitError2());
        Pair<String, String> sePair6 = new Pair("6", HPDIResMgrFormPlugin.getPairNameOfSubmitError5());
        Pair<String, String> sePair7 = new Pair("7", HPDIResMgrFormPlugin.getPairNameOfSubmitError6());
        // submiterror lists its options in the order 1, 2, 3, 7, 6.
        Map<String, Object> seMap = new HashMap<>(16);
        seMap.put("key", "submiterror");
        seMap.put("name", HPDIResMgrFormPlugin.getNameOfSubmitError());
        seMap.put("lock", "submit,audit");
        seMap.put("mustInput", false);
        seMap.put("pairs", new Pair[] {sePair1, sePair2, sePair3, sePair7, sePair6});
        FieldParamContainer submitErrorContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, seMap);
        allContainer.add(submitErrorContainer);
        // 业务数据编号
        Map<String, Object> bMap = new HashMap<>(16);
        bMap.put("key", "bizdatacode");
        bMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDataCode());
        bMap.put("lock", "new,edit,view,submit,audit");
        bMap.put("mustInput", false);
        bMap.put("width", "350");
        FieldParamContainer bizDataNumContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, bMap);
        allContainer.add(bizDataNumContainer);
        // 原业务数据编号
        Map<String, Object> obMap = new HashMap<>(16);
        obMap.put("key", "originalbizdatacode");
        obMap.put("name", HPDIResMgrFormPlugin.getNameOfOriginalBizDataCode());
        obMap.put("lock", "new,edit,view,submit,audit");
        obMap.put("mustInput", false);
        FieldParamContainer originalBizDataCodeContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, obMap);
        allContainer.add(originalBizDataCodeContainer);

        Map<String, Object> sfMap = new HashMap<>(16);
        sfMap.put("key", "salaryfile");
        //薪资档案
        sfMap.put("name", HPDIResMgrFormPlugin.getNameOfSalaryFile());
        sfMap.put("lock", "submit,audit");
        sfMap.put("mustInput", false);
        sfMap.put("baseEntityId", "hsas_salaryfile");
        FieldParamContainer salaryFileContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, sfMap);
        // 隐藏薪资档案字段
        salaryFileContainer.setHidden(true);
        allContainer.add(salaryFileContainer);

        Map<String, Object> pgMap = new HashMap<>(16);
        pgMap.put("key", "payrollgrp");
        pgMap.put("name", HPDIResMgrFormPlugin.getNameOfPayrollGrp());
        pgMap.put("lock", "submit,audit");
        pgMap.put("mustInput", false);
        pgMap.put("baseEntityId", "hsas_payrollgrp");
        FieldParamContainer payrollContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, pgMap);
        // 隐藏薪资核算组字段
        payrollContainer.setHidden(true);
        allContainer.add(payrollContainer);

        Map<String, Object> sumMap = new HashMap<>(16);
        // sumcol is named by its own key, has a scale limit of 0 and is locked in every listed
        // state.
        sumMap.put("key", "sumcol");
        sumMap.put("name", "sumcol");
        sumMap.put("lock", "new,edit,view,submit,audit");
        sumMap.put("mustInput", false);
        sumMap.put("scaleLimit", 0);
        FieldParamContainer sumColContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1010_S", entityMetadata, sumMap);
        allContainer.add(sumColContainer);

    }

    private void rewriteEntryGrid() {
        // Builds a new grid control for the template, then regenerates the columns of the
        // entryentity control found under the root; both steps build the column list from the same
        // template id and show parameters.
        Long bizItemGroupId = getBizItemGroupId(this.getView().getFormShowParameter());
        // 重新构造提报单分录控件
        rewriteEntryGridControl(bizItemGroupId);
        // 对提报单分录控件动态生成分录列
        createDynamicEntryColumn(bizItemGroupId);
    }

    private void createDynamicEntryColumn(Long bizItemGroupId) {

        // Replaces all columns of the entryentity control found from the root with freshly built
        // ones, binds them to the view and ends its initialization.
        Control rootControl = this.getView().getRootControl();
        EntryGrid oldGrid = (EntryGrid) kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.findControl(Collections.singletonList(rootControl), "entryentity");

        List<Long> mulBizItemIds = getMulBizItemIds(this.getView().getFormShowParameter());
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(getView(), bizItemGroupId,
            mulBizItemIds, this.getView().getFormShowParameter().getCustomParams());
        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);

        oldGrid.getItems().clear();
        oldGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.setControlView(oldGrid.getItems(), getView());
        oldGrid.endInit();
    }

    /**
     * 重写提报单分录控件
     *
     * @param bizItemGroupId
     */
    private void rewriteEntryGridControl(Long bizItemGroupId) {
        // Builds a BizDataBillEntryGrid with the generated columns, the existing grid's page size
        // and the form's sort and filter setting, and inserts it into panel flexpanelap6.
        Container container = this.getControl("flexpanelap6");
        EntityMetadata entityMetadata =
            (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hpdi_bizdatabillent", MetaCategory.Entity), MetaCategory.Entity);
        // 创建动态分录
        List<Long> mulBizItemIds = getMulBizItemIds(this.getView().getFormShowParameter());
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(getView(), bizItemGroupId,
            mulBizItemIds, this.getView().getFormShowParameter().getCustomParams());
        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
        entryAp.setShowSeq(true);
        int orderAndFilter = getFormMetadataBillEntryOrderAndFilter();
        entryAp.setOrderAndFilter(orderAndFilter);
        BizDataBillEntryGrid grid = new BizDataBillEntryGrid();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        if (null != this.getView() && null != this.getView().getControl("entryentity")) {
            grid.setPageRow(((EntryGrid) (this.getView().getControl("entryentity"))).getPageRow());
        }
        // 新增分录界面不分页
        if ("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())) {
            grid.setSplitPage(false);
        } else {
            grid.setSplitPage(true);
        }

        grid.getItems().clear();
        grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.setControlView(grid.getItems(), getView());
        grid.setView(this.getView());
        grid.endInit();

        grid.endInit();
        // add inserts the new grid in front of the existing entryentity item, which stays in the
        // list after it; when no such item exists, the grid is not inserted.
        int index = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.findControlIndex(container.getItems(), "entryentity");
        if (index >= 0) {
            container.getItems().add(index, grid);
        }
        // 重新初始化控件索引
        this.getView().createControlIndex(Collections.singletonList(grid));
        // The new grid is indexed in the view first, and then its grid configuration is
        // initialized from an empty row map.
        HashMap<String, GridConfigurationRow> map = Maps.newHashMapWithExpectedSize(16);
        // 初始化分录控件
        grid.initGridConfig(map);
    }

    /**
     * 以原分录控件的分页大小和列构造新的分录控件
     *
     * @param oldGrid
     * @return
     */
    private EntryGrid rewriteEntryGridControl(Control oldGrid) {
        // The copy takes the old grid's page size and column items only when the old control is an
        // EntryGrid; otherwise it starts with no columns.
        BizDataBillEntryGrid entryGrid = new BizDataBillEntryGrid();
        entryGrid.setView(this.getView());
        entryGrid.setKey("entryentity");
        entryGrid.setEntryKey("entryentity");
        // 新增分录界面不分页
        if ("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())) {
            entryGrid.setSplitPage(false);
        } else {
            entryGrid.setSplitPage(true);
        }

        if (null == oldGrid) {
            findControl("entryentity");
        }
        if (oldGrid instanceof EntryGrid) {
            entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());// 分页大小
            entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
        }

        return entryGrid;
    }

    private Control findControl(String key) {
        // Searches the items under the root for the key through the grid helper.
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.findControl(root.getItems(), key);
    }

    /**
     * 设置重写后的分录控件
     *
     * @param entryGrid
     * @param view
     */
    private void setEntryGridControlIndex(EntryGrid entryGrid, IFormView view) {
        // Every child keyed entryentity is replaced, not just the first, so when the panel holds
        // both the grid inserted at initialization and the original, both slots end up holding the
        // same new grid. A missing flexpanelap6 leaves everything untouched.
        Container entryGridPanel = (Container) findControl("flexpanelap6");
        if (entryGridPanel == null) {
            return;
        }
        List<Control> items = entryGridPanel.getItems();
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            if ("entryentity".equals(item.getKey())) {
                entryGridPanel.getItems().set(i, entryGrid);
            }
        }

        // Re-indexing the panel's children lets the view find the replacement grid by its key.
        view.createControlIndex(entryGridPanel.getItems());
    }

    private StringBuilder getEntrySelectRowIds() {
        // Selected row indexes point into the grid's entry data, and unsaved rows, whose id is 0,
        // are skipped: selected rows with ids 101, 0 and 103 give 101,103.
        BizDataBillEntryGrid entryGrid = this.getControl("entryentity");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        int[] selectRows = entryGrid.getSelectRows();
        StringBuilder selectRowIds = new StringBuilder();
        if (!(selectRows == null || selectRows.length == 0)) {
            for (int index : selectRows) {
                Long id = dataEntitys[index].getLong("id");
                if (id != 0L) {
                    if (selectRowIds.length() != 0) {
                        selectRowIds.append(',');
                    }
                    selectRowIds.append(id);
                }
            }
        }
        return selectRowIds;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the import start window, opened with ImportStartCloseCallBack, triggers a refresh
        // and resets entry field enabling.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportStartCloseCallBack")) {
            this.getView().invokeOperation("refresh");
            BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
        }
    }

    private void openImportWindow(IFormView formView, IFormPlugin source, String caption) {
        // Opens hpdi_bizbillimportstart as a modal window, passing the bill's page id, entity id
        // and entry key plus the import parameters; closing it calls back into closedCallBack.
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setFormId("hpdi_bizbillimportstart");// 单据上的导入界面
        importShowParameter.setCloseCallBack(new CloseCallBack(source, "ImportStartCloseCallBack"));
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 以模态窗体展示
        if (StringUtils.isNotEmpty(caption)) {
            importShowParameter.setCaption(caption); // 重新设置界面的标题
        }

        importShowParameter.setCustomParam("entryview", formView.getPageId());
        importShowParameter.setCustomParam("entityid", formView.getEntityId());
        importShowParameter.setCustomParam("entrykey", "entryentity");

        // 传递导入界面参数
        addFormShowParameterForImport(importShowParameter);
        formView.showForm(importShowParameter);
    }

    private void addFormShowParameterForImport(FormShowParameter importShowParameter) {

        // The same parameters go to the import window and into the bill's own show parameters,
        // which are then cached again with cacheFormShowParameter.
        Map<String, Object> paramMap = getFormShowParameterMapForImport();

        importShowParameter.getCustomParams().putAll(paramMap);
        IFormView billView = getView();
        FormShowParameter formShowParameter = billView.getFormShowParameter();
        formShowParameter.getCustomParams().putAll(paramMap);
        billView.cacheFormShowParameter();

    }

    private void addFormShowParameterForExportByTpl() {
        // Performs the same show parameter update as for import, without opening a window.
        Map<String, Object> paramMap = getFormShowParameterMapForImport();
        IFormView billView = getView();
        FormShowParameter formShowParameter = billView.getFormShowParameter();
        formShowParameter.getCustomParams().putAll(paramMap);
        billView.cacheFormShowParameter();
    }

    private Map<String, Object> getFormShowParameterMapForImport() {
        // Gathers bill header values, entry properties, the rule fields not to fill
        // (Base64-serialized), the currency fill type, the rule's matchrule and the org id. It
        // throws when the template map is not successful or has no groups. isCycle comes from the
        // first item of the first group only, and is left out when that group has no items.
        Map<String, Object> paramMap = new HashMap<>(16);
        IFormView billView = getView();
        DynamicObject billDy = billView.getModel().getDataEntity();
        Long bizDataBillId = billDy.getLong("id");
        Long bizItemGroupId = billDy.getLong("bizitemgroup.id");
        String modelType = billDy.getString("bizitemgroup.modeltype");
        paramMap.put("bizDataBillId", bizDataBillId);
        paramMap.put("bizDataBillNo", billDy.getString("billno"));
        paramMap.put("bizItemGroupId", bizItemGroupId);
        paramMap.put("modelType", modelType);
        paramMap.put("billType", billDy.getString("billtype"));
        paramMap.put("adminOrgId", billDy.getLong("adminorg.id"));
        paramMap.put("submitRangeCtl", billDy.getString("bizitemgroup.submitrangectl"));
        Map<String, Map<String, Object>> entryEntityPropMap =
            BizDataBillEntryImportHelper.getEntryEntityProp(billView.getModel());
        paramMap.put("entryEntityPropMap", SerializationUtils.serializeToBase64(entryEntityPropMap));
        // getObjRuleNotFillInFields falls back to the default rule when the template has no rule
        // id.
        Set<String> notFillInFields = getObjRuleNotFillInFields(billDy.getLong("bizitemgroup.bizdataobjrule.id"));
        paramMap.put("notFillInFieldSet", SerializationUtils.serializeToBase64(notFillInFields));

        // 币种填充方式
        paramMap.put("currencyFillType", billDy.getString("bizitemgroup.currencyfilltype"));
        // 获取业务数据模板的业务数据规则
        DynamicObject bizDataRuleObj =
            BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(billDy.getDynamicObject("bizitemgroup"));
        paramMap.put("matchrule", bizDataRuleObj.getString("matchrule"));
        paramMap.put("orgId", billView.getModel().getDataEntity().getLong("org.id"));
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(billDy.getDynamicObject("bizitemgroup"));
        if (bizItemGroupMap != null && MapUtils.getBoolean(bizItemGroupMap, "success")) {
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
            if (CollectionUtils.isNotEmpty(resultList)) {
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) resultList.get(0).get("bizitem");
                if (CollectionUtils.isNotEmpty(itemList)) {
                    paramMap.put("isCycle", MapUtils.getBoolean(itemList.get(0), "cycle"));
                }
                return paramMap;
            } else {
                throw new KDBizException(ResManager.loadKDString("业务数据模板不可用或无可用的业务项目，请检查。", "BizDataBillEntryPlugin_61", "swc-hpdi-formplugin"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("业务数据模板不可用或无可用的业务项目，请检查。", "BizDataBillEntryPlugin_61", "swc-hpdi-formplugin"));
        }
    }

    private void addDeleteEntryIdsToCache(FormOperate formOperate) {

        // Appends the operation's deleteentryids to the cached ones: cache 1,2 plus 5 gives 1,2,5,
        // and an empty cache takes the operation value as it is.
        String deleteEntryIdsStr = formOperate.getOption().getVariableValue("deleteentryids", null);
        String deleteentryidsCache = this.getView().getPageCache().get("deleteentryids");
        if (deleteentryidsCache == null) {
            deleteentryidsCache = deleteEntryIdsStr;
        } else {
            deleteentryidsCache = deleteentryidsCache + ',' + deleteEntryIdsStr;
        }
        this.getView().getPageCache().put("deleteentryids", deleteentryidsCache);
    }

    /**
     * 业务项目过滤：只取单据多选业务项目范围内的，并排除当前期间+任职经历下已达最大录入次数的业务项目
     *  
     * @param beforeF7SelectEvent
     */
    private void addBizitemFilter(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Limits the bizitem lookup to the bill's selected items that are still in the template,
        // then removes items that have reached their max input count for this row's employment
        // record in the bill's pay period. The counts draw on submitted data, unsubmitted data
        // found by the helper for this bill id, stored rows of this bill for cyclic items, and, in
        // the new entry form, that form's own rows.
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
        DynamicObject bizItemGroup = (DynamicObject)this.getModel().getValue("bizitemgroup");
        DynamicObjectCollection bizItemColl = bizItemGroup.getDynamicObjectCollection("entryentity");
        MulBasedataDynamicObjectCollection billBizItemColl =
                (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("mulbizitem");
        // A null mulbizitem stops the lookup with an error asking for the bill to be created
        // again.
        if (billBizItemColl == null) {
            throw new KDBizException(ResManager.loadKDString("当前业务数据模板无可用的业务项目，请重新选择模板并创建提报单。", "BizDataBillEdit_31", "swc-hpdi-formplugin"));
        }
        List<Long> bizItemIds = billBizItemColl.stream()
                .map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        // Template entries whose item is among the bill's selected ids; their ids form the
        // starting list.
        List<DynamicObject> bizItemCollNew = bizItemColl.stream()
            .filter(bizItem -> bizItemIds.contains(bizItem.get("bizitem.id"))).collect(Collectors.toList());
        List<Long> filterItemList = new ArrayList<>(10);
        bizItemCollNew.forEach(bizItem -> filterItemList.add(bizItem.getLong("bizitem.id")));
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(bizItemGroup);
        // 业务项目ID、最大可录入次数
        Map<Long, Integer> bizDataMaxInputTimeMap = new HashMap<>();
        // 循环业务项目的ID集合
        List<Long> cycleBizItemIds = new ArrayList<>(10);
        // The max input count per item and the cyclic item ids come from the template map; a map
        // that is not successful leaves both empty.
        if (bizItemGroupMap != null && MapUtils.getBoolean(bizItemGroupMap, "success")) {
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
            if (resultList != null) {
                for (Map<String, Object> bizItemMap : resultList) {
                    List<Map<String, Object>> itemList = (List<Map<String, Object>>)bizItemMap.get("bizitem");
                    itemList.forEach(item -> {
                        Long bizItemId = MapUtils.getLong(item, "bizitemid");
                        bizDataMaxInputTimeMap.put(bizItemId, MapUtils.getInteger(item, "maxinputtime"));
                        if (MapUtils.getBoolean(item, "cycle")) {
                            cycleBizItemIds.add(bizItemId);
                        }
                    });
                }
            }
        }
        QFilter qFilter;
        // Without item info nothing may be chosen, and the filter id = null matches no rows.
        if (bizDataMaxInputTimeMap.isEmpty()) {
            // 无可用业务项目
            qFilter = new QFilter("id", "=", null);
        } else {
            int rowIndex = beforeF7SelectEvent.getRow();
            int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(getView());
            // The clicked row index minus the current page's first row index locates the entry:
            // row 57 on a page starting at 50 reads entry 7.
            int dataIndex = rowIndex - startRowIndex;
            DynamicObject entry = entryEntities.get(dataIndex);
            DynamicObject calPeriod = (DynamicObject)this.getModel().getValue("calperiod");// 薪资期间
            // Counting is per employment record of that row, so the row must already have
            // empposorgrel set.
            Long empPosOrgRelId = entry.getDynamicObject("empposorgrel").getLong("id");
            Map<Long, List<DynamicObject>> itemAndBizDataMap = BizDataHelper.getSubmittedDataMap(filterItemList, calPeriod, empPosOrgRelId);
            Long currentDataEntityId = getModel().getDataEntity().getLong("id");
            BizDataHelper.getUnSubmittedDataMap(filterItemList, calPeriod, empPosOrgRelId, itemAndBizDataMap, currentDataEntityId, this.getView());
            // Stays empty outside the new entry form unless cyclic items fill it below.
            Table<Long, Long, List<DynamicObject>> entryItemTable = HashBasedTable.create();
            // 新增分录界面中，取当前分录按任职经历、业务项目分组的数据
            boolean isAddEntryShowForm = "hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId());
            if (isAddEntryShowForm) {
                entryItemTable = BizDataHelper.getCurrentDataEntityItemMap(entryEntities);
            }
            // 单据收集的循环业务项目数据
            if (CollectionUtils.isNotEmpty(cycleBizItemIds)) {
                getBillBizDataCycle(entryItemTable, currentDataEntityId, empPosOrgRelId, cycleBizItemIds, isAddEntryShowForm);
            }
            List<Long> needRemoveItemIdList = BizDataHelper.getNeedRemoveItemIdList(bizItemColl, bizDataMaxInputTimeMap,
                itemAndBizDataMap, entryItemTable, empPosOrgRelId);
            // Items the helper lists as full are dropped, and the rest form the in-filter.
            filterItemList.removeAll(needRemoveItemIdList);
            qFilter = new QFilter("id", "in", filterItemList);
        }
        beforeF7SelectEvent.addCustomQFilter(qFilter);
        // 业务项目数据权限
        QFilter bizitemFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                RequestContext.get().getCurrUserId(),
                "0NXW1VOPH+QV", "hpdi_bizdatabillent",
                "bizitem", "47150e89000000ac");
        logger.info("getDataRuleForBdProp.hpdi_bizdatabillent.bizitem addBizitemFilter...{}", bizitemFilter);
        // The bizitem data permission rule is added on top of the count filter.
        beforeF7SelectEvent.addCustomQFilter(bizitemFilter);
    }

    private Long getBizItemGroupIdByBillId(Long bizDataBillId) {
        // Throws when the bill no longer exists.
        DynamicObject dynamicObject = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOriginalOne("bizitemgroup.id", bizDataBillId);
        if (null == dynamicObject) {
            throw new KDBizException(ResManager.loadKDString("数据不存在，可能已删除，请刷新列表重试。",
                    "BizDataBillEntryPlugin_59", "swc-hpdi-formplugin"));
        }
        return dynamicObject.getLong("bizitemgroup.id");
    }

    private Long getBizItemGroupId(Object param) {
        // Resolves the template id. An opened bill, with pkId set, reads it from the database; a
        // new bill takes bizItemGroupId, then bizitemgroup, from its parameters; other show
        // parameters take bizItemGroupId only. The result, even null, is stored back on the view's
        // show parameter.
        Long bizItemGroupId = null;
        if (param instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter)param;
            Object pkIdObj = billShowParameter.getPkId();
            if (pkIdObj != null) {
                Long bizDataBillId = Long.parseLong(String.valueOf(pkIdObj));
                bizItemGroupId = getBizItemGroupIdByBillId(bizDataBillId);
            } else {
                bizItemGroupId = (Long)billShowParameter.getCustomParam("bizItemGroupId");
                if (bizItemGroupId == null) {
                    bizItemGroupId = (Long)billShowParameter.getCustomParam("bizitemgroup");
                }
            }
        } else if (param instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)param;
            bizItemGroupId = (Long)formShowParameter.getCustomParam("bizItemGroupId");
        }
        if (getView() != null) {
            getView().getFormShowParameter().setCustomParam("bizItemGroupId", bizItemGroupId);
        }
        return bizItemGroupId;
    }

    /**
     * 将单据中该任职经历下循环业务项目的分录数据按任职经历、业务项目收集到表中
     *
     * @param dataEntityItemTable
     * @param bizDataBillId
     * @param empPosOrgRelId
     * @param cycleBizItemIds
     * @param isAddEntryShowForm
     */
    private void getBillBizDataCycle(Table<Long, Long, List<DynamicObject>> dataEntityItemTable,
        Long bizDataBillId, Long empPosOrgRelId, List<Long> cycleBizItemIds, boolean isAddEntryShowForm) {
        // Collects this bill's stored rows for the given employment record and cyclic items into
        // the table under (empPosOrgRelId, itemId). Outside the new entry form, rows pending
        // deletion are left out, and rows edited on screen are replaced by their cached versions,
        // with the item id read from the cached row.
        QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
        qFilter.and("empposorgrel", "=", empPosOrgRelId);
        qFilter.and("entryentity.bizitem", "in", cycleBizItemIds);
        // 非新增分录界面时，排除已删除的行
        if (!isAddEntryShowForm) {
            String deleteEntryIdsStr = this.getView().getPageCache().get("deleteentryids");
            if (null != deleteEntryIdsStr) {
                // deleteentryids is comma-joined, so 101,103 excludes those two row ids.
                String[] deleteEntryIdStrArray = deleteEntryIdsStr.split(",");
                List<Long> deleteEntryIds = new ArrayList<>(deleteEntryIdStrArray.length);
                for (String entryId : deleteEntryIdStrArray) {
                    deleteEntryIds.add(Long.valueOf(entryId));
                }
                qFilter.and("id", "not in", deleteEntryIds);
            }
        }
        DynamicObjectCollection dys = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOriginalCollection(
                "id, bizdatabillid, bizdatacode, empposorgrel, entryentity.bizitem.id", qFilter.toArray());
        if (CollectionUtils.isEmpty(dys)) {
            return;
        }
        // 已修改的分录取缓存中的数据
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
        // Changed row ids live in an app cache named per bill id, and each changed row is stored
        // under its own id as a compressed Base64 string.
        Set<Long> changedEntryIds =
            (Set<Long>) appCache.get("changed_entry_id_collection", HashSet.class);

        List<DynamicObject> bizItemList = null;
        for (DynamicObject dy : dys) {
            Long bizItemId = dy.getLong("entryentity.bizitem.id");
            DynamicObject entryRow = dy;
            if (!isAddEntryShowForm) {
                boolean isChangedRow = CollectionUtils.isNotEmpty(changedEntryIds)
                    && changedEntryIds.contains(dy.getLong("id"));
                if (isChangedRow) {
                    entryRow = DynamicObjectCompressUtil.decompressFromBase64(appCache.get(String.valueOf(dy.getLong("id")),
                        String.class));
                    bizItemId = entryRow.getLong("bizitem.id");
                }
            }
            // Rows without an item id are not counted.
            if (null == bizItemId || bizItemId == 0) {
                continue;
            }
            // The existing list for the pair is extended, so rows already put there by
            // getCurrentDataEntityItemMap stay.
            bizItemList = dataEntityItemTable.get(empPosOrgRelId, bizItemId);
            if (bizItemList == null) {
                bizItemList = new ArrayList<>();
            }
            bizItemList.add(entryRow);
            dataEntityItemTable.put(empPosOrgRelId, bizItemId, bizItemList);
        }
    }

    /**
     * 移除已删除分录的数据缓存
     * 
     * @param formOperate
     */
    private void deleteUpdateEntryToCache(FormOperate formOperate) {
        // Parses the operation's comma-joined ids and has the helper drop their cached entry data
        // for this bill; when the option has no value, there is nothing to drop.
        String deleteEntryIdsStr = formOperate.getOption().getVariableValue("deleteentryids", null);
        if (null == deleteEntryIdsStr) {
            return;
        }
        String[] deleteEntryIdStrArray = deleteEntryIdsStr.split(",");
        List<Long> deleteEntryIds = new ArrayList<>(deleteEntryIdStrArray.length);
        for (String entryId : deleteEntryIdStrArray) {
            deleteEntryIds.add(Long.valueOf(entryId));
        }
        BizDataBillEntryHelper.removeEntryDataCache(false, this.getModel().getDataEntity().getLong("id"), deleteEntryIds);
    }

    private void setUserDefinedColor(int rowIndex) {
        // rowIndex starts at the page's absolute first row and grows by one per model row. The
        // error and approval columns of each row get the fixed style, and bizdatastatus does too
        // when its value is "2". Starting from 100, the third row is styled as row 102.
        DynamicObjectCollection bizDataBillEntry = this.getModel().getEntryEntity("entryentity");
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        for (DynamicObject bizDataDy : bizDataBillEntry) {
            SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "dataapprovestatus", "#FD6C6A");
            SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "errormsg", "#FD6C6A");
            SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "submiterror", "#FD6C6A");
            String bizDataStatus = bizDataDy.getString("bizdatastatus");
            if ("2".equals(bizDataStatus)) {
                SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "bizdatastatus", "#FD6C6A");
            }
            rowIndex++;
        }
    }

    /**
     * 删除分录中缓存的已删除行
     */
    private void clearDeletedEntryEntities() {
        // Deletes the model rows whose ids are in the cached deleteentryids, all in one call with
        // their row indexes: ids 5,9 over rows with ids 3, 5 and 9 delete rows 1 and 2.
        String deleteentryidsCache = this.getView().getPageCache().get("deleteentryids");
        if (!SWCStringUtils.isEmpty(deleteentryidsCache)) {
            String[] deleteIdArr = deleteentryidsCache.split(",");
            Set<Long> deleteIds =
                Arrays.stream(deleteIdArr).map(item -> Long.valueOf(item))
                    .collect(Collectors.toSet());
            DynamicObjectCollection dyCol = getModel().getEntryEntity("entryentity");
            List<Integer> rowIndexs = new ArrayList<>();
            int index = 0;
            for (DynamicObject dy : dyCol) {
                if (deleteIds.contains(dy.getLong("id"))) {
                    rowIndexs.add(index);
                }
                index++;
            }
            if (CollectionUtils.isNotEmpty(rowIndexs)) {
                getModel().deleteEntryRows("entryentity", rowIndexs.stream().mapToInt(Integer::valueOf).toArray());
            }
        }
    }

    /**
     * 获取业务数据规则中填写方式为2的字段
     * 
     * @param bizDataObjRuleId
     * @return
     */
    private Set<String> getObjRuleNotFillInFields(Long bizDataObjRuleId) {
        // Returns the column keys of rule fields whose fillmode is "2", taken from the given rule,
        // or from the default rule when the id is null or 0. adminorg becomes entadminorg,
        // matching that column's key, and dotted names go through getNewKey.
        Set<String> notFillInFields = new HashSet<>(16);
        DynamicObject bizDataRuleObj;
        if (null != bizDataObjRuleId && 0 != bizDataObjRuleId) {
            bizDataRuleObj = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne(bizDataObjRuleId);
        } else {
            bizDataRuleObj = BizDataHelper.queryDefaultBizDataObjRule();
        }
        DynamicObjectCollection bizDataRuleFields = bizDataRuleObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject field : bizDataRuleFields) {
            if (!"2".equals(field.getString("fillmode"))) {
                continue;
            }
            String fieldKey = field.getString("bizobjruleconf.dbname");
            if ("adminorg".equals(fieldKey)) {
                fieldKey = "entadminorg";
            }
            if (fieldKey.contains(".")) {
                fieldKey = BizDataBillEntryHelper.getNewKey(fieldKey);
            }
            notFillInFields.add(fieldKey);
        }
        return notFillInFields;
    }

    private List<Long> getMulBizItemIds(Object param) {
        // An opened bill reads its items from the database, and a new bill takes mulBizItemIds
        // from its parameters or keeps an empty list. For other show parameters the parameter
        // value is returned as it is, possibly null, which initBizItemsAndBizDataRuleFields treats
        // like an empty list.
        List<Long> mulBizItemIds = new ArrayList<>(10);
        if (param instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) param;
            Object pkIdObj = billShowParameter.getPkId();
            if (pkIdObj != null) {
                Long bizDataBillId = Long.parseLong(String.valueOf(pkIdObj));
                mulBizItemIds = getMulBizItemByBillId(bizDataBillId);
            }
            else if (billShowParameter.getCustomParams().containsKey("mulBizItemIds")) {
                mulBizItemIds = ((List<Long>)billShowParameter.getCustomParam("mulBizItemIds"));
            }
        } else if (param instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)param;
            mulBizItemIds = (List<Long>)formShowParameter.getCustomParam("mulBizItemIds");
        }
        return mulBizItemIds;
    }

    private List<Long> getMulBizItemByBillId(Long bizDataBillId) {
        // Ids of the bill's stored mulbizitem values in collection order; empty when none are
        // stored.
        List<Long> mulBizItemIds = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "=", bizDataBillId);
        DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("mulbizitem", new QFilter[] {
                filter});
        MulBasedataDynamicObjectCollection bizItemColl =
                (MulBasedataDynamicObjectCollection) bizDataBill.get("mulbizitem");
        if (CollectionUtils.isNotEmpty(bizItemColl)) {
            mulBizItemIds = bizItemColl.stream().map(item -> item.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        }
        return mulBizItemIds;
    }

    private String replaceFileNameIllegalCharacter(String fileName) {
        // Replaces each character that file names may not contain with '-', so a template name
        // A/B:C becomes A-B-C.
        for (char ch : FILE_NAME_ILLEGAL_CHARACTERS) {
            if (fileName.contains(String.valueOf(ch))) {
                fileName = fileName.replace(ch, REPLACE_CHARACTER);
            }
        }
        return fileName;
    }

    private Map<String, Object> getCustomParamsWithBillPageId(Object param) {
        // Works on the map returned for the show parameter's custom parameters. The bill page id
        // is added as bizDataBillPageId from the form's own page when the form is
        // hpdi_bizdatabill, and from the parent page when the parent is; if both hold, the parent
        // page wins. Other sources get a new empty map.
        Map<String, Object> params = new HashMap<>(16);
        if (param instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)param;
            params = formShowParameter.getCustomParams();
            // 记录单据页面ID，用于取单据页面缓存
            if ("hpdi_bizdatabill".equals(formShowParameter.getFormId())) {
                params.put("bizDataBillPageId", formShowParameter.getPageId());
            }
            if ("hpdi_bizdatabill".equals(formShowParameter.getParentFormId())) {
                params.put("bizDataBillPageId", formShowParameter.getParentPageId());
            }
        }
        return params;
    }

    private void initBizItemsAndBizDataRuleFields(IFormView view, Map<String, Object> params,
        DynamicObject bizItemGroup, List<Long> mulBizItemIds, List<DynamicObject> bizItems,
        DynamicObjectCollection bizDataRuleFields) {
        // Fills the two output lists from the first source that has both values: the bill page
        // cache, then the parameters, then the template. From the template, items are those in
        // mulBizItemIds, ordered as listed there: ids 30, 10 over template items 10, 20, 30 give
        // 30, 10. A null or empty id list takes all template items.
        if (null != view) {
            IPageCache pageCache = BizDataBillEntryHelper.getBizDataBillPageCache(view);
            String bizItemsStr = pageCache.get("bizItems");
            String bizDataRuleFieldsStr = pageCache.get("entryBizDataObjRule");
            if (SWCStringUtils.isNotEmpty(bizItemsStr) && SWCStringUtils.isNotEmpty(bizDataRuleFieldsStr)) {
                bizItems.addAll((Collection) SerializationUtils.deSerializeFromBase64(bizItemsStr));
                bizDataRuleFields.addAll((Collection) SerializationUtils.deSerializeFromBase64(bizDataRuleFieldsStr));
                return;
            }
        }
        if (MapUtils.isNotEmpty(params)) {
            Object bizItemsObj = params.get("bizItems");
            Object bizDataRuleFieldsObj = params.get("entryBizDataObjRule");
            if (null != bizItemsObj && null != bizDataRuleFieldsObj) {
                bizItems.addAll((List) SerializationUtils.deSerializeFromBase64(String.valueOf(bizItemsObj)));
                bizDataRuleFields.addAll((DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(String.valueOf(bizDataRuleFieldsObj)));
                return;
            }
        }
        // 获取业务数据模板的业务数据规则
        DynamicObject bizDataRuleObj = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(bizItemGroup);
        bizDataRuleFields.addAll(bizDataRuleObj.getDynamicObjectCollection("entryentity"));

        // 取业务数据模板中在多选业务项目内的业务项目
        DynamicObjectCollection bizItemColl = bizItemGroup.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(mulBizItemIds)) {
            bizItems.addAll(bizItemColl.stream()
                    .filter(item -> mulBizItemIds.contains(item.getLong("bizitem.id")))
                    .sorted((item1, item2) -> {
                        // 排序后bizItems 的顺序与 mulbizitem 中的顺序相同
                        int index1 = mulBizItemIds.indexOf(item1.getLong("bizitem.id"));
                        int index2 = mulBizItemIds.indexOf(item2.getLong("bizitem.id"));
                        return index1 - index2;
                    }).collect(Collectors.toList()));
        } else {
            // 未指定多选业务项目时，用业务数据模板的全部业务项目
            bizItems.addAll(bizItemColl);
        }
    }

    private void beforeShowBizDataDim(BeforeF7SelectEvent arg) {
        // 业务数据维度的组织与当前单据组织一致
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        // Dimensions must belong to the bill's org; a non-null permission set narrows them
        // further, while a null set adds no id filter.
        QFilter filter = new QFilter("org.id", "=", orgId);
        arg.addCustomQFilter(filter);
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper
            .getBizDataDimSetByPermItem("0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac");
        if (null != bizDataDimIds) {
            QFilter bizDataDimFilter = new QFilter("id", "in", bizDataDimIds);
            arg.addCustomQFilter(bizDataDimFilter);
        }
        // The dimension list shows only these columns and allows a single selection.
        String showColumnKeys = "fseq,number,name,description";
        ListShowParameter listShowParameter = (ListShowParameter)arg.getFormShowParameter();
        listShowParameter.setCustomParam("showColumnKeys", showColumnKeys);
        listShowParameter.setMultiSelect(false);

    }

}
