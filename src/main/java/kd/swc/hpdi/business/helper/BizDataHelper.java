/*
 * Helpers of the business-data forms shared by the bill, list and dialog plug-ins.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.service.AbstractBizDataUpdateService;
import kd.swc.hpdi.business.service.BizDataHorUpdateService;
import kd.swc.hpdi.business.service.BizDataVerUpdateService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class BizDataHelper {

    /** App, entity and permission item of querying business-data bills (业务数据提报). */
    private static final String APP_ID = "0NXW1VOPH+QV";
    private static final String BIZDATABILL = "hpdi_bizdatabill";
    private static final String PERM_QUERY = "47150e89000000ac";

    /** Rows whose "org" is one of the orgs where the current user may query business-data bills. */
    public static QFilter assembleOrgFilterByBizOrgPerm() {
        return new QFilter("org", "in", SWCPermissionServiceHelper.getPermOrgIds(APP_ID, BIZDATABILL, PERM_QUERY));
    }

    /** Whether the current user may query business-data bills of this org. */
    public static boolean hasOrgPermission(long orgId) {
        return SWCPermissionServiceHelper.getPermOrgIds(APP_ID, BIZDATABILL, PERM_QUERY).contains(orgId);
    }

    /** Item groups created by one of the orgs where the current user may query business-data bills. */
    public static QFilter getOrgFilterBizOrgPerm() {
        return SWCPermissionServiceHelper.getOrgFilterByOrgPerm(APP_ID, BIZDATABILL, PERM_QUERY, "hsbs_bizitemgroup");
    }

    /** Starts abandoning the list's selected rows: the user is asked first, the answer comes back as "abandon_confirm". */
    public static void abandonBeforeDo(IFormView view) {
        int count = ((IListView) view).getSelectedRows().size();
        view.showConfirm(ResManager.loadKDString("共选择{0}条数据，废弃后不可恢复，是否继续？",
                "BizDataHelper_0", "swc-hpdi-business", count),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("abandon_confirm"));
    }

    /** On Yes the selected rows are abandoned (operation doabandon). */
    public static void abandonCheckClose(IFormView view, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            view.invokeOperation("doabandon");
        }
    }

    /** Shows the result of doabandon: success, or the operation's message and errors. */
    public static void afterDoAbandon(IFormView view, AfterDoOperationEventArgs args) {
        OperationResult result = args.getOperationResult();
        if (result.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("废弃成功。", "BizDataHelper_1", "swc-hpdi-business"));
        } else {
            view.showErrorNotification(Stream.concat(Stream.of(result.getMessage()),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage))
                .filter(Objects::nonNull).collect(Collectors.joining(System.lineSeparator())));
        }
    }

    /**
     * For the given business data of cyclic items: the other data of the same person and item (their
     * earlier or later submissions), keyed by that data's id, each with the given id it relates to.
     */
    public static Map<Long, Long> batchFindRelationIds(List<Long> bizDataIds) {
        Map<Long, Long> relations = new LinkedHashMap<>();
        for (DynamicObject data : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id, empposorgrel, bizitem",
                new QFilter[] {new QFilter("id", "in", bizDataIds), new QFilter("bizitem.cycle", "=", "1")})) {
            QFilter same = new QFilter("empposorgrel", "=", data.get("empposorgrel.id")).and("bizitem", "=", data.get("bizitem.id"))
                .and("id", "!=", data.getPkValue());
            for (DynamicObject other : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id", new QFilter[] {same})) {
                relations.putIfAbsent((Long) other.getPkValue(), (Long) data.getPkValue());
            }
        }
        return relations;
    }

    /**
     * The ids of the item group's business items, in entry order: all of them for a null use status,
     * else those whose entry has that use status ("1": in use, preselected on the wide list).
     */
    public static List<Long> getBizItemGroupMapByGrpId(long bizItemGroupId, String useStatus) {
        DynamicObject group = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne("id", bizItemGroupId);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject entry : group == null ? List.<DynamicObject>of()
                : group.getDynamicObjectCollection("entryentity")) {
            if (entry.getDynamicObject("bizitem") != null && (useStatus == null || useStatus.equals(entry.getString("usestatus")))) {
                ids.add(entry.getLong("bizitem.id"));
            }
        }
        return ids;
    }

    /**
     * The rows the user selected in the view's entry grid of this entry, as indices into the entry's
     * rows of the view's model.
     */
    public static int[] getEntryIndexArrByEntryName(IFormView view, String entryName) {
        EntryGrid entryGrid = view.getControl(entryName);
        return entryGrid.getSelectRows();
    }

    /** The update service of the modify page for a business data type: "HORIZONTAL", otherwise vertical. */
    public static AbstractBizDataUpdateService getBizDataUpdateService(String bizDataType) {
        return "HORIZONTAL".equalsIgnoreCase(bizDataType) ? new BizDataHorUpdateService()
            : new BizDataVerUpdateService();
    }

    /**
     * The template's items as {success, result: [{bizitem: [{bizitemid, enable, status, usestatus,
     * maxinputtime, cycle}]}]}; success is false and result null when the template is missing.
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject tpl = bizItemGroup == null ? null
            : HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(bizItemGroup.getPkValue());
        map.put("success", tpl != null);
        if (tpl != null) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject entry : tpl.getDynamicObjectCollection("entryentity")) {
                DynamicObject item = entry.getDynamicObject("bizitem");
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("bizitemid", item.getPkValue());
                itemMap.put("enable", item.getString("enable"));
                itemMap.put("status", item.getString("status"));
                itemMap.put("usestatus", entry.getString("usestatus"));
                itemMap.put("maxinputtime", entry.get("maxinputtime"));
                itemMap.put("cycle", "1".equals(item.getString("cycle")));
                items.add(itemMap);
            }
            map.put("result", List.of(Map.of("bizitem", items)));
        }
        return map;
    }

    /** Whether the template holds a loop (cycle) business item that is enabled, audited and in use. */
    public static boolean isContainLoopItem(long bizItemGroupId) {
        DynamicObject tpl = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(bizItemGroupId);
        Map<String, Object> map = getBizItemGroupMapById(tpl);
        List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("result");
        return result != null && result.stream().flatMap(group -> ((List<Map<String, Object>>) group.get("bizitem")).stream())
            .anyMatch(item -> Boolean.TRUE.equals(item.get("cycle")) && "1".equals(item.get("enable"))
                && "C".equals(item.get("status")) && "1".equals(item.get("usestatus")));
    }

    /** The later of two dates, ignoring nulls. */
    public static Date getMaxDate(Date date1, Date date2) {
        return date1 == null ? date2 : date2 == null || date1.after(date2) ? date1 : date2;
    }

    /** The earlier of two dates, ignoring nulls. */
    public static Date getMinDate(Date date1, Date date2) {
        return date1 == null ? date2 : date2 == null || date1.before(date2) ? date1 : date2;
    }

    /** Submitted business data (hpdi_bizdata) of the employment record in the pay period, per item. */
    public static Map<Long, List<DynamicObject>> getSubmittedDataMap(
        List<Long> bizItemIds, DynamicObject calPeriod, Long empPosOrgRelId) {
        Map<Long, List<DynamicObject>> map = new HashMap<>();
        QFilter filter = new QFilter("empposorgrel", "=", empPosOrgRelId).and("bizitem", "in", bizItemIds)
            .and("calperiod", "=", calPeriod == null ? null : calPeriod.getPkValue());
        for (DynamicObject data : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizitem", new QFilter[] {filter})) {
            map.computeIfAbsent(data.getLong("bizitem.id"), key -> new ArrayList<>()).add(data);
        }
        return map;
    }

    /**
     * Adds, per item, the entries of the employment record in the other unsubmitted (not audited)
     * bills of the pay period.
     */
    public static void getUnSubmittedDataMap(List<Long> bizItemIds, DynamicObject calPeriod,
        Long empPosOrgRelId, Map<Long, List<DynamicObject>> dataMap, Long bizDataBillId,
        IFormView view) {
        QFilter billFilter = new QFilter("calperiod", "=", calPeriod == null ? null : calPeriod.getPkValue())
            .and("billstatus", "!=", "C").and("id", "!=", bizDataBillId);
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject bill : HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id", new QFilter[] {billFilter})) {
            billIds.add(bill.getPkValue());
        }
        QFilter entFilter = new QFilter("bizdatabillid", "in", billIds).and("empposorgrel", "=", empPosOrgRelId);
        for (DynamicObject ent : HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("entryentity", new QFilter[] {entFilter})) {
            for (DynamicObject row : ent.getDynamicObjectCollection("entryentity")) {
                long itemId = row.getLong("bizitem.id");
                if (bizItemIds.contains(itemId)) {
                    dataMap.computeIfAbsent(itemId, key -> new ArrayList<>()).add(row);
                }
            }
        }
    }

    /** The rows of an entry by (employment record id, business item id). */
    public static Table<Long, Long, List<DynamicObject>> getCurrentDataEntityItemMap(
        DynamicObjectCollection entries) {
        Table<Long, Long, List<DynamicObject>> table =
            HashBasedTable.create();
        for (DynamicObject row : entries) {
            long relId = row.getLong("empposorgrel.id");
            long itemId = row.getLong("bizitem.id");
            if (relId != 0L && itemId != 0L) {
                if (!table.contains(relId, itemId)) {
                    table.put(relId, itemId, new ArrayList<>());
                }
                table.get(relId, itemId).add(row);
            }
        }
        return table;
    }

    /** The template items whose data already reaches their max input count (0 or none: no limit). */
    public static List<Long> getNeedRemoveItemIdList(DynamicObjectCollection bizItems,
        Map<Long, Integer> maxInputTimeMap, Map<Long, List<DynamicObject>> dataMap,
        Table<Long, Long, List<DynamicObject>> billRows, Long empPosOrgRelId) {
        List<Long> remove = new ArrayList<>();
        for (DynamicObject entry : bizItems) {
            long itemId = entry.getLong("bizitem.id");
            Integer max = maxInputTimeMap.get(itemId);
            int count = dataMap.getOrDefault(itemId, List.of()).size()
                + (billRows.contains(empPosOrgRelId, itemId) ? billRows.get(empPosOrgRelId, itemId).size() : 0);
            if (max != null && max > 0 && count >= max) {
                remove.add(itemId);
            }
        }
        return remove;
    }

    /** The default data-object rule (isdefault). */
    public static DynamicObject queryDefaultBizDataObjRule() {
        DynamicObject rule = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne("id",
            new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        return rule == null ? null : HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne(rule.getPkValue());
    }

    /** Before a new bill's first save, it takes its template's data-object rule. */
    public static void setRuleVersionCaseSaveBizItemGroup(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        if (bill.getDynamicObjectType().getProperty("bizdataobjrule") != null) {
            view.getModel().setValue("bizdataobjrule",
                BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(bill.getDynamicObject("bizitemgroup")));
        }
    }
}
