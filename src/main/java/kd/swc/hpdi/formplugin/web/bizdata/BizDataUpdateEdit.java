/*
 * Drives a batch-update page for selected business data rows. Before the form opens, it reads the
 * BIZ_DATA_INFO custom parameter and picks an AbstractBizDataUpdateService by business data type.
 * That service builds the column schema, which extension plugins may add to, and then the row
 * data, and both are stored as JSON strings in the custom parameters "fieldParamMaps" and
 * "entryData". While the user edits, property changes go to date and value checks in
 * BizDataUpdateHelper, and HORIZONTAL item columns go to BizDataBillEntryCheckingHelper. The "ok"
 * button rebuilds the rows from the stored schema and calls batchSave. Closing with unsaved edits
 * asks for confirmation, and releasing the page frees the lock on the data ids listed in
 * entryData.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryExtService;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;
import kd.swc.hpdi.business.service.AbstractBizDataUpdateService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Registers itself in registerListener as the toolbar click listener and as the F7 listener for
 * the currency and calfrequency fields.
 */
public class BizDataUpdateEdit extends AbstractFormPlugin implements ItemClickListener, BeforeF7SelectListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        // 组装加工表单需要的数据
        FormShowParameter formShowParameter = preOpenFormEventArgs.getFormShowParameter();

        // These custom params are the same live map that the schema and data JSON are written back
        // into below, so later handlers read them through getFormShowParameter().
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 从自定义参数中获取参数
        Map<String, Object> bizDataInfoMap = MapUtils.getMap(customParams, "BIZ_DATA_INFO");
        // Without BIZ_DATA_INFO the form opens with no fieldParamMaps or entryData written.
        if (CollectionUtils.isEmpty(bizDataInfoMap)) {
            return;
        }
        // The same BIZ_DATA_INFO map is read again here and used only for BILL_FORM_ID, which
        // decides the second assembleSchema argument (true only for "hpdi_circlebizdata", compared
        // case-insensitively).
        Map<String, Object> bizDataInfo = (Map<String, Object>) formShowParameter.getCustomParam("BIZ_DATA_INFO");
        // 业务数据类型
        String bizDataType = MapUtils.getString(bizDataInfoMap, "BIZ_DATA_TYPE");
        // 选中的业务数据ID
        List<Long> selectIds = (List<Long>) MapUtils.getObject(bizDataInfoMap, "SELECT_DATA_IDS", Collections.emptyList());
        // Both a type and at least one selected id are needed, because the service lookup and
        // assembleData depend on them.
        if (SWCStringUtils.isEmpty(bizDataType) || CollectionUtils.isEmpty(selectIds)) {
            return;
        }

        // 业务项数据
        List<Long> itemIdList = (List<Long>) MapUtils.getObject(bizDataInfoMap, "itemIdList", Collections.emptyList());

        // 获取业务数据更新服务
        AbstractBizDataUpdateService bizDataUpdateService = BizDataHelper.getBizDataUpdateService(bizDataType);

        // 组装表格的字段
        List<Map<String, Object>> entrySchema = bizDataUpdateService.assembleSchema(itemIdList, "hpdi_circlebizdata".equalsIgnoreCase(MapUtils.getString(bizDataInfo, "BILL_FORM_ID")));

        // 二开返回的字段放入组装字段中
        List<Map<String, Object>> extEntrySchema = invokeAfterAddFieldContainer(entrySchema, customParams);
        // Extension fields go after the standard ones. The standard maps were already changed in
        // place by convertSchema and so also carry a "datatype" entry when serialized.
        entrySchema.addAll(extEntrySchema);

        // 填入schema
        formShowParameter.getCustomParams().put("fieldParamMaps", JSON.toJSONString(entrySchema));
        // 填入数据
        List<Map<String, Object>> entryData = bizDataUpdateService.assembleData(selectIds, entrySchema, itemIdList);
        // Rows are built against the combined schema. pageRelease later reads each row's
        // "data.dataid" from this JSON to release locks.
        formShowParameter.getCustomParams().put("entryData", JSON.toJSONString(entryData));
    }

    /**
     * Converts each standard column's columnType to a datatype, fires the afterAddFieldContainer
     * extension point with those columns, and turns the fields the extension put into
     * getFieldParamMaps back to columnType form. Only the extension's added fields are returned;
     * empty input or no added fields gives an immutable empty list.
     */
    private List<Map<String, Object>> invokeAfterAddFieldContainer(List<Map<String, Object>> entrySchema, Map<String, Object> customParams) {
        if (CollectionUtils.isEmpty(entrySchema)) {
            return Collections.emptyList();
        }

        // 转换字段类型
        List<Map<String, Object>> tempSchema = entrySchema.stream().map(this::convertSchema).collect(Collectors.toList());

        // 构造事件上下文
        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        // Tells the extension that the event comes from this update page.
        event.getCustomParams().put("OPERATE_SRC", "page_update");
        // bizItemGroupId is read from the top-level custom params, not from BIZ_DATA_INFO.
        Long bizItemGroupId = MapUtils.getLong(customParams, "bizItemGroupId");
        // 从自定义参数中获取参数
        Map<String, Object> bizDataInfo = (Map<String, Object>) customParams.getOrDefault("BIZ_DATA_INFO", Collections.emptyMap());
        event.getStdFieldParamMaps().addAll(tempSchema);
        // 业务数据类型
        if ("HORIZONTAL".equalsIgnoreCase(MapUtils.getString(bizDataInfo, "BIZ_DATA_TYPE"))) {
            // The group id is passed to the extension only for HORIZONTAL data and only when it is
            // present.
            if (bizItemGroupId != null) {
                event.getCustomParams().put("bizItemGroupId", bizItemGroupId);
            }
        }

        // BizDataBillEntryExtService is given as the proxy's default instance. The lambda returns
        // null because results come back through the event, not the return value.
        HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(new BizDataBillEntryExtService(), IBizDataBillEntryExtService.class, "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService#afterAddFieldContainer", null);
        hrPluginProxy.callReplaceIfPresent(item -> {
            item.afterAddFieldContainer(event);
            return null;
        });
        // Added fields are read from getFieldParamMaps, which is separate from the
        // getStdFieldParamMaps list filled above.
        List<Map<String, Object>> fieldParamMaps = event.getFieldParamMaps();
        // 二开未返回字段则返回空
        if (CollectionUtils.isEmpty(fieldParamMaps)) {
            return Collections.emptyList();
        }
        // 构造返回结果
        return fieldParamMaps.stream().map(this::parseSchema).collect(Collectors.toList());
    }

    /**
     * Changes the given map in place: "datatype" is looked up by columnType in DATA_TYPE_MAP, and
     * a missing or unknown columnType falls back to the literal "1030_S".
     */
    private Map<String, Object> convertSchema(Map<String, Object> item) {
        Map<String, String> dataTypeMap = BizDataUpdateHelper.DATA_TYPE_MAP;
        item.put("datatype", MapUtils.getString(dataTypeMap, MapUtils.getString(item, "columnType"), "1030_S"));
        return item;
    }

    /**
     * Inverts DATA_TYPE_MAP to datatype→columnType, rebuilt on every call. When two column types
     * share a datatype, the first one met in entrySet order wins, so the reverse mapping can
     * differ from the original columnType. An unknown or missing datatype becomes "TEXT".
     */
    private Map<String, Object> parseSchema(Map<String, Object> item) {
        Set<Map.Entry<String, String>> entries = BizDataUpdateHelper.DATA_TYPE_MAP.entrySet();
        Map<String, String> dataTypeMap = entries.stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (oldValue, newValue) -> oldValue));
        item.put("columnType", MapUtils.getString(dataTypeMap, MapUtils.getString(item, "datatype"), "TEXT"));
        return item;
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar is used without a null check, while the two F7 fields below may be missing
        // from the layout.
        Toolbar toolBar = this.getControl("toolbarap");
        // 工具栏添加点击事件
        toolBar.addItemClickListener(this);

        BasedataEdit currency = this.getView().getControl("currency");
        if (currency != null) {
            currency.addBeforeF7SelectListener(this);
        }

        BasedataEdit frequency = this.getView().getControl("calfrequency");
        if (frequency != null) {
            frequency.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getDataEntity(true) loads entry rows as well. The header bizitemgroup set here is what
        // propertyChanged uses to build the HORIZONTAL item map.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // With no rows, the header group stays unset.
        if (CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        this.getModel().setValue("bizitemgroup", entryEntity.get(0).getLong("bizitemgroup.id"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // "cancel" and "ok" are checked separately, and any other toolbar key does nothing here.
        String itemKey = evt.getItemKey();
        // 取消
        if ("cancel".equalsIgnoreCase(itemKey)) {
            // The parent gets "cancel" before the close request.
            this.getView().returnDataToParent("cancel");
            this.getView().close();
        }
        // 确认
        if ("ok".equalsIgnoreCase(itemKey)) {
            // Without a business data type, "ok" silently does nothing.
            if (SWCStringUtils.isEmpty(bizDataType())) {
                return;
            }
            AbstractBizDataUpdateService bizDataUpdateService = BizDataHelper.getBizDataUpdateService(bizDataType());
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            List<Long> itemIdList = getItemIdList(customParams);
            // Each row map sent to batchSave is keyed by the schema "key" values. The result map
            // is read for "success" and "errorMsg".
            Map<String, Object> resultMap = bizDataUpdateService.batchSave(getResultData(), itemIdList);

            // A missing "success" entry counts as failure.
            Boolean success = MapUtils.getBoolean(resultMap, "success", Boolean.FALSE);
            if (!success) {
                Object errorMsg = MapUtils.getObject(resultMap, "errorMsg");
                // A map of message lists is flattened into one error notice, for example {a:[x,y],
                // b:[z]} becomes "x", "y" and "z" on separate lines. Any other value is shown as a
                // tip, and an absent message shows as "null".
                if (errorMsg instanceof Map) {
                    this.getView().showErrorNotification(((Map<?, List<String>>) errorMsg).values().stream().flatMap(Collection::stream).collect(Collectors.joining(System.lineSeparator())));
                } else {
                    this.getView().showTipNotification(String.valueOf(errorMsg));
                }
                return;
            }

            // The page stays open after a successful save. Clearing the changed flag stops
            // beforeClosed from asking again.
            this.getView().returnDataToParent("ok");
            // 已保存
            this.getModel().setDataChanged(false);
            // 提示
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizDataUpdateEdit_3", "swc-hpdi-formplugin", new Object[0]));
        }
    }

    /**
     * Never returns null: a missing BIZ_DATA_INFO, a missing list or an empty list all give an
     * immutable empty list.
     */
    private List<Long> getItemIdList(Map<String, Object> customParams) {
        Map<String, Object> bizDataInfoMap = MapUtils.getMap(customParams, "BIZ_DATA_INFO");
        // 如果没有业务数据信息
        if (CollectionUtils.isEmpty(bizDataInfoMap)) {
            return Collections.emptyList();
        }
        // 业务项数据
        List<Long> itemIdList = (List<Long>) MapUtils.getObject(bizDataInfoMap, "itemIdList", Collections.emptyList());
        if (CollectionUtils.isEmpty(itemIdList)) {
            return Collections.emptyList();
        }
        return itemIdList;
    }

    /**
     * 获取结果数据
     */
    private List<Map<String, Object>> getResultData() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // 如果动态实体中没有数据，则直接返回
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        entryEntity.get(0).getDynamicObjectType();
        List<Map<String, Object>> result = new ArrayList<>(10);
        // The schema comes from the JSON stored by preOpenForm, so rows are read with the same
        // columns the page was opened with.
        List<Map<String, Object>> allFieldSchema = getAllFieldSchema();
        // One map per entry row, in row order.
        for (DynamicObject entry : entryEntity) {
            // 拼接数据
            Map<String, Object> rowMap = new HashMap<>(16);
            for (Map<String, Object> schema : allFieldSchema) {
                String key = MapUtils.getString(schema, "key");
                String hidden = MapUtils.getString(schema, "hidden", "0");
                String lock = MapUtils.getString(schema, "lock", "");
                String dataType = MapUtils.getString(schema, "columnType", "");
                // 这几个字段直接取值
                if ("dataid".equalsIgnoreCase(key) || "dataindex".equalsIgnoreCase(key) || "bizitemgroup".equalsIgnoreCase(key)) {
                    rowMap.put(key, entry.get(key));
                    continue;
                }
                // Hidden columns ("1") and columns whose lock text contains "new", such as
                // "new,edit", are left out of the row map entirely.
                if ("1".equalsIgnoreCase(hidden) || (lock.contains("new"))) {
                    continue;
                }

                if ("BASEDATA".equalsIgnoreCase(dataType)) {
                    rowMap.put(key, entry.getString(key + ".id"));
                } else if ("DATETIME".equalsIgnoreCase(dataType)) {
                    rowMap.put(key, Optional.ofNullable(entry.getDate(key)).map(item -> SWCDateTimeUtils.format(entry.getDate(key))).orElse(null));
                } else {
                    rowMap.put(key, entry.get(key));
                }
            }
            result.add(rowMap);
        }
        return result;
    }

    /**
     * Parses fieldParamMaps, written before the form opened, back into a list of maps.
     */
    private List<Map<String, Object>> getAllFieldSchema() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fieldSchema = MapUtils.getString(customParams, "fieldParamMaps");
        return SerializationUtils.fromJsonStringToList(fieldSchema, Map.class);
    }

    /**
     * BILL_FORM_ID of the calling bill. pageRelease uses it as the lock scope.
     */
    private String parentFormId() {
        // 从自定义参数中获取参数
        Map<String, Object> bizDataInfo = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("BIZ_DATA_INFO");
        return MapUtils.getString(bizDataInfo, "BILL_FORM_ID");
    }

    /**
     * Read fresh from the show parameter on every call, with no caching.
     */
    private String bizDataType() {
        // 从自定义参数中获取参数
        Map<String, Object> bizDataInfo = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("BIZ_DATA_INFO");
        // 业务数据类型
        return MapUtils.getString(bizDataInfo, "BIZ_DATA_TYPE");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first entry of the change set is looked at, here and in every validator below.
        String fieldKey = args.getProperty().getName();
        args.getChangeSet()[0].getDataEntity();
        // Fields with a dedicated validator are checked first. The HORIZONTAL item-column check
        // below still runs for every field.
        switch (fieldKey) {
            case "effectivedate":
                //校验生效日期
                validateEffectDate(args);
                break;
            case "expirydate":
                //校验失效日期
                validateExpiryDate(args);
                break;
            case "value":
                //校验值
                validateValue(args, fieldKey);
                break;
            case "updateexpirydate":
                //校验修改日期
                validateUpdateExpiryDate(args);
                break;
            case "bizitem":
            default:
                break;
        }

        // 如果是水平数据类型
        if ("HORIZONTAL".equalsIgnoreCase(bizDataType())) {
            Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper.getHorizontalBizItemMap(this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            if (bizItemMap.containsKey(fieldKey)) {
                ChangeData changeData = args.getChangeSet()[0];
                // Date values in item columns are not checked here. Other values are treated as
                // strings, and empty ones are skipped.
                if (changeData.getNewValue() instanceof Date) {
                    return;
                }
                String newValue = (String) changeData.getNewValue();
                if (SWCStringUtils.isEmpty(newValue)) {
                    return;
                }
                // check
                BizDataBillEntryCheckingHelper.checkValue(this.getView(), changeData, newValue, fieldKey);
            }

        }
    }

    /**
     * 校验 校验值
     */
    private void validateValue(PropertyChangedArgs args, String fieldKey) {
        // A null or empty new value means the cell was cleared, so no check is made.
        ChangeData valueData = args.getChangeSet()[0];
        String newValue = (String) valueData.getNewValue();
        if (SWCStringUtils.isEmpty(newValue)) {
            return;
        }

        new BizDataUpdateHelper().checkValue(getView(), valueData, newValue, fieldKey);
    }


    /**
     * 校验 修改日期
     */
    private void validateUpdateExpiryDate(PropertyChangedArgs args) {
        // Checks the new update-expiry date for this single row against its own bizitemgroup.
        ChangeData changeData = args.getChangeSet()[0];
        Date updateExpiryDate = (Date) changeData.getNewValue();
        // 新值为空，则无需去校验
        if (updateExpiryDate == null) {
            return;
        }

        BizDataUpdateHelper bizDataUpdateHelper = new BizDataUpdateHelper();
        DynamicObject changeDataEntity = changeData.getDataEntity();
        //校验修改日期
        DynamicObject bizItemGroup = changeDataEntity.getDynamicObject("bizitemgroup");
        // The response is keyed by bizdatacode, and each entry may carry an error text under
        // key_result_error_msg.
        Map<String, Map<String, Object>> response = bizDataUpdateHelper.checkUpdateExpiryDate(bizItemGroup, Lists.newArrayList(changeDataEntity));
        // 如果无数据，则不做校验
        if (response.isEmpty()) {
            return;
        }
        String bizDataCode = changeDataEntity.getString("bizdatacode");
        Map<String, Object> responseMap = response.get(bizDataCode);
        if (MapUtils.isEmpty(responseMap)) {
            return;
        }
        Object errorMsg = responseMap.get("key_result_error_msg");
        // Only a non-empty error string is shown, and the value is kept rather than rolled back.
        if (!SWCObjectUtils.isEmpty(errorMsg) && SWCStringUtils.isNotEmpty((String) errorMsg)) {
            this.getView().showErrorNotification((String) errorMsg);
        }
    }


    /**
     * 校验失效日期
     */
    private void validateExpiryDate(PropertyChangedArgs args) {
        // A cleared expiry date is accepted without a check.
        ChangeData expiryDateChangeData = args.getChangeSet()[0];
        Date expiryDate = (Date) expiryDateChangeData.getNewValue();
        // 新值为空，则无需去校验
        if (expiryDate == null) {
            return;
        }
        new BizDataUpdateHelper().checkExpiryDate(getView(), expiryDateChangeData);

    }

    /**
     * 校验生效日期
     */
    private void validateEffectDate(PropertyChangedArgs args) {
        // A cleared effective date is accepted without a check. Otherwise, the business items to
        // check against are gathered first.
        ChangeData changeData = args.getChangeSet()[0];
        Date effectiveDate = (Date) changeData.getNewValue();
        // 新值为空，则无需去校验
        if (effectiveDate == null) {
            return;
        }

        List<DynamicObject> bizItemList = new ArrayList<>(10);
        // 如果是水平数据
        if (isHor()) {
            // 通过业务项ID查询业务项
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // HORIZONTAL rows carry no single bizitem, so every item id passed in BIZ_DATA_INFO is
            // loaded from hsbs_bizitem.
            List<Long> itemIdList = getItemIdList(customParams);
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_bizitem");
            DynamicObject[] bizItems = swcDataServiceHelper.query(SWCHisBaseDataHelper.getSelectProperties("hsbs_bizitem"),
                    new QFilter[]{new QFilter("id", "in", itemIdList)});
            // If none of the ids match a stored item, no check is made.
            if (bizItems == null || bizItems.length == 0) {
                return;
            }
            Collections.addAll(bizItemList, bizItems);
        } else {
            // 通过变更数据中拿业务项
            DynamicObject bizItem = changeData.getDataEntity().getDynamicObject("bizitem");
            // For other types only the row's own bizitem is used, and a row without one gets no
            // check.
            if (bizItem != null) {
                bizItemList.add(bizItem);
            }
        }

        // Runs one check per item, so a HORIZONTAL change may raise several notices.
        for (DynamicObject bizItem : bizItemList) {
            //校验生效日期
            new BizDataUpdateHelper().checkEffectiveDate(getView(), changeData, bizItem, bizDataType());
        }
    }

    /**
     * Same test as the HORIZONTAL comparison in propertyChanged, wrapped as a Boolean.
     */
    private Boolean isHor() {
        return "HORIZONTAL".equalsIgnoreCase(bizDataType());
    }

    /**
     * 在准备弹出F7之前设置单选
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "currency":
            case "calfrequency":
                // Currency and frequency pickers are forced to single selection. Other fields keep
                // their picker defaults.
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setMultiSelect(Boolean.FALSE);
                break;
            case "bizitem":
            default:
                break;
        }
    }

    /**
     * 页面关闭
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Unchanged data closes without a prompt. This includes data saved by "ok", which clears
        // the flag.
        boolean dataChanged = this.getModel().getDataChanged();
        //无更改项
        if (!dataChanged) {
            return;
        }
        String changeDesc = this.getModel().getChangeDesc();
        // Changes that produce no change description also close without a prompt.
        if (SWCStringUtils.isEmpty(changeDesc)) {
            return;
        }
        // Custom captions for the two buttons of the YesNo box, keyed by the numbers the confirm
        // call expects.
        HashMap<Integer, String> buttonCaptions = new HashMap<>();
        buttonCaptions.put(6, ResManager.loadKDString("直接退出", "BizDataUpdateEdit_0", "swc-hpdi-formplugin", new Object[0]));
        buttonCaptions.put(7, ResManager.loadKDString("返回编辑", "BizDataUpdateEdit_1", "swc-hpdi-formplugin", new Object[0]));
        // Whenever this prompt is shown, the close is cancelled. The real close happens in
        // confirmCallBack after the user chooses to leave.
        this.getView().showConfirm(ResManager.loadKDString("检测到有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改内容。", "BizDataUpdateEdit_2", "swc-hpdi-formplugin", new Object[0]), changeDesc, MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("CALLBACK_BEFORE_CLOSED"), buttonCaptions);
        //默认阻断关闭
        e.setCancel(true);
    }

    /**
     * 当直接退出
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback id is not checked, so any confirm on this page answered Yes closes it.
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            // Clearing the flag first makes the beforeClosed call triggered by close() return
            // early instead of prompting again.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void destory() {
        super.destory();
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Lock release uses the rows recorded when the form was opened, not the current model
        // rows.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryData = MapUtils.getString(customParams, "entryData");
        if (SWCStringUtils.isEmpty(entryData)) {
            return;
        }
        List<Map> maps = JSON.parseArray(entryData, Map.class);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        List<Long> ids = new ArrayList<>(10);
        for (Map<String, Object> map : maps) {
            // A row without "data" gives an empty map, so a null id is added to the list.
            Map<String, Object> data = MapUtils.getMap(map, "data", Collections.emptyMap());
            Long dataId = MapUtils.getLong(data, "dataid");
            ids.add(dataId);
        }
        // 释放锁
        new BizDataUpdateHelper().releaseMutex(parentFormId(), ids, "donothing_update");
    }
}
