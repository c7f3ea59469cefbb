/*
 * A list plugin for the business-data list. It fixes and hides columns, narrows filter and F7
 * candidates by permission and org, and routes row actions to other forms: the source bill, the
 * operation log and the modify dialog. Abandon, push-to-salary, rollback and update are checked
 * first in beforeDoOperation. The rollback and salary pushes cancel their first run, ask the user,
 * and re-invoke the same operation with an AFTER_CONFIRM_CALLBACK option so the checks are skipped
 * the second time. Results are handled in afterDoOperation. relationMap is filled per page in
 * beforePackageData and read per cell in packageData to mark rows with operation history.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ListVisible;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataHyperLinkClickArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataListExtPlugin;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

public class BizDataList extends AbstractListPlugin {

    /**
     * Used both as the form id of the salary-push confirmation dialog and as its close-callback
     * action id, so closedCallBack can match it under the same name.
     */
    private static final String HPDI_TRANSALARYCONFIRM = "hpdi_transalaryconfirm";

    /**
     * Option variable set only on re-invoked operations. The pre-checks for calsalary and both
     * rollbacks look for it and return at once, which stops the confirmation loop from repeating.
     */
    private static final String AFTER_CONFIRM_CALLBACK = "after_confirm_callback";

    /**
     * Kept as a String because it is written straight into the batchop_batchsize option variable
     * when salary push is re-invoked from the confirmation dialog.
     */
    private static final String DATA_LIMIT_SHOW_PROCESS = "1000";

    private static final Log LOGGER = LogFactory.getLog(BizDataList.class);

    /**
     * Maps a bizdatacode to true when operation-history records exist for it. Entries are only
     * ever added, so codes from pages packaged earlier stay in the map for the life of this plugin
     * instance.
     */
    private Map<String, Boolean> relationMap = new HashMap<>(16);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 固定人员编号和人员姓名列
        args.getListColumn("empposorgrel.person.number").setFixed(true);
        args.getListColumn("empposorgrel.person.name").setFixed(true);
        // 无周期业务数据不显示有效期至列
        String billFormId = ((ListView)this.getView()).getBillFormId();
        // Only this bill form id hides expirydate. Any other list that uses this plugin keeps the
        // column visible.
        if ("hpdi_notcirclebizdata".equals(billFormId)) {
            args.getListColumn("expirydate").setVisible(ListVisible.NOT.getVisible());
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Only the item-group name column is narrowed. Its candidates are limited to modeltype "1"
        // and to the org filter from BizDataHelper, so the column filter offers the same groups as
        // the F7 in filterContainerBeforeF7Select.
        switch (fieldName) {
            case "bizitemgroup.name":
                QFilter filter = new QFilter("modeltype", QCP.equals, "1");
                filters.add(filter);
                QFilter orgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The group F7 applies the same two filters whether it is keyed by id or by name. The
        // dimension F7 is narrowed by the permission item for the current bill form.
        switch (fieldName) {
            case "bizitemgroup.id":
            case "bizitemgroup.name": {
                QFilter filter = new QFilter("modeltype", QCP.equals, "1");
                filters.add(filter);
                QFilter orgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
                filters.add(orgFilter);
            }
                break;
            case "bizdatadim.name":
                String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
                Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV", billFormId, "47150e89000000ac");
                // 若取不到值，认为没有配置数据权限，不做该字段权限控制
                if (null != bizDataDimIds) {
                    // A non-null but empty set still adds an "id in" filter with no values, so the
                    // F7 then offers no dimensions.
                    QFilter dimFilter = new QFilter("id", QCP.in, bizDataDimIds);
                    filters.add(dimFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isCloseBizDataBillShowF7 = (String)formShowParameter.getCustomParam("isCloseBizDataBillShowF7");
        LOGGER.info(MessageFormat.format("BizDataList-beforeCreateListDataProvider isCloseBizDataBillShowF7={0}", isCloseBizDataBillShowF7));

        // 由调用方参数决定是否使用自定义的列表数据提供者
        if (SWCStringUtils.equals(isCloseBizDataBillShowF7, "1")) {
            args.setListDataProvider(new BizDataListDataProvider());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the parent-view permission check before any operation key is inspected. Because it
        // is called with true, it can throw and abort every operation of this list.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(this.getView().getParentView(), true);
        OperateOption option = formOperate.getOption();
        // 设置执行单据校验时执行一个数据包单据个数
        option.setVariableValue("batchop_batchsize", String.valueOf(500));
        String key = formOperate.getOperateKey();
        switch (key) {
            case "abandon": {
                // Abandon, salary push, both rollbacks and update all run checkMutex first. A
                // mutex conflict cancels the operation before its own status checks run.
                if (checkMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                beforeDoAbandon(args);
                break;
            }
            case "calsalary": {
                if (checkMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                beforeCalSalary(args);
                break;
            }
            case "dealdesc": {
                // Opens the processing-description form modally. The operation itself is not
                // cancelled.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hpdi_bizdataoperatetip");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
                this.getView().showForm(parameter);
                break;
            }
            case "circlerollback":
                if (checkMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                doCircleRollback(args);
                break;
            case "nocirclerollback":
                if (checkMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                doNoCircleRollback(args);
                break;
            case "donothing_viewoprecord": {
                // 批量查看操作记录
                ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
                // The primary keys are cast to Long, so the list's primary key must be a Long
                // value.
                List<Long> selectBizDataIds = selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
                showBizDataOpRecord(selectBizDataIds);
                break;
            }
            case "listrow_viewoprecord": {
                // 行内查看操作记录
                Long currentSelectBizDataId = (Long)((IListView)this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
                List<Long> currentSelectBizDataIds = new ArrayList<>(1);
                currentSelectBizDataIds.add(currentSelectBizDataId);
                showBizDataOpRecord(currentSelectBizDataIds);
                break;
            }
            case "donothing_update": {
                // Update checks the count and status rules first and then the mutex. The dialog
                // itself opens only after the operation finishes, in afterDoOperation through
                // afterDoUpdate.
                if (!validateUpdate()) {
                    args.setCancel(true);
                    return;
                }
                if (checkMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean checkMutex(BeforeDoOperationEventArgs args) {
        // 检查互斥
        ListSelectedRowCollection selectedRow = args.getListSelectedData();
        // Ids come from the operation's own selected data, not from the view's current selection.
        // The other checks in this class read the view selection.
        List<Long> selectIds = selectedRow.stream().map(row -> (Long)row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        ListShowParameter listShow = (ListShowParameter)getView().getFormShowParameter();
        String billFormId = listShow.getBillFormId();
        List<String> mutexMsg = new BizDataUpdateHelper().checkMutex(billFormId, selectIds);
        // Each mutex message is joined with the platform line separator into one notification. The
        // args are cancelled here as well as by the caller.
        if (!CollectionUtils.isEmpty(mutexMsg)) {
            getView().showTipNotification(mutexMsg.stream().collect(Collectors.joining(System.lineSeparator())));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    private boolean validateUpdate() {
        ListSelectedRowCollection selectedRow = ((IListView)this.getView()).getSelectedRows();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The limit comes from the custom parameter update_count and falls back to 500. For
        // example, selecting 501 rows with no parameter is rejected before any query runs.
        Integer updateCount = MapUtils.getInteger(customParams, "update_count", 500);
        if (selectedRow.size() > updateCount) {
            this.getView().showTipNotification(
                ResManager.loadKDString("一次仅支持修改不超过{0}条数据。", "BizDataList_15", "swc-hpdi-formplugin", updateCount));
            return false;
        }
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdata");

        // 仅允许单据类型为新增业务数据且状态为待推送算薪、推送算薪失败、已撤回的数据修改
        DynamicObject[] selectedObjects = bizDataHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", selectedRow.stream().mapToLong(item -> (Long)item.getPrimaryKeyValue()).toArray())});
        if (selectedObjects != null && selectedObjects.length > 0) {
            for (DynamicObject selectedObject : selectedObjects) {
                String billType = selectedObject.getString("billtype");
                String bizDataStatus = selectedObject.getString("bizdatastatus");
                String errorMsg = ResManager.loadKDString("仅支持对业务数据状态为“待推送算薪、推送算薪失败、已撤回”且单据状态为“新增业务数据”的数据进行修改。", "BizDataList_14", "swc-hpdi-formplugin", updateCount);
                // A record passes only when billtype is "1" and its status code is "7", "4" or
                // "1". These are the same three codes beforeCalSalary accepts.
                if (!"1".equals(billType) || !Arrays.asList(BizDataStatusEnum.WITHDRAWN.getCode(), BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode(),
                    BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode()).contains(bizDataStatus)){
                    this.getView().showTipNotification(errorMsg);
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Runs after donothing_update finishes. It takes the update mutex for the selected ids and
     * opens the vertical modify dialog. If the mutex cannot be taken, nothing opens.
     */
    private void afterDoUpdate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hpdi_verbizdatamodify");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        ListSelectedRowCollection selectedRow = ((IListView)this.getView()).getSelectedRows();
        List<Long> selectIds = selectedRow.stream().map(row -> (Long)row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String formId = formShowParameter.getBillFormId();
        // requireMutex runs before the dialog parameters are built, so an exception thrown after
        // this point leaves a held mutex. The catch in afterDoOperation releases it for these same
        // ids.
        if (!new BizDataUpdateHelper().requireMutex(formId, selectIds, "donothing_update")) return;
        String billFormId = ((IListView)this.getView()).getBillFormId();
        // The dialog receives the bill form id, the fixed type "VERTICAL" and the selected ids.
        // Its close callback CLOSE_CALLBACK_UPDATE_BIZDATA only refreshes this list.
        showParameter.getCustomParams().put("BIZ_DATA_INFO", ImmutableMap.of("BILL_FORM_ID", billFormId, "BIZ_DATA_TYPE", "VERTICAL", "SELECT_DATA_IDS", selectIds));
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_CALLBACK_UPDATE_BIZDATA"));
        showParameter.setCaption(ResManager.loadKDString("修改业务数据", "BizDataList_16", "swc-hpdi-formplugin"));
        this.getView().showForm(showParameter);
    }

    private void beforeDoAbandon(BeforeDoOperationEventArgs args) {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        // 校验业务数据状态是否要都为待推送算薪、推送算薪失败、已撤回
        Object[] bizDataIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        DynamicObject[] bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(bizDataIds);
        // Every selected record must be in one of the three enum states. A single other status
        // cancels the whole abandon, and an empty selection passes allMatch.
        boolean allAbandonable = Arrays.stream(bizData)
            .allMatch(dy -> BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode().equals(dy.getString("bizdatastatus"))
                || BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(dy.getString("bizdatastatus"))
                || BizDataStatusEnum.WITHDRAWN.getCode().equals(dy.getString("bizdatastatus")));
        if (!allAbandonable) {
            this.getView().showTipNotification(
                ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。", "BizDataList_13", "swc-hpdi-formplugin"));
            args.setCancel(true);
            return;
        }
        // Reached only when all statuses pass. From here BizDataHelper takes over the abandon
        // flow, whose confirmation returns through the abandon_confirm callback id.
        BizDataHelper.abandonBeforeDo(this.getView());
    }

    private void doCircleRollback(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> after_confirm_callback = new RefObject<>();
        // The second run carries AFTER_CONFIRM_CALLBACK, so it returns without cancelling and the
        // rollback operation proceeds.
        if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, after_confirm_callback)) {
            return;
        }
        RefObject<String> batchop_completed = new RefObject<>();
        // An option that already holds batchop_completed also lets the operation through
        // unchecked.
        if (formOperate.getOption().tryGetVariableValue("batchop_completed", batchop_completed)) {
            return;
        }

        // The first run is always cancelled here. The operation only runs again when the user
        // confirms.
        args.setCancel(true);
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        // 不能超过5000
        if (selectRows.size() > 5000) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("每次操作最多可处理5000条数据。", "BizDataList_12", "swc-hpdi-formplugin"));
            return;
        }
        Object[] bizDataIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // Loads the full property list of hpdi_bizdata. Only bizdatastatus is read below.
        String allCols = SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdata");
        DynamicObject[] bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(allCols,
            new QFilter[] {new QFilter("id", QCP.in, bizDataIds)});
        // Only status code "3" may be rolled back. One record in any other status blocks the whole
        // selection.
        boolean allTransCal = Arrays.stream(bizData)
            .allMatch(dy -> BizDataStatusEnum.PUSHED_SALARY.getCode().equals(dy.getString("bizdatastatus")));
        if (!allTransCal) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只能撤回业务数据状态为“已推送算薪”的数据。", "BizDataList_4", "swc-hpdi-formplugin"));
            return;
        }

        // 再次确认
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("circlerollback", this);
        this.getView().showConfirm(ResManager.loadKDString("撤回后数据将无法用于薪资计算，是否继续？", "BizDataList_11", "swc-hpdi-formplugin"),
            MessageBoxOptions.OKCancel, confirmCallBack);
    }

    /**
     * Same confirm-then-reinvoke flow as doCircleRollback, without the 5000-row cap. It loads
     * records by primary key instead of by a property list.
     */
    private void doNoCircleRollback(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> after_confirm_callback = new RefObject<>();
        if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, after_confirm_callback)) {
            return;
        }
        RefObject<String> batchop_completed = new RefObject<>();
        if (formOperate.getOption().tryGetVariableValue("batchop_completed", batchop_completed)) {
            return;
        }
        // Always cancels the first run. The confirmation dialog decides whether the operation runs
        // again.
        args.setCancel(true);
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        Object[] bizDataIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        DynamicObject[] bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(bizDataIds);
        boolean allTransCal = Arrays.stream(bizData)
            .allMatch(dy -> BizDataStatusEnum.PUSHED_SALARY.getCode().equals(dy.getString("bizdatastatus")));
        if (!allTransCal) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只能撤回业务数据状态为“已推送算薪”的数据。", "BizDataList_4", "swc-hpdi-formplugin"));
            return;
        }

        // 再次确认
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("nocirclerollback", this);
        this.getView().showConfirm(ResManager.loadKDString("撤回后数据将无法用于薪资计算，是否继续？", "BizDataList_11", "swc-hpdi-formplugin"),
            MessageBoxOptions.OKCancel, confirmCallBack);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection dyCol = evt.getPageData();
        // Empty pages, and entities without a billtype property, leave relationMap untouched.
        // packageData then finds no entry and marks nothing.
        if (CollectionUtils.isEmpty(dyCol)) {
            return;
        }
        if (!dyCol.get(0).getDataEntityType().getProperties().containsKey("billtype")) {
            return;
        }

        // Only rows whose billtype is "1" are looked up. The codes of other rows never enter
        // relationMap.
        Set<String> bizDataCodes = dyCol.stream().filter(dy -> "1".equals(dy.getString("billtype")))
            .map(dy -> dy.getString("bizdatacode")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("currentbizdatacode", QCP.in, bizDataCodes);
        DynamicObject[] records = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER
            .loadDynamicObjectArray(new QFilter[] {qFilter});
        if (ArrayUtils.isNotEmpty(records)) {
            // Groups the history by currentbizdatacode. For example, codes {a, b} with history
            // rows only for a give relationMap {a: true}, and b stays absent.
            Map<String, List<DynamicObject>> map = Arrays.stream(records)
                .collect(Collectors.groupingBy(dy -> dy.getString("currentbizdatacode")));
            for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
                // groupingBy never produces empty lists, so every key stored here maps to true.
                relationMap.put(entry.getKey(), !CollectionUtils.isEmpty(entry.getValue()));
            }
        }

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        String fieldKey = ((ColumnDesc)evt.getSource()).getFieldKey();
        DynamicObject rowData = evt.getRowData();
        // Runs per cell. Only the relationrecord column is formatted, and rows missing from
        // relationMap default to false.
        if ("relationrecord".equals(fieldKey)
            && relationMap.getOrDefault(rowData.getString("bizdatacode"), Boolean.FALSE)) {
            // The cell shows "A" only for rows with history. billListHyperLinkClick handles clicks
            // on this column.
            evt.setFormatValue("A");
        }
    }

    private void beforeCalSalary(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        // 已确认或批量操作已完成时直接放行
        RefObject<String> after_confirm_callback = new RefObject<>();
        if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, after_confirm_callback)) {
            return;
        }
        RefObject<String> batchop_completed = new RefObject<>();
        if (formOperate.getOption().tryGetVariableValue("batchop_completed", batchop_completed)) {
            return;
        }

        // 1.是否有选中数据
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // This check runs only on the first, unconfirmed run, because the confirmed run returns
        // earlier.
        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务数据”。", "BizDataList_1", "swc-hpdi-formplugin"));
            args.setCancel(true);
            return;
        }
        List<Long> selectedRowIds = new ArrayList<>(10);
        // 收集选中数据ID
        for (ListSelectedRow selectedRow : selectedRows) {
            selectedRowIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        QFilter bizDataFilter = new QFilter("id", QCP.in, selectedRowIds);
        // Only status and the item's cycle flag are needed. A status outside "1", "4" and "7"
        // stops the loop and cancels at once.
        DynamicObject[] bizDataArr = bizDataHelper.query("id, bizdatastatus, bizitem.cycle", new QFilter[] {bizDataFilter});
        boolean containCycle = false;
        for (DynamicObject bizDataDy : bizDataArr) {
            String bizDataStatus = bizDataDy.getString("bizdatastatus");
            String isCycle = bizDataDy.getString("bizitem.cycle");
            if (!BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode().equals(bizDataStatus)
                && !BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(bizDataStatus)
                && !BizDataStatusEnum.WITHDRAWN.getCode().equals(bizDataStatus)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行推送算薪处理。", "BizDataList_2", "swc-hpdi-formplugin"));
                args.setCancel(true);
                return;

            }
            // containCycle becomes true when any selected item has cycle "1". With no cyclic item
            // the method returns without cancelling, so the push runs with no confirmation.
            if ("1".equals(isCycle)) {
                containCycle = true;
            }
        }

        boolean isShowData = false;
        if (containCycle) {
            Set<Long> selectedRowIdSet = new HashSet<>(16);
            selectedRowIdSet.addAll(selectedRowIds);
            // Relation lookups go in slices of 1000 ids. For example, 2500 selected ids make calls
            // with 1000, 1000 and 500 ids.
            List<List<Long>> partitionList = Lists.partition(selectedRowIds, 1000);
            // 分批循环
            for (List<Long> subList : partitionList) {
                // 判断是否为循环项，且循环项数据是非首次提报
                Map<Long, Long> result = BizDataHelper.batchFindRelationIds(subList);
                // The keys of the returned map are the relation ids. A key outside the selection
                // means a related record was not selected. For example, with selection {10, 11}, a
                // key 12 sets isShowData, while a key 11 does not.
                Set<Long> relationList = result.keySet();
                for (Long relationId : relationList) {
                    if (!selectedRowIdSet.contains(relationId)) {
                        isShowData = true;
                        // This break leaves only the key loop. The check below ends the batch loop
                        // as well.
                        break;
                    }
                }
                if (isShowData) {
                    selectedRowIdSet.clear();
                    break;
                }

            }
        }
        // When a related record lies outside the selection, the dedicated confirmation form opens
        // with all selected ids. Its result comes back through closedCallBack under
        // HPDI_TRANSALARYCONFIRM.
        if (isShowData) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(HPDI_TRANSALARYCONFIRM);
            SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
            parameter.setCloseCallBack(new CloseCallBack(this, HPDI_TRANSALARYCONFIRM));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("ids", selectedRowIds);
            this.getView().showForm(parameter);
            args.setCancel(true);
        } else if (containCycle) {
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("hpdi_bizdatacalsalary", this);
            this.getView().showConfirm(
                MessageFormat.format(
                    ResManager.loadKDString("共选择{0}条数据进行推送算薪处理。循环项的业务数据非首次提报，请注意处理说明。是否继续？", "BizDataList_9", "swc-hpdi-formplugin"),
                    selectedRowIds.size()),
                MessageBoxOptions.OKCancel, confirmCallBacks);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 返回操作实现
        String key = args.getOperateKey();
        switch (key) {
            // The key "doabandon" is handled here, while beforeDoOperation checks "abandon". The
            // helper processes the result and the list is refreshed afterwards.
            case "doabandon": {
                BizDataHelper.afterDoAbandon(this.getView(), args);
                this.getView().invokeOperation("refresh");
                break;
            }
            case "calsalary": {
                // The result message is shown whenever it is flagged for display, but the list
                // refreshes only on success.
                if (args.getOperationResult().isShowMessage()) {
                    this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                }
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            }
            case "circlerollback":
            case "nocirclerollback": {
                OperationResult operateResult = args.getOperationResult();
                if (operateResult.isSuccess()) {
                    this.getView().showSuccessNotification(HPDIResMgrBusiness.getMsgOfRollbackSuccess());
                } else {
                    // On failure the summary message is cleared and every error whose code is not
                    // "rollback_fail" is removed. Only rollback-specific errors stay in the
                    // result, and the list refreshes either way.
                    operateResult.setMessage(null);
                    List<OperateErrorInfo> errorInfos = operateResult.getAllErrorInfo();
                    if (!CollectionUtils.isEmpty(errorInfos)) {
                        Iterator<OperateErrorInfo> it = errorInfos.iterator();
                        while (it.hasNext()) {
                            OperateErrorInfo errorInfo = it.next();
                            if (!"rollback_fail".equals(errorInfo.getErrorCode()))
                                it.remove();
                        }
                    }
                }
                this.getView().invokeOperation("refresh");
                break;
            }
            case "donothing_update": {
                // Any exception while opening the modify dialog releases the update mutex for the
                // selected ids, so those records are not left locked, and is then thrown on to the
                // platform, which shows it.
                try {
                    afterDoUpdate();
                } catch (Exception ex) {
                    ListSelectedRowCollection selectedRow = ((IListView)this.getView()).getSelectedRows();
                    List<Long> selectIds = selectedRow.stream().map(row -> (Long)row.getPrimaryKeyValue())
                            .collect(Collectors.toList());
                    ListShowParameter listShow = (ListShowParameter)getView().getFormShowParameter();
                    String billFormId = listShow.getBillFormId();
                    new BizDataUpdateHelper().releaseMutex(billFormId, selectIds, "donothing_update");
                    throw ex;
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (key) {
            case "abandon_confirm": {
                BizDataHelper.abandonCheckClose(this.getView(), messageBoxClosedEvent);
                break;
            }
            case "hpdi_bizdatacalsalary":
                // Only Yes re-invokes. Cancel or closing the box leaves the operation cancelled
                // from its first run.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption bizDataCalSalaryOp = OperateOption.create();
                    bizDataCalSalaryOp.setVariableValue(AFTER_CONFIRM_CALLBACK, "yes");
                    this.getView().invokeOperation("calsalary", bizDataCalSalaryOp);
                }
                break;
            case "circlerollback":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption circleRollbackOp = OperateOption.create();
                    circleRollbackOp.setVariableValue(AFTER_CONFIRM_CALLBACK, "yes");
                    // Both rollback re-invocations pass the current bill form id as an option
                    // variable, together with the confirmation flag.
                    circleRollbackOp.setVariableValue("billFormId", ((IListView)this.getView()).getBillFormId());
                    this.getView().invokeOperation("circlerollback", circleRollbackOp);
                }
                break;
            case "nocirclerollback":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption noCircleRollbackOp = OperateOption.create();
                    noCircleRollbackOp.setVariableValue(AFTER_CONFIRM_CALLBACK, "yes");
                    noCircleRollbackOp.setVariableValue("billFormId", ((IListView)this.getView()).getBillFormId());
                    this.getView().invokeOperation("nocirclerollback", noCircleRollbackOp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);

        // 关闭父容器
        IFormView parentView = this.getView().getParentView();

        String isCloseBizDataBillShowF7 = (String)this.getView().getFormShowParameter().getCustomParam("isCloseBizDataBillShowF7");
        // The parent view is closed only when this list was not opened with
        // isCloseBizDataBillShowF7 = "1". That is the same flag that picks the custom data
        // provider. sendFormAction pushes the close to the parent's client.
        if (parentView != null && !SWCStringUtils.equals(isCloseBizDataBillShowF7, "1")) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hpdi_bizdatacalsalary":
            case HPDI_TRANSALARYCONFIRM: {
                // Both the confirmation form and the callback id trigger the push only when the
                // returned data equals "hpdi_bizdatacalsalary". Any other return value does
                // nothing.
                if ("hpdi_bizdatacalsalary".equals(event.getReturnData())) {
                    OperateOption bizDataCalSalaryOp = OperateOption.create();
                    bizDataCalSalaryOp.setVariableValue(AFTER_CONFIRM_CALLBACK, "yes");
                    // 超过1000条进行进度显示
                    bizDataCalSalaryOp.setVariableValue("batchop_batchsize", DATA_LIMIT_SHOW_PROCESS);
                    this.getView().invokeOperation("calsalary", bizDataCalSalaryOp);
                }
                break;
            }
            case "CLOSE_CALLBACK_UPDATE_BIZDATA": {
                // The modify dialog's return value is read, but the list is refreshed whatever it
                // holds.
                String returnData = (String)event.getReturnData();
                getView().invokeOperation("refresh");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 因为是手动加的筛选，需要添加更多的判断条件，以区分是否是在快速检索中的搜索条件
        buildQuickSearch(evt.getQFilters());
        // The identify form id is split on "-". With at least two parts the second names the
        // entity for the data rule, so "x-y" uses "y"; with no "-" the rule falls back to
        // hpdi_bizdata.
        String[] split = this.getView().getFormShowParameter().getIdentifyFormId().split("-");
        List<QFilter> authorizedDataRuleQFilter;
        if (split.length > 1) {
            authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
                split[1], "47150e89000000ac");
        } else {
            authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
                "hpdi_bizdata", "47150e89000000ac");
        }
        // A null rule list adds nothing, so no data-rule restriction applies.
        if (authorizedDataRuleQFilter != null) {
            evt.getQFilters().addAll(authorizedDataRuleQFilter);
        }

        // 仅显示 bizdatarecord 为 0 的数据
        QFilter verticalQfilter = new QFilter("bizdatarecord", QCP.equals, 0);
        evt.getQFilters().add(verticalQfilter);
        // The org filter is always added, next to the data rule and the bizdatarecord condition.
        QFilter orgFilter = BizDataHelper.assembleOrgFilterByBizOrgPerm();
        evt.getQFilters().add(orgFilter);

        // 从 hstc 应用的 SSC 菜单进入时，仅显示当前用户创建的数据
        if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("appid"))) {
            String sourceSSCMenu = (String)this.getView().getFormShowParameter().getCustomParam("sourceSSCMenu");
            if (HRStringUtils.equals(Boolean.toString(Boolean.TRUE), sourceSSCMenu)) {
                evt.getQFilters()
                    .add(new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId()));
            }
        }
    }

    /**
     * Changes the list in place; setFilter ignores the return value. The loop bound is re-read
     * each pass, so appended filters are visited too. They match neither person field, so the loop
     * ends.
     */
    private List<QFilter> buildQuickSearch(List<QFilter> qFilters) {
        if (qFilters == null || qFilters.size() == 0) {
            return qFilters;
        }
        for (int x = 0; x < qFilters.size(); x++) {
            String filterstring = qFilters.get(x).toString();
            // Matches on the filter's text. A filter on person number adds two current-version
            // filters. If filters on both number and name are present, the pair is added twice.
            if (filterstring.contains("empposorgrel.person.number")
                || filterstring.contains("empposorgrel.person.name")) {
                qFilters.add(new QFilter("empposorgrel.iscurrentversion", QCP.equals, "1"));
                qFilters.add(new QFilter("empposorgrel.person.iscurrentversion", QCP.equals, "1"));
            }
        }
        return qFilters;
    }

    /**
     * 通过BPO插件调用声明式插件钩子 - 列表超链接
     */
    private void invokeBillListHyperLinkClick(BizDataHyperLinkClickArgs args) {
        // BizDataListExtPlugin is handed to the proxy as the default implementation of the
        // extension point. The proxy is built under the billListHyperLinkClick hook name.
        IBizDataListExtPlugin extService = new BizDataListExtPlugin();
        HRPluginProxy<IBizDataListExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(extService,
            IBizDataListExtPlugin.class,
            "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataListExtPlugin#billListHyperLinkClick", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.billListHyperLinkClick(args);
            return null;
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // CALL 声明式插件超链接接口
        BizDataHyperLinkClickArgs event = new BizDataHyperLinkClickArgs();
        event.setView(this.getView());
        event.setArgs(args);
        invokeBillListHyperLinkClick(event);
        if (args.isCancel()) {
            return;
        }

        if (SWCStringUtils.equals("applyno", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the platform default and opens the source bill: applyno of the focused row,
            // then the bill with that billno, then an org permission check on the bill's org.
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            Long id = (Long)listView.getFocusRowPkId();
            DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne("applyno", id);
            // A missing record and a missing bill show the same "not found" message.
            if (SWCObjectUtils.isEmpty(bizData)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("关联单据不存在", "BizDataList_0", "swc-hpdi-formplugin"));
                return;
            }
            DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, org.id",
                new QFilter[] {new QFilter("billno", QCP.equals, bizData.getString("applyno"))});
            if (SWCObjectUtils.isEmpty(bizDataBill)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("关联单据不存在", "BizDataList_0", "swc-hpdi-formplugin"));
                return;
            }
            if (!BizDataHelper.hasOrgPermission(bizDataBill.getLong("org.id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", "BizDataList_10",
                    "swc-hpdi-formplugin"));
                return;
            }
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("hpdi_bizdatabill");
            parameter.setPkId(bizDataBill.getLong("id"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The source bill opens in view status in a new main tab, so it is not editable from
            // here.
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if (SWCStringUtils.equals("relationrecord", args.getHyperLinkClickEvent().getFieldName())) {
            // Opens the operation-record list modally, filtered by the focused row's bizdatacode
            // through the custom parameter "condition".
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            Long pkVal = (Long)listView.getFocusRowPkId();
            // Loaded by the focused row's primary key. Only bizdatacode is read from it.
            DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne(pkVal);
            // 业务数据操作流水单据
            FormShowParameter bill = new FormShowParameter();
            bill.setStatus(OperationStatus.VIEW);
            bill.setFormId("hpdi_bizdatarecordlist");
            SWCSecurityServiceHelper.setSwcSecurityFlag(bill);
            bill.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> conditionMap = new HashMap<>(1);
            conditionMap.put("bizdatacode", bizData.getString("bizdatacode"));
            bill.setCustomParam("condition", conditionMap);
            this.getView().showForm(bill);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 根据传入的参数设定默认筛选值
        super.filterContainerInit(args);
        Map<String, Object> customParam =
            (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("condition");
        // Defaults apply only when the caller passed a non-empty "condition" map. Each common
        // filter column is cast to CommonFilterColumn.
        if (customParam != null && customParam.size() > 0) {
            List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            if (commonFilterColumnList != null) {
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                    String fieldName = commFilter.getFieldName();
                    if (fieldName.equals("submitdate")) {
                        // submitdate must be a list of at least two dates, used as range start and
                        // end. A missing key leaves the filter unset.
                        List<Date> datarange = (List<Date>)customParam.get(fieldName);
                        if (datarange != null) {
                            commFilter.setDefaultValues(new Object[] {datarange.get(0), datarange.get(1)});
                        }
                    }
                    if (fieldName.equals("bizdatastatus") && customParam.containsKey("bizdatastatus")) {
                        // The status value is turned into a String with String.valueOf. A present
                        // key with a null value therefore becomes the text "null".
                        commFilter.setDefaultValues(new Object[] {String.valueOf(customParam.get(fieldName))});
                    }
                    // The parameter key is "bizitemgroup", but it sets the default of the
                    // bizitemgroup.name filter column.
                    if (fieldName.equals("bizitemgroup.name") && customParam.get("bizitemgroup") != null) {
                        commFilter.setDefaultValues(new Object[] {String.valueOf(customParam.get("bizitemgroup"))});
                    }
                }
            }
        }
    }

    /**
     * Opens the operation-log list in a new main tab and passes the bill form id of this list as
     * parentBillFormId.
     */
    private void showBizDataOpRecord(List<Long> bizDataIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hpdi_bizdataoperatelog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billFormId = ((IListView)this.getView()).getBillFormId();
        listShowParameter.setCustomParam("parentBillFormId", billFormId);
        // Ids are turned into bizdatacodes with one query. An empty id list opens the log without
        // a bizDataCodes parameter.
        if (!CollectionUtils.isEmpty(bizDataIds)) {
            QFilter filter = new QFilter("id", QCP.in, bizDataIds);
            DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode",
                new QFilter[] {filter});
            List<String> bizDataCodes =
                Arrays.stream(bizDatas).map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
            listShowParameter.setCustomParam("bizDataCodes", bizDataCodes);
        }
        this.getView().showForm(listShowParameter);
    }

}
