/*
 * Shows business data records as a wide list, with one extra column for each business item in the
 * group chosen on the parent page. The group id, the selected item ids and a rollback flag are
 * read from an app cache keyed by this page's id. These cached values must be written before the
 * list loads. A cloned entity type gets a non-persisted property per item, item columns are
 * inserted after the standard ones, and a custom data provider fills row values through the
 * horizon record service. In rollback mode rows are limited to record ids passed by the parent,
 * and a usage status column is added.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.ListVisible;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hpdi.business.bizdata.herizonlist.BizDataHorizonRecordHelper;
import kd.swc.hpdi.business.bizdata.herizonlist.BizDataHorizonRecordService;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 *  业务数据提报 - 业务数据 - 业务数据列表
 */
public class BizDataRecordBasePlugin extends SWCDataBaseList {
    public final Log log = LogFactory.getLog(BizDataRecordBasePlugin.class);
    private static final String CLOSE_LABEL = "donothing_close";//关闭
    private static final String BIZITEMGROUP = "bizitemgroup";
    /**
     * Group detail keyed by item group id, shared by addMainEntityType and buildBizDataCloumns so
     * the helper lookup normally runs once per group for this plugin instance; a null lookup
     * result gives a null get, so it is fetched again on the next call.
     */
    private Map<Long, DynamicObject> cacheBizItemMap = new HashMap<>(16);    // 缓存业务项组明细数据
    /**
     * Filled lazily by getCacheDataTypeMap with data type id to storage type; stays null until the
     * first successful load.
     */
    private Map<Long, String> cacheDataTypeMap;
    private static final int TEXT_DEFAULT_LENGTH = 1000;
    private static final int NUM_DEFAULT_LENGTH = 10;
    private static final String KEY_BILL_LIST_AP = "billlistap";
    /**
     * Built once by createBillList and returned on later control requests for the same key.
     */
    private BizDataEntityTypeBillList billList;
    public static final Integer PAGE_SIZE = 100;
    public static final int ROW_ACCESS_WINDOWS_SIZE = BizDataRecordBasePlugin.PAGE_SIZE;
    public static final String CACHE_CALTABLE_EXPORT_KEY = "SWC_CALTABLE_%s";
    public static final int MAX_EXPORT_AWAIT_MINUTES = 30;
    public static final String KEY_USAGESTATUS = "usagestatus";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the close operation key acts here, closing this view and its parent; every other
        // operation passes through unchanged.
        final FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (SWCStringUtils.equals(operateKey, CLOSE_LABEL)) {
            pageCloseEvent();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Stores the merged filters, with the permission dimension filter appended, in the page
        // cache before any early return, so even the no-parent case leaves a cached filter list.
        cacheColumnFilter(event);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            // 没有父页面时不显示任何数据
            event.getQFilters().add(new QFilter("1", "!=", 1));
            return;
        }
        // Rollback pages select rows by the record ids the parent passed, not by item group; when
        // the parent passes no ids, no id filter is added here.
        if (parentViewIsRollBack()) {
            List<Long> bizDataRecordIds = getBizDataRecordIds();
            if (CollectionUtils.isNotEmpty(bizDataRecordIds)) {
                event.getQFilters().add(new QFilter("id", "in", bizDataRecordIds));
            }
        } else {
            // The parent's group value only decides whether any data is shown; the group id used
            // in the filter comes from the app cache entry for this page, which can differ from
            // the parent field if the cache was not refreshed.
            DynamicObject bizItemGroupObj = (DynamicObject) parentView.getModel().getValue(BIZITEMGROUP);
            if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
                // 业务项组为空时不显示任何数据
                event.getQFilters().add(new QFilter("1", "!=", 1));
            } else {
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                Long bizItemGroupId = appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
                event.getQFilters().add(new QFilter(BIZITEMGROUP, "=", bizItemGroupId));
            }
            cacheColumnFilter(event);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 取出高级列表默认标准列,然后加入业务字段列
        List<IListColumn> columns = args.getListColumns();
        // Keeps the first 21 standard columns, then adds the selected item columns, then the
        // remaining standard columns.
        List<IListColumn> newColumns = buildBizDataCloumns(columns);
        args.setListColumns(newColumns);
        // 有效期字段设置不显示
        args.getListColumn("expirydate").setVisible(ListVisible.NOT.getVisible());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so that each loaded page also carries the business item
        // values for its rows.
        args.setListDataProvider(new BizDataRecordLoadDataImpl());
    }

    /**
     * 改变列表中的业务数据内容
     */
    public class BizDataRecordLoadDataImpl extends ListDataProvider {
        /**
         * Set when the platform asks for primary keys only for select-all; that load's getData
         * returns raw rows without item values, and the next load starts with the flag cleared.
         */
        boolean isSelectAllRows = false;

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            isSelectAllRows = false;
            DynamicObjectCollection bizDataRecordDatas = super.getData(start, limit);
            // Empty pages and key-only loads skip enrichment entirely.
            if (bizDataRecordDatas == null || bizDataRecordDatas.size() == 0 || isSelectAllRows) {
                return bizDataRecordDatas;
            }
            // Reference base data caching is turned off while rows are enriched and turned back on
            // before returning, also when the enrichment fails.
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            try {
                // Adds the item properties to the rows' own type so the service can set values under
                // the lower-cased item numbers; the row type must be a MainEntityType for this cast.
                addMainEntityType((MainEntityType)bizDataRecordDatas.getDynamicObjectType());

                BizDataHorizonRecordService service = new BizDataHorizonRecordService();
                Map<Long, String> dataTypeMap = getCacheDataTypeMap();
                // The service fills item values into the given rows in place, using the data type map
                // to tell how each value is stored.
                service.getBizDataRecordDatas(bizDataRecordDatas, dataTypeMap);

                if (parentViewIsRollBack()) {
                    // The usage status map comes from this view's own "usageStatus" custom parameter
                    // and is null when the opener did not pass it.
                    service.setBizDataRecordUsageStatus(bizDataRecordDatas, getUsageStatus());
                }
            } finally {
                CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
            }
            return bizDataRecordDatas;
        }

        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            // 全选时只取主键，跳过业务字段查询
            isSelectAllRows = true;
            return true;
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        // Swaps in the cloned type with item properties so the list model knows the dynamic fields
        // before columns and data are built.
        args.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        // Only the bill list with key billlistap is replaced; any other key keeps the control the
        // base class supplied.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * Builds the custom bill list once, bound to the extended entity type and this list view, and
     * swaps it into the root control tree so the view uses it instead of the designed control with
     * the same key.
     */
    protected BillList createBillList(String key) {
        if (this.billList != null) {
            return this.billList;
        }
        BizDataEntityTypeBillList billListAp = new BizDataEntityTypeBillList(getEntityType());
        // 设置列表标识
        billListAp.setKey(key);
        // 设置实体标识
        billListAp.setEntityId("hpdi_bizdatarecord");
        // 设置单据标识
        ListView listView = (ListView) getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        this.billList = billListAp;
        Container rootControl = (Container) getView().getRootControl();
        // Without this replacement the view would still hold the designed control and would never
        // use the extended entity type.
        replaceBillList(rootControl.getItems(), this.billList);

        return this.billList;
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (SWCStringUtils.equals("applyno", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView) getView();
            // The clicked record is identified by the focused row's primary key.
            Long id = (Long) listView.getFocusRowPkId();
            DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.queryOne("applyno", id);
            if (SWCObjectUtils.isEmpty(bizData)) {
                getView().showErrorNotification(ResManager.loadKDString("关联单据不存在", "BizDataRecordBasePlugin_0", "swc-hpdi-formplugin",
                        new Object[0]));
                return;
            }
            DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, org.id",
                    new QFilter[]{new QFilter("billno", "=", bizData.getString("applyno"))});
            if (bizDataBill == null) {
                getView().showErrorNotification(ResManager.loadKDString("关联单据不存在", "BizDataRecordBasePlugin_0", "swc-hpdi-formplugin",
                        new Object[0]));
                return;
            }
            // Permission is checked against the org of the linked bill, not against the record
            // shown in the list.
            if (!BizDataHelper.hasOrgPermission(bizDataBill.getLong("org.id"))) {
                getView().showErrorNotification(ResManager.loadKDString("您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", "BizDataList_10", "swc-hpdi-formplugin",
                        new Object[0]));
                return;
            }
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("hpdi_bizdatabill");
            parameter.setPkId(bizDataBill.getLong("id"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Replaces a child whose key matches and stops scanning that level. Nested containers are
     * searched recursively, and a replacement inside one does not stop the scan of the enclosing
     * list.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Clones the cached record metadata so added item properties do not change the shared cached
     * type. Falls back to the uncloned cached type when cloning fails, when no group id is cached,
     * or when the group has no items.
     */
    private MainEntityType getEntityType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hpdi_bizdatarecord");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e) {
            log.error("getNewEntityType: ",  e);
        }
        if (mainEntityType == null) {
            return mainType;
        } else {
            MainEntityType returnEntityType = addMainEntityType(mainEntityType);
            if (returnEntityType == null) {
                return mainType;
            }

            return returnEntityType;
        }
    }

    /**
     * Returns null when no group id is cached or the group detail or its entries are empty;
     * otherwise it adds properties to the given type and returns that same object. getData ignores
     * the return value and relies only on this in-place change.
     */
    private MainEntityType addMainEntityType(MainEntityType mainEntityType) {
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        if (bizItemGroupId == null) {
            return null;
        }
        BizDataHorizonRecordHelper bizDataHorizonRecordHelper = new BizDataHorizonRecordHelper();
        DynamicObject bizItemGroupDetailObj = cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataHorizonRecordHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return null;
        }

        // 构建列数据明细
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if (bizItemColl == null || bizItemColl.size() == 0) {
            return null;
        }

        Map<Long, String> dataTypeMap = getCacheDataTypeMap();

        for (DynamicObject bizItemEntryObj : bizItemColl) {
            DynamicObject bizItemObj  = bizItemEntryObj.getDynamicObject("bizitem");
            // Each entry must carry a bizitem with a datatype; a data type id missing from the map
            // yields a null type, and addBizItemProp then adds nothing.
            DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            addBizItemProp(bizItemObj, dataType, mainEntityType);
        }
        // Adds the usagestatus text property only in rollback mode, matching the column inserted
        // by buildBizDataCloumns.
        if (parentViewIsRollBack()) {
            LocaleString usageStatusName = new LocaleString(ResManager.loadKDString("算薪使用状态",
                "BizDataRecordBasePlugin_5", "swc-hpdi-formplugin", new Object[0]));
            TextProp property = new TextProp();
            property.setName(KEY_USAGESTATUS);
            property.setDisplayName(usageStatusName);
            mainEntityType.addProperty(property);
        }
        return mainEntityType;
    }

    /**
     * Property names are the lower-cased item number, the same key addBizItemColumns gives the
     * column. Every property is marked dbIgnore so no database column is expected. Unmatched data
     * types add no property.
     */
    private void addBizItemProp(DynamicObject bizItemObj, String dataType, DynamicObjectType mainEntityType) {
        String bizItemNumber = bizItemObj.getString("number");
        String bizItemName = bizItemObj.getString("name");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            // A datalength of 0 falls back to 1000, so 0 gives 1000 and 200 gives 200.
            property.setMaxLenth((bizItemObj.getInt("datalength") == 0 ? TEXT_DEFAULT_LENGTH : bizItemObj.getInt("datalength")));
            mainEntityType.addProperty(property);
        } else if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalProp property = new DecimalProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            // 精度固定为23，未设置小数位时默认取NUM_DEFAULT_LENGTH
            property.setPrecision(23);
            String scalelimit = bizItemObj.getString("scalelimit");

            if (SWCStringUtils.isEmpty(scalelimit)) {
                property.setScale(NUM_DEFAULT_LENGTH);
            } else {
                // A scalelimit of "2" gives scale 2, while an empty value gives 10; a non-numeric
                // value makes parseInt throw.
                property.setScale(Integer.parseInt(scalelimit));
            }
            property.setZeroShow(true);
            // Zero values are shown, and the value may stay null when no data exists for the row.
            property.setEnableNull(true);
            mainEntityType.addProperty(property);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            DateProp property = new DateProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            mainEntityType.addProperty(property);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // Amount items are held as text capped at 50 characters, not as decimals.
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            property.setMaxLenth(50);
            mainEntityType.addProperty(property);
        }
    }
    /**
     * 创建业务数据字段
     * @param columns 列表默认的标准列
     * @return 返回新的所有列(旧的标准字段列+业务字段列)
     */
    private List<IListColumn> buildBizDataCloumns(List<IListColumn> columns) {
        List<IListColumn> newColumns = new ArrayList<>(10);
        // 保持默认的列不变
        int index;
        // Copies standard columns 0 to 20 in order, so the list must hold at least 21 entries;
        // index ends at 21 and is reused by the later loop for the rest.
        for (index = 0; index <= 20; index++) {
            newColumns.add(columns.get(index));
        }
        BizDataHorizonRecordHelper bizDataHorizonRecordHelper = new BizDataHorizonRecordHelper();
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        String mulBizItemIdStr = appCache.get(getView().getPageId() + "_mulbizitemid", String.class);
        // With no cached group or selection, the original list is returned unchanged and the
        // copied prefix is discarded.
        if (bizItemGroupId == null || mulBizItemIdStr == null) {
            return columns;
        }
        // The selected item ids are a Base64-serialized list under the page's "_mulbizitemid" key,
        // and their order sets the column order.
        List<Long> mulBizItemIds = (List<Long>) SerializationUtils.deSerializeFromBase64(mulBizItemIdStr);
        log.info("loadBizDataRecordList get result: {}", mulBizItemIds.toString());
        DynamicObject bizItemGroupDetailObj = cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataHorizonRecordHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return columns;
        }
        // 构建列数据明细
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if (bizItemColl == null || bizItemColl.size() == 0) {
            return columns;
        }

        Map<Long, String> dataTypeMap = getCacheDataTypeMap();
        // 构建业务项组中的业务项Map
        Map<Long, DynamicObject> bizItemCollMap = bizItemColl.stream().collect(Collectors.toMap(bizItem ->
            bizItem.getLong("bizitem.id"), bizItem -> bizItem, (v1, v2) -> v1));
        // Walks the selection rather than the group, so only chosen items appear, in selection
        // order; for group items A, B, C and a selection of [C, A], columns C then A follow the
        // 21st standard column. Selected ids not in the group are skipped.
        for (Long bizItemId : mulBizItemIds) {
            DynamicObject bizItemObj = bizItemCollMap.get(bizItemId);
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                continue;
            }
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemInfo)) {
                continue;
            }
            String bizItemNumber = bizItemInfo.getString("number");
            String bizItemName = bizItemInfo.getString("name");
            DynamicObject dataTypeObj = bizItemInfo.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            addBizItemColumns(bizItemNumber, bizItemName, dataType, newColumns);
        }
        boolean isRollBack = parentViewIsRollBack();
        LocaleString usageStatusName = new LocaleString(ResManager.loadKDString("算薪使用状态",
            "BizDataRecordBasePlugin_5", "swc-hpdi-formplugin", new Object[0]));
        // Appends the remaining standard columns; in rollback mode the usage status column goes
        // directly before calsalarydate.
        for (;index < columns.size(); index++) {
            if (isRollBack && "calsalarydate".equals(columns.get(index).getListFieldKey())) {
                ListColumn column = new ListColumn();
                column.setCaption(usageStatusName);
                column.setKey(KEY_USAGESTATUS);
                column.setListFieldKey(KEY_USAGESTATUS);
                newColumns.add(column);
            }
            newColumns.add(columns.get(index));
        }
        List<String> newCols = new ArrayList<>(10);
        for (IListColumn newCol : newColumns) {
            // Captions are gathered only so the final column layout can be logged.
            newCols.add(newCol.getCaption().getLocaleValue());
        }
        log.info("loadBizDataRecordList newCols result: {}", newCols.toString());
        return newColumns;
    }

    /**
     * Key and list field key are the lower-cased item number so the column binds to the property
     * from addBizItemProp. Only NUM items get a decimal column showing zeros; every other type,
     * including a null type, gets a plain column.
     */
    private void addBizItemColumns(String number, String name, String dataType, List<IListColumn> columns) {
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setCaption(new LocaleString(name));
            decimalCol.setKey(number.toLowerCase());
            decimalCol.setListFieldKey(number.toLowerCase());
            decimalCol.setZeroShow(true);
            columns.add(decimalCol);
        } else {
            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(number.toLowerCase());
            column.setListFieldKey(number.toLowerCase());
            columns.add(column);
        }
    }


    private Map<Long, String> getCacheDataTypeMap() {
        // A non-empty cached map is reused; an empty result is never cached, so the next call
        // queries again.
        if (cacheDataTypeMap != null && cacheDataTypeMap.size() > 0) {
            return cacheDataTypeMap;
        }
        BizDataHorizonRecordHelper bizDataHorizonRecordHelper = new BizDataHorizonRecordHelper();
        DynamicObject[] dataTypeArray = bizDataHorizonRecordHelper.getDataType();
        if (dataTypeArray == null || dataTypeArray.length == 0) {
            return new HashMap<>(16);
        }
        Map<Long, String> dataTypeMap = new HashMap<>(16);
        // Maps each data type's id to its storagetype string, which is compared against the
        // SWCShowType codes.
        for (DynamicObject dataTypeObj : dataTypeArray) {
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeObj.getString("storagetype");
            dataTypeMap.put(dataTypeId, dataType);
        }
        cacheDataTypeMap = dataTypeMap;
        return cacheDataTypeMap;
    }

    private void pageCloseEvent(){
        // Does nothing when there is no parent view.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            getView().close();
            parentView.close();
            // Sends the parent's pending actions, including its close, back through this view's
            // response.
            getView().sendFormAction(parentView);
        }

    }

    /**
     * Rollback mode means the app cache holds "1" under the page's "_rollbackpage" key; any other
     * value or no entry means normal mode. Filters, columns, entity type and data all read this
     * flag for the same page id.
     */
    private boolean parentViewIsRollBack() {
        boolean isRollBack = false;
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        String rollBackPage = appCache.get(getView().getPageId() + "_rollbackpage", String.class);
        if ("1".equals(rollBackPage)) {
            isRollBack = true;
        }
        return isRollBack;
    }

    private Map<String, String> getUsageStatus() {
        return (Map<String, String>) getView().getFormShowParameter().getCustomParam("usageStatus");
    }

    private List<Long> getBizDataRecordIds() {
        List<Long> bizDataRecordIds = null;
        IFormView parentView = getView().getParentView();
        // Requires a parent view whose "condition" custom parameter is present, because
        // customParam is used without a null check.
        Map<String, Object> customParam = (Map<String, Object>)parentView.getFormShowParameter().getCustomParam("condition");
        String bizDataRecordIdStr = (String) customParam.get("bizDataRecordIds");
        if (!SWCStringUtils.isEmpty(bizDataRecordIdStr)) {
            // A JSON array string such as "[101,102]" becomes [101, 102]; an empty string leaves
            // the result null, so no id filter is added.
            bizDataRecordIds = JSON.parseArray(bizDataRecordIdStr, Long.class);
        }
        return bizDataRecordIds;
    }


    /**
     * 缓存当前列表过滤条件
     * @param event 过滤事件
     */
    private void cacheColumnFilter(SetFilterEvent event) {
        // 当前过滤条件
        List<QFilter> filterList = event.getMergeQFilters();
        // The dimension filter may be null; null entries are skipped when the list is serialized
        // below.
        filterList.add(getBizDataDimFilter());

        // 判断是SSC菜单的标识
        if ("hstc".equals(getView().getFormShowParameter().getCustomParam("appid"))) {
            String sourceSSCMenu = (String) getView().getFormShowParameter().getCustomParam("sourceSSCMenu");
            if (HRStringUtils.equals(Boolean.toString(Boolean.TRUE), sourceSSCMenu)) {
                filterList.add(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
            }
        }
        if (filterList == null || filterList.size() <= 0) {
            return;
        }
        // 缓存当前过滤条件
        List<String> columnFilterList = new ArrayList<>(filterList.size());
        SWCPageCache pageCache = new SWCPageCache(getView());
        for (QFilter qFilter : filterList) {
            if (qFilter == null) {
                continue;
            }
            // 序列化当前条件
            columnFilterList.add(qFilter.toSerializedString());
        }
        // Each call overwrites the "columnFilterList" entry, so the last call wins.
        pageCache.put("columnFilterList", columnFilterList);
    }

    /**
     * Returns an id-in filter built from the permitted dimension ids, or null when the permission
     * helper returns null, in which case no dimension restriction is added.
     */
    private QFilter getBizDataDimFilter() {
        // 业务数据维度过滤条件
        QFilter dimFilter = null;
        // 安全组员工数据维度权限过滤
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV",
                "hpdi_bizdatarecord", "47150e89000000ac");
        log.info("*****************BizDataRecordBasePlugin.getBizDataDimFilter bizDataDimIds is :{}", bizDataDimIds);
        if (null != bizDataDimIds) {
            // 构造字段的过滤参数
            dimFilter = new QFilter("id", "in", bizDataDimIds);
        }
        return dimFilter;
    }
}
