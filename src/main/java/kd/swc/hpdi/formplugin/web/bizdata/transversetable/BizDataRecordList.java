/*
 * Backs a list page of business data records and drives its toolbar operations: abandon, push to
 * salary calculation ("calsalary"), no-loop rollback, batch update and viewing operation records.
 * beforeDoOperation checks each request first: selected statuses, the update row limit and a mutex
 * check through BizDataUpdateHelper, and it cancels the operation when a check fails. Confirm
 * dialogs and child forms report back through confirmCallBack and closedCallBack, which re-invoke
 * operations or refresh the list. afterDoOperation shows results and refreshes, and for
 * "donothing_update" it takes the mutex and opens the modify form. Filter defaults come from the
 * "condition" custom parameter, and the dimension F7 is limited by permission.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 横表-业务数据列表插件
 *
 */
public class BizDataRecordList extends AbstractListPlugin {

    /**
     * Option variable set when "nocirclerollback" is re-invoked from the confirm dialog, so
     * doNoCircleRollback can tell that second pass from the first request.
     */
    private final static String AFTER_CONFIRM_CALLBACK = "after_confirm_callback";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the "abandon" item is registered, and itemClick only calls the base method; the
        // abandon logic runs in beforeDoOperation.
        this.addItemClickListeners("abandon");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Every branch cancels through args.setCancel(true); a branch that only breaks lets the
        // operation go ahead.
        switch (operateKey) {
            case "abandon":
                // 检查互斥
                if (this.checkMutex(args)) {
                    args.setCancel(true);
                    break;
                }
                // With no rows selected the branch breaks without cancelling, so the operation
                // still runs and skips the status check.
                ListSelectedRowCollection selectedAbandonRows = ((IListView) this.getView()).getSelectedRows();
                if (selectedAbandonRows.size() == 0) {// 未选择数据
                    break;
                }
                // Records are reloaded by primary key so the check sees the stored status rather
                // than what the list displays.
                Object[] bizDataRecordIds = selectedAbandonRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                DynamicObject[] bizDataRecordArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(bizDataRecordIds);
                // allMatch needs every selected record to be in one of the three statuses; one
                // record outside them blocks the whole batch.
                boolean allAbandonable = Arrays.stream(bizDataRecordArr).allMatch(dy ->
                        BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode().equals(dy.getString("bizdatastatus"))
                                || BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(dy.getString("bizdatastatus"))
                                || BizDataStatusEnum.WITHDRAWN.getCode().equals(dy.getString("bizdatastatus")));
                if (!allAbandonable) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。",
                            "BizDataList_13", "swc-hpdi-formplugin"));
                    args.setCancel(true);
                    break;
                }
                // Delegates the remaining pre-abandon handling to BizDataHelper; the follow-up
                // arrives through the "abandon_confirm" callback and the "doabandon" operation.
                BizDataHelper.abandonBeforeDo(this.getView());
                break;
            case "calsalary":
                // 批量操作已完成则不再校验
                String batchOpCompleted = ((AbstractOperate) args.getSource()).getOption().getVariableValue("batchop_completed", "false");
                // The value defaults to "false", so only an explicit "true" skips the mutex and
                // status checks; any other value runs them again.
                if ("true".equals(batchOpCompleted)) {
                    break;
                }
                if (this.checkMutex(args)) {
                    args.setCancel(true);
                    break;
                }
                this.beforeTransSalary(args);
                break;
            // The first request is always cancelled inside doNoCircleRollback and replaced by a
            // confirm dialog; the confirmed re-invocation passes through here again.
            case "nocirclerollback":
                if (this.checkMutex(args)) {
                    args.setCancel(true);
                    break;
                }
                this.doNoCircleRollback(args);
                break;
            case "donothing_viewoprecord":
                // 校验是否选择业务数据模板，如果未选择，则提示不能查看操作记录
                DynamicObject bizItemGroup = this.getView().getParentView()
                        .getModel().getDataEntity().getDynamicObject("bizitemgroup");
                // Reads the template from the parent view's model, so this list must be hosted
                // inside a parent form that has a "bizitemgroup" field.
                if (SWCObjectUtils.isEmpty(bizItemGroup)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“业务数据模板”。",
                            "BizDataRecordList_2", "swc-hpdi-formplugin"));
                    args.setCancel(true);
                    break;
                }
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();

                // Primary keys are cast to Long, so this code expects Long keys; an empty
                // selection yields an empty list and opens the log list with no code filter.
                List<Long> selectRowIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                this.showBizDataOpRecord(selectRowIds);
                break;
            case "listrow_viewoprecord":
                // Row-level action: it uses the row the action was triggered on rather than the
                // checkbox selection, wrapped as a one-element list.
                Long currentSelectBizDataId = (Long) ((IListView) this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
                List<Long> currentSelectBizDataIds = new ArrayList<>(1);
                currentSelectBizDataIds.add(currentSelectBizDataId);
                this.showBizDataOpRecord(currentSelectBizDataIds);
                break;
            case "donothing_update":
                // The row limit and status checks run before the mutex check; the form itself is
                // opened only in afterDoOperation once both pass.
                if(!validateUpdate()){
                    args.setCancel(true);
                    break;
                }
                if (this.checkMutex(args)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;

        }
    }

    // 校验互斥，如果互斥，则返回true
    private boolean checkMutex(BeforeDoOperationEventArgs args) {

        // Uses the selection carried by the operation arguments, not the view's current selection.
        ListSelectedRowCollection selectedRow = args.getListSelectedData();
        List<Long> selectIds = selectedRow.stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        ListShowParameter listShow = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = listShow.getBillFormId();

        // An empty or null message list means no conflicting operation holds these records.
        List<String> mutexMsg = new BizDataUpdateHelper().checkMutex(billFormId, selectIds);

        if (!CollectionUtils.isEmpty(mutexMsg)) {
            // All conflict messages are joined one per line into a single tip, and the operation
            // is cancelled here as well as by the caller.
            this.getView().showTipNotification(mutexMsg.stream().collect(Collectors.joining(System.lineSeparator())));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 检验可否修改业务数据
     **/
    private boolean validateUpdate() {
        ListSelectedRowCollection selectedRow = ((IListView) this.getView()).getSelectedRows();
        Map<String,Object> customParams=this.getView().getFormShowParameter().getCustomParams();
        // The limit comes from the "update_count" custom parameter, defaulting to 500; with no
        // parameter, selecting 501 rows fails here and 500 passes.
        Integer updateCount=MapUtils.getInteger(customParams, "update_count",500);
        if(selectedRow.size()>updateCount){
            this.getView().showTipNotification(ResManager.loadKDString("一次仅支持修改不超过{0}条数据。",
                    "BizDataRecordList_5", "swc-hpdi-formplugin",updateCount));
            return false;
        }
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdatarecord");
        // Loads the full records for all selected ids in one query.
        DynamicObject[] selectedObjects = bizDataHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", selectedRow.stream().mapToLong(item -> ((Long) item.getPrimaryKeyValue())).toArray())});
        // If nothing is loaded, for example an empty selection, validation passes.
        if (selectedObjects != null && selectedObjects.length > 0) {
            for (DynamicObject selectedObject : selectedObjects) {
                String billType = selectedObject.getString("billtype");
                String bizDataStatus = selectedObject.getString("bizdatastatus");
                String errorMsg = ResManager.loadKDString("仅支持对业务数据状态为“待推送算薪、推送算薪失败、已撤回”且单据状态为“新增业务数据”的数据进行修改。","BizDataRecordList_4","swc-hpdi-formplugin",updateCount);
                // Passes only when billtype is "1" and bizdatastatus is "7", "4" or "1"; the first
                // record that fails shows the message and ends the loop with false.
                if("1".equals(billType) && Arrays.asList(new String[]{BizDataStatusEnum.WITHDRAWN.getCode(),
                        BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode(), BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode()}).contains(bizDataStatus)){
                    continue;
                }
                this.getView().showTipNotification(errorMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 批量编辑单据
     **/
    private void afterDoUpdate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hpdi_horbizdatamodify");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        ListSelectedRowCollection selectedRow = ((IListView) this.getView()).getSelectedRows();
        //业务数据组
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        // The multi-item id list is read from the app cache under a key made from this page id;
        // when nothing is stored, an empty list is sent.
        String mulBizItemIdStr = appCache.get(this.getView().getPageId() + "_mulbizitemid",String.class);
        List<Long> mulBizItemIds=new ArrayList<>(10);
        if(SWCStringUtils.isNotEmpty(mulBizItemIdStr)) {
            // The cached value is a Base64-serialized object that is expected to be a List of
            // Long.
            mulBizItemIds= (List<Long>)SerializationUtils.deSerializeFromBase64(mulBizItemIdStr);
        }
        List<Long> selectIds = selectedRow.stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String formId = formShowParameter.getBillFormId();

        // Tries to take the mutex for "donothing_update" on the selected ids; if it can't, no form
        // opens and nothing is shown here.
        boolean requireSuccess = new BizDataUpdateHelper().requireMutex(formId, selectIds, "donothing_update");
        if(!requireSuccess) {
            return;
        }

        String billFormId = ((IListView) this.getView()).getBillFormId();
        // Guava ImmutableMap.of rejects null keys and values, so the bill form id, selected ids
        // and item id list must all be non-null here.
        showParameter.getCustomParams().put("BIZ_DATA_INFO", ImmutableMap.of("BILL_FORM_ID", billFormId, "BIZ_DATA_TYPE", "HORIZONTAL", "SELECT_DATA_IDS", selectIds
                ,"itemIdList",mulBizItemIds));
        showParameter.setCustomParam("bizItemGroupId", this.getView().getParentView()
                .getModel().getDataEntity().getLong("bizitemgroup.id"));
        // The action id matches the case in closedCallBack, which refreshes the list when the
        // modify form closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_CALLBACK_UPDATE_BIZDATA"));
        showParameter.setCaption(ResManager.loadKDString("修改业务数据","BizDataRecordList_3","swc-hpdi-formplugin"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "CLOSE_CALLBACK_UPDATE_BIZDATA":
                // Refreshing reloads the rows so that changes made in the modal modify form
                // appear.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // "doabandon" is the follow-up operation, not the "abandon" item checked in
            // beforeDoOperation.
            case "doabandon":
                // 批量废弃
                BizDataHelper.afterDoAbandon(this.getView(), args);
                // 刷新
                this.getView().invokeOperation("refresh");
                break;
            case "calsalary":
                // 推送算薪
                this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                this.getView().invokeOperation("refresh");
                break;
            case "nocirclerollback":
                // 免循环回滚
                OperationResult operateResult = args.getOperationResult();
                // On success a fixed rollback-success message is shown instead of the operation's
                // own message.
                if (operateResult.isSuccess()) {
                    this.getView().showSuccessNotification(HPDIResMgrBusiness.getMsgOfRollbackSuccess());
                } else {
                    // 仅保留回滚失败的错误信息
                    operateResult.setMessage(null);
                    List<OperateErrorInfo> errorInfos = operateResult.getAllErrorInfo();
                    if (!CollectionUtils.isEmpty(errorInfos)) {
                        Iterator<OperateErrorInfo> it = errorInfos.iterator();
                        while (it.hasNext()) {
                            OperateErrorInfo errorInfo = it.next();
                            if (!"rollback_fail".equals(errorInfo.getErrorCode())) {
                                it.remove();
                            }
                        }
                    }
                }
                // Refreshes whether the rollback succeeded or failed.
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_update":
                this.afterDoUpdate();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (key) {
            case "abandon_confirm":
                // The abandon confirmation result is handled entirely by BizDataHelper.
                BizDataHelper.abandonCheckClose(this.getView(), event);
                break;
            case "nocirclerollback":
                // Only a Yes result re-invokes; any other result ends the flow with nothing
                // further shown.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption noCircleRollbackOp = OperateOption.create();
                    // The flag makes doNoCircleRollback return early on this second pass, and
                    // billFormId goes with the operation in its option.
                    noCircleRollbackOp.setVariableValue(AFTER_CONFIRM_CALLBACK, "yes");
                    noCircleRollbackOp.setVariableValue("billFormId", ((IListView) this.getView()).getBillFormId());
                    this.getView().invokeOperation("nocirclerollback", noCircleRollbackOp);
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 搜索工具栏过滤参数
        Map<String, Object> customParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("condition");
        if (customParam != null && customParam.size() > 0) {
            List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            if (SWCListUtils.isEmpty(commonFilterColumnList)) {
                return;
            }
            for (FilterColumn listFilter : commonFilterColumnList) {
                // Every common filter column is cast to CommonFilterColumn.
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                if (fieldName.equals("submitdate")) {
                    // "submitdate" is expected to be a list of at least two dates, used as start
                    // and end; a shorter list would throw on get(1).
                    List<Date> dateRange = (List<Date>) customParam.get(fieldName);
                    if (dateRange != null) {
                        commFilter.setDefaultValues(new Object[]{dateRange.get(0), dateRange.get(1)});
                    }

                }
                if (fieldName.equals("bizdatastatus") && customParam.containsKey("bizdatastatus")) {
                    // The status default is passed as its String form.
                    commFilter.setDefaultValues(new Object[]{String.valueOf(customParam.get(fieldName))});
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "bizdatadim.name":
                // Limits the dimension F7 to ids allowed by the permission service; a null result
                // adds no filter, so every dimension stays selectable.
                Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV", "hpdi_bizdatarecord", "47150e89000000ac");
                if (null != bizDataDimIds) {
                    QFilter dimFilter = new QFilter("id", "in", bizDataDimIds);
                    filters.add(dimFilter);
                }
                break;
            default:
                break;
        }
    }

    private void beforeTransSalary(BeforeDoOperationEventArgs args) {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Unlike abandon, an empty selection here shows an error and cancels.
        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务数据”。", "BizDataList_1", "swc-hpdi-formplugin"));
            args.setCancel(true);
            return;
        }
        List<Long> selectedRowIds = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : selectedRows) {
            selectedRowIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        QFilter qFilter = new QFilter("id", "in", selectedRowIds);
        // Only id and bizdatastatus are loaded, which is all the check needs.
        DynamicObject[] bizDataRecordArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query("id, bizdatastatus", new QFilter[]{qFilter});
        for (DynamicObject bizDataRecord : bizDataRecordArr) {
            String bizDataStatus = bizDataRecord.getString("bizdatastatus");
            // Any status other than pending push, push failed and withdrawn cancels the whole batch.
            if (!BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode().equals(bizDataStatus)
                    && !BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(bizDataStatus)
                    && !BizDataStatusEnum.WITHDRAWN.getCode().equals(bizDataStatus)) {    // 待推送算薪、推送算薪失败、已撤回
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行推送算薪处理。",
                        "BizDataRecordList_1",
                        "swc-hpdi-formplugin"));
                args.setCancel(true);
                return;
            }
        }

    }

    private void doNoCircleRollback(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // tryGetVariableValue returns true when the variable is present, so the confirmed
        // re-invocation goes through without cancelling or confirming again.
        if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, new RefObject())) {
            // 回调，不需要处理
            return;
        }
        // When the batch operation has already completed, the operation is also allowed through
        // unchanged.
        if (formOperate.getOption().tryGetVariableValue("batchop_completed", new RefObject())) {
            // 已完成批量多单据操作
            return;
        }
        // The first request is always cancelled; only the Yes path in confirmCallBack runs the
        // rollback itself.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        List<Long> bizDataRecordIds = selectRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // The check runs on the business data rows linked by their "bizdatarecord" field, not on
        // the records themselves.
        QFilter qFilter = new QFilter("bizdatarecord", "in", bizDataRecordIds);
        DynamicObject[] bizDataArray = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id, bizdatastatus", qFilter.toArray());
        // Every linked row must have been pushed to salary; if no linked rows are found, allMatch is
        // true and the confirm is still shown.
        boolean allTransCal = Arrays.stream(bizDataArray).allMatch(dy ->
                BizDataStatusEnum.PUSHED_SALARY.getCode().equals(dy.getString("bizdatastatus")));    // 已推送算薪
        if (!allTransCal) {
            this.getView().showTipNotification(ResManager.loadKDString("只能撤回业务数据状态为“已推送算薪”的数据。", "BizDataList_4", "swc-hpdi-formplugin"));
            return;
        }
        // The callback id "nocirclerollback" routes the dialog result to the matching case in
        // confirmCallBack.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("nocirclerollback", this);
        this.getView().showConfirm(ResManager.loadKDString("撤回后数据将无法用于薪资计算，是否继续？", "BizDataList_11", "swc-hpdi-formplugin"),
                MessageBoxOptions.OKCancel, confirmCallBack);
    }

    private void showBizDataOpRecord(List<Long> bizDataRecordIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens the generic "bos_list" form over the operation log entity in a new main tab, keyed
        // by this list's bill form id and the parent's template id.
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hpdi_bizdataoperatelog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billFormId = ((IListView) this.getView()).getBillFormId();
        listShowParameter.setCustomParam("parentBillFormId", billFormId);
        listShowParameter.setCustomParam("bizItemGroupId", this.getView().getParentView()
                .getModel().getDataEntity().getLong("bizitemgroup.id"));    // 参数带入“业务数据操作记录”查询字段
        // Record ids are turned into their bizdatacode values for the log list; with no ids, no
        // "bizDataCodes" parameter is set.
        if (!CollectionUtils.isEmpty(bizDataRecordIds)) {
            QFilter filter = new QFilter("id", "in", bizDataRecordIds);
            DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query("bizdatacode", new QFilter[]{filter});
            List<String> bizDataCodes = Arrays.stream(bizDatas).map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
            listShowParameter.setCustomParam("bizDataCodes", bizDataCodes);
        }
        this.getView().showForm(listShowParameter);
    }

}
