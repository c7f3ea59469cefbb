/*
 * Runs a selection dialog in which the user picks a pay-management org, a business data template
 * (bizitemgroup) and, for templates whose modeltype is "2", either all of the template's business
 * items or a hand-picked subset. beforeBindData preselects an org the user has permission for and
 * any template passed in by the parent page. propertyChanged and setSubmissionScope keep the
 * flexible-scope fields visible and consistent with the chosen org and template. beforeF7Select
 * narrows both lookups by org, template entries and data rules. On "ok", beforeDoOperation
 * validates the choices, then afterDoOperation resolves the item ids through getBizItemIds and
 * either opens hpdi_bizdatabill from the parent view or returns a map to the parent.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.formplugin.web.HPDIResMgrFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 数据提报选择业务数据模板
 */
public class BizDataBillChoiceTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only to log the data-rule filters built for business item lookups.
     */
    private static final Log LOGGER = LogFactory.getLog(BizDataBillChoiceTplPlugin.class);
    /**
     * 业务项目提报范围
     */
    private static final String KEY_SUBMISSION_SCOPE = "submissionscope";

    /**
     * 业务项目提报范围（灵活模式）
     */
    private static final String KEY_SUBMISSION_FLEX = "submissionflex";

    /**
     * 业务项目
     */
    private static final String KEY_BIZITEMS = "bizitems";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 安全验证
        SWCSecurityServiceHelper.checkSwcSecurityFlag(e);
        super.preOpenForm(e);
    }

    /**
     * Both lookups are routed to beforeF7Select in this class, so the control keys here must match
     * the case labels there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizItemGroupEdit = this.getControl("bizitemgroup");
        bizItemGroupEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit bizItemsEdit = this.getControl(KEY_BIZITEMS);
        bizItemsEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认隐藏灵活模式
        getView().setVisible(Boolean.FALSE, KEY_SUBMISSION_FLEX, KEY_BIZITEMS);

        // 定位默认组织
        Long orgId = SWCPermissionServiceHelper.getCurUserHasPermOrg("29", "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
        QFilter qFilter = new QFilter("id", "=", orgId);
        QFilter[] qFilters = new QFilter[] {qFilter};
        DynamicObject org = serviceHelper.loadDynamicObject(qFilters);
        getModel().getDataEntity().set("org", org);

        // 父页面传入业务数据模板时，默认带入
        Long groupId = (Long)getView().getFormShowParameter().getCustomParam("bizitemgroup");
        if (!SWCObjectUtils.isEmpty(groupId)) {
            // 设置业务数据模板
            getModel().setValue("bizitemgroup", groupId);
            // The template is re-read from the entity after setValue, so setSubmissionScope
            // receives the loaded object with its modeltype rather than the bare id.
            setSubmissionScope(getModel().getDataEntity().getDynamicObject("bizitemgroup"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change row is read; the fields handled here are single header fields.
        ChangeData changeData = e.getChangeSet()[0];
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billType = (String) formShowParameter.getCustomParam("billtype");
        // Only billtype "1" recomputes the submission scope when the template changes; other bill
        // types leave the scope fields as they are.
        boolean isAddType = "1".equals(billType);
        switch (fieldKey) {
            case "org":
                // 算发薪管理组织
                DynamicObject newValue = (DynamicObject)changeData.getNewValue();
                DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
                // Clearing an org that had a value is rolled back with a warning, because the
                // template lookup cannot be filtered without an org.
                if (!SWCObjectUtils.isEmpty(oldValue) && SWCObjectUtils.isEmpty(newValue)) {
                    getModel().getDataEntity().set("org", oldValue);
                    getView().updateView("org");
                    getView().showTipNotification(
                        ResManager.loadKDString("“算发薪管理组织”不允许清空。", "BizDataBillChoiceTplPlugin_2", "swc-hpdi-formplugin", new Object[0]));
                    return;
                }

                // Switching from one org to another clears the template, since it was picked under
                // the old org's filter. Setting the org for the first time (old value empty) keeps
                // any template already chosen.
                if (!SWCObjectUtils.isEmpty(oldValue)) {
                    getModel().getDataEntity().set("bizitemgroup", null);
                    getView().updateView("bizitemgroup");
                }
                break;
            case "bizitemgroup":
                if (!isAddType) {
                    return;
                }
                DynamicObject bizItemGroupNew = (DynamicObject)changeData.getNewValue();
                setSubmissionScope(bizItemGroupNew);
                break;
            case KEY_SUBMISSION_SCOPE:
                // 业务项目提报范围
                String submissionScope = (String)changeData.getNewValue();
                MulBasedataEdit bizItemsEdit = (MulBasedataEdit)this.getControl(KEY_BIZITEMS);

                // "2" shows bizitems and makes it mandatory. Any other value hides it and drops
                // the requirement, so a hidden field never blocks the operation.
                if ("2".equals(submissionScope)) {
                    getView().setVisible(Boolean.TRUE, KEY_BIZITEMS);
                    bizItemsEdit.setMustInput(true);
                } else {
                    getView().setVisible(Boolean.FALSE, KEY_BIZITEMS);
                    bizItemsEdit.setMustInput(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the flexible scope only for templates with modeltype "2". If the scope is already "2",
     * it only re-shows bizitems; otherwise it forces "1". For a null template or any other model
     * type, it hides both fields and resets the scope to "1". In every case it clears the picked
     * items, since they came from the previous template's entries.
     */
    private void setSubmissionScope(DynamicObject bizItemGroupNew) {
        // 非循环模板，隐藏灵活模式
        if (bizItemGroupNew != null && "2".equals(bizItemGroupNew.getString("modeltype"))) {
            getView().setVisible(Boolean.TRUE, KEY_SUBMISSION_FLEX);

            String submissionScope = getModel().getDataEntity().getString(KEY_SUBMISSION_SCOPE);
            if ("2".equals(submissionScope)) {
                getView().setVisible(Boolean.TRUE, KEY_BIZITEMS);
            } else {
                getModel().setValue(KEY_SUBMISSION_SCOPE, "1");
            }
        } else {
            getView().setVisible(Boolean.FALSE, KEY_SUBMISSION_FLEX, KEY_BIZITEMS);
            // 不显示默认为全部
            getModel().setValue(KEY_SUBMISSION_SCOPE, "1");
        }
        // The items are set directly on the entity, so updateView is needed to refresh the
        // control.
        getModel().getDataEntity().set(KEY_BIZITEMS, null);
        getView().updateView(KEY_BIZITEMS);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        if ("ok".equals(key)) {
            // getLong yields 0 when no template is set, so 0 stands for "not selected". Cancelling
            // does not return, so the checks below still run and may add further tips.
            long bizItemGroupId = this.getModel().getDataEntity().getLong("bizitemgroup.id");
            // 未选择业务数据模板时不允许继续
            if (0 == bizItemGroupId) {
                getView().showTipNotification(HPDIResMgrFormPlugin.getMsgOfSelectBizItemGroupFirst());
                beforeDoOperationEventArgs.setCancel(true);
            }
            // 提报范围为指定业务项目时，必须选择业务项目
            Object billType = getView().getFormShowParameter().getCustomParams().get("billtype");
            // Only add-type bills ("1") require picked items when the scope is "2".
            if (null != billType && SWCStringUtils.equals((String)billType, "1")) {
                getModel().getDataEntity().getString("bizitemgroup.modeltype");
                // 提报范围
                String submissionScope = getModel().getDataEntity().getString(KEY_SUBMISSION_SCOPE);
                MulBasedataDynamicObjectCollection bizItemColl =
                    (MulBasedataDynamicObjectCollection)getModel().getDataEntity().get(KEY_BIZITEMS);
                if (SWCStringUtils.equals(submissionScope, "2")
                    && CollectionUtils.isEmpty(bizItemColl)) {
                    getView().showTipNotification(ResManager
                        .loadKDString("请选择“指定业务项目”。", "BizDataBillChoiceTplPlugin_5", "swc-hpdi-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                }
            }

            // For billtype "2", the template must contain a loop item according to
            // BizDataHelper.isContainLoopItem. The lookup is skipped when no template is chosen
            // (id 0).
            if (billType != null && SWCStringUtils.equals((String)billType, "2") && 0 != bizItemGroupId) {
                // 校验模板是否包含循环业务项目
                boolean isContainLoopItem = BizDataHelper.isContainLoopItem(bizItemGroupId);
                if (!isContainLoopItem) {
                    getView().showTipNotification(ResManager.loadKDString(
                        "更新失效日期仅支持循环项业务数据提报。业务数据模板中无有效的循环业务项目，请重新选择模板。", "BizDataBillEdit_2",
                        "swc-hpdi-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                }
            }

        }
    }

    /**
     * Runs only for "ok". It builds a map with the template id, the billtype from the parent, the
     * org id and mulBizItemIds. If no usable item ids remain, it shows an error and returns before
     * close, so the dialog stays open. When the appid parameter is "hstc", it opens
     * hpdi_bizdatabill in a new main tab through the parent view; otherwise it hands the map back
     * to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String key = afterDoOperationEventArgs.getOperateKey();
        if ("ok".equals(key)) {
            Long bizItemGroupId = this.getModel().getDataEntity().getLong("bizitemgroup.id");
            // 从父页面传过来
            String billType = (String)getView().getFormShowParameter().getCustomParam("billtype");
            Long orgId = this.getModel().getDataEntity().getLong("org.id");
            // The capacity of 16 is only an initial size; the map holds four entries.
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("bizItemGroupId", bizItemGroupId);
            returnData.put("billtype", billType);
            returnData.put("orgId", orgId);
            BillShowParameter show = new BillShowParameter();
            getModel().getDataEntity().getString("bizitemgroup.modeltype");
            List<Long> bizItemIds = getBizItemIds();
            if (CollectionUtils.isEmpty(bizItemIds)) {
                getView().showErrorNotification(
                    ResManager.loadKDString("业务数据模板无可用的业务项目（数据状态=已审核，使用状态=可用）或不在您权限范围内。", "BizDataBillChoiceTplPlugin_6", "swc-hpdi-formplugin", new Object[0]));
                return;
            }
            returnData.put("mulBizItemIds", bizItemIds);
            show.setCustomParam("mulBizItemIds", bizItemIds);
            if ("hstc".equals(getView().getFormShowParameter().getCustomParam("appid"))) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                show.setFormId("hpdi_bizdatabill");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                show.setCustomParam("billtype", returnData.get("billtype"));
                show.setCustomParam("bizItemGroupId", bizItemGroupId);
                show.setCustomParam("mulBizItemIds", bizItemIds);
                show.setCustomParam("orgId", orgId);

                // The parent view is fetched without plugins. showForm on it is queued, and
                // sendFormAction pushes that queued action to the client before this dialog
                // closes.
                IFormView parentView = getView().getViewNoPlugin(formShowParameter.getParentPageId());
                parentView.showForm(show);
                getView().sendFormAction(parentView);
            } else {
                getView().returnDataToParent(returnData);
            }
            // Close runs in both branches, but only when item ids were found.
            getView().close();
        }
    }

    /**
     * The template lookup needs an org and is filtered by getFilterByOrg. The item lookup needs a
     * template and is limited to that template's entry items, plus an audited status, an enabled
     * flag and the user's data rule. Missing prerequisites cancel the lookup with a tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case "bizitemgroup":
                DynamicObject bizOrg = getModel().getDataEntity().getDynamicObject("org");
                if (SWCObjectUtils.isEmpty(bizOrg)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("请选择“算发薪管理组织”。", "BizDataBillChoiceTplPlugin_3", "swc-hpdi-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    Long orgId = bizOrg.getLong("id");
                    QFilter filter = getFilterByOrg("hsbs_bizitemgroup", orgId);
                    evt.addCustomQFilter(filter);
                }
                break;
            case KEY_BIZITEMS:
                // 业务项目
                DynamicObject bizItemGroup =
                    getModel().getDataEntity().getDynamicObject("bizitemgroup");
                if (SWCObjectUtils.isEmpty(bizItemGroup)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("请选择“业务数据模板”。", "BizDataBillChoiceTplPlugin_4", "swc-hpdi-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    // 当前选择的业务数据模板
                    DynamicObjectCollection entryEntities = bizItemGroup.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isEmpty(entryEntities)) {
                        // A condition comparing the constant 1 with 1 by "!=" matches no row, so a
                        // template without entries yields an empty lookup instead of an unfiltered
                        // one.
                        evt.addCustomQFilter(new QFilter("1", "!=", 1));
                        return;
                    }
                    // Keeps only entries whose usestatus is "1". For example, entries (item 5,
                    // "1") and (item 7, "0") give [5].
                    List<Long> bizItemIds = entryEntities.stream()
                        .filter(entry -> "1".equals(entry.getString("usestatus")))
                        .map(entry -> entry.getLong("bizitem.id")).collect(Collectors.toList());
                    QFilter bizItemFilter = new QFilter("id", "in", bizItemIds);
                    bizItemFilter.and("status", "=", "C");
                    bizItemFilter.and("enable", "=", "1");
                    evt.addCustomQFilter(bizItemFilter);

                    // 当前用户在业务数据提报实体上对业务项目字段的读数据权限
                    QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(), "0NXW1VOPH+QV", "hpdi_bizdatabillent", "bizitem", "47150e89000000ac");
                    LOGGER.info("getDataRuleForBdProp.hpdi_bizdatabillent.bizitem...{}", dataRuleFilter);
                    evt.addCustomQFilter(dataRuleFilter);

                    final FormShowParameter formShowParameter = evt.getFormShowParameter();
                    // Passed to the lookup form as the string "1".
                    formShowParameter.setCustomParam("filterLeftTree", "1");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requires enable "1" and status "C", ANDed with the permission helper's base-data filter for
     * the given entity and org.
     */
    private QFilter getFilterByOrg(String entityID, Long orgId) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID, orgId));
        return filter;
    }

    /**
     * Scope "2" takes the picked items' ids from fbasedataid.id; these were already filtered by
     * the lookup. Any other scope walks the helper map: each entry of "result" holds a "bizitem"
     * list, and an item is kept only when enable is "1", status is "C" and usestatus is "1", with
     * a non-null, non-zero bizitemid. For modeltype "2", the list is then intersected with the
     * hsbs_bizitem rows that pass the user's data rule.
     */
    private List<Long> getBizItemIds() {
        List<Long> bizItemIds = new ArrayList<>(10);
        String submissionScope =
            getModel().getDataEntity().getString(KEY_SUBMISSION_SCOPE);
        // 指定业务项目
        if (SWCStringUtils.equals(submissionScope, "2")) {
            MulBasedataDynamicObjectCollection bizItemColl =
                (MulBasedataDynamicObjectCollection)getModel().getDataEntity().get(KEY_BIZITEMS);
            bizItemIds = bizItemColl.stream().map(item -> item.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        } else {
            // 全部业务项目
            Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(getModel().getDataEntity()
                .getDynamicObject("bizitemgroup"));
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)bizItemGroupMap.get("result");
            // A missing or empty result list returns the empty list, which afterDoOperation
            // reports as an error.
            if (CollectionUtils.isEmpty(resultList)) {
                return bizItemIds;
            }
            for (Map<String, Object> bizItemMap : resultList) {
                // 获取业务项目列表
                List<Map<String, Object>> itemList = (List<Map<String, Object>>)bizItemMap.get("bizitem");
                // 过滤条件：可用、已审核
                for (Map<String, Object> item : itemList) {
                    if ("1".equals(MapUtils.getString(item, "enable"))
                        && "C".equals(MapUtils.getString(item, "status"))
                        && "1".equals(MapUtils.getString(item, "usestatus"))) {
                        // 获取业务项目id
                        Long bizItemId = MapUtils.getLong(item, "bizitemid");
                        // Ids that are null or 0 are dropped, even when the item passes the status
                        // checks.
                        if (null != bizItemId && 0 != bizItemId) {
                            bizItemIds.add(bizItemId);
                        }
                    }
                }
            }

            // 循环时对业务项目做数据权限过滤
            final String modelType = getModel().getDataEntity().getString("bizitemgroup.modeltype");
            if (SWCStringUtils.equals(modelType, "2")) {
                // 当前用户在业务数据提报实体上对业务项目字段的读数据权限
                QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                    "0NXW1VOPH+QV", "hpdi_bizdatabillent", "bizitem", "47150e89000000ac");
                LOGGER.info("getDataRuleForBdProp.hpdi_bizdatabillent.bizitem...{}", dataRuleFilter);

                SWCDataServiceHelper bizItemOrm = new SWCDataServiceHelper("hsbs_bizitem");
                QFilter idFilter = new QFilter("id", "in", bizItemIds);
                idFilter.and(dataRuleFilter);
                DynamicObject[] bizItemArr = bizItemOrm.query(new QFilter[] {idFilter});
                // 取交集
                List<Long> hasPermBizItemIds = Arrays.stream(bizItemArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                // retainAll keeps the original order. For example, ids [5, 7, 9] with permitted
                // rows [7, 5] become [5, 7].
                bizItemIds.retainAll(hasPermBizItemIds);
            }
        }
        return bizItemIds;
    }
}
