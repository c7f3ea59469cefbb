/*
 * Helpers of the business data bill's generated entry grid: the template's layout, the bill page
 * cache, the template's data-object rule, the grid page's start row, rule column keys and the grid
 * column states.
 */
package kd.swc.hpdi.business.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class BizDataBillEntryHelper {

    private static final String BILL_FORM = "hpdi_bizdatabill";

    /**
     * Whether entry permissions and employee filters go by the employment's admin-org version
     * (adminorgvid) rather than the admin org: the system parameter
     * SWC_HPDI_BIZDATABILL_ENTRYPERMBYADMINORGVID, off unless it is "true".
     */
    public static boolean checkEntryPermByAdminorgvid() {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add("SWC_HPDI_BIZDATABILL_ENTRYPERMBYADMINORGVID");
        return "true".equals(SystemParamServiceHelper.loadCustomParameterFromCache(param)
            .get("SWC_HPDI_BIZDATABILL_ENTRYPERMBYADMINORGVID"));
    }

    /** Whether the bill's template has one column per business item (model type "2"). */
    public static boolean isHorizontalTable(IFormView view) {
        Object tplId = view.getFormShowParameter().getCustomParam("bizItemGroupId");
        if (tplId == null && view.getModel() != null && view.getModel().getDataEntity() != null) {
            tplId = view.getModel().getDataEntity().getLong("bizitemgroup.id");
        }
        if (tplId == null && view.getParentView() != null) {
            return isHorizontalTable(view.getParentView());
        }
        DynamicObject tpl = tplId == null ? null
            : HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne("modeltype", new QFilter[] {
                new QFilter("id", "=", tplId)});
        return tpl != null && "2".equals(tpl.getString("modeltype"));
    }

    /** The page cache of the bill page: the view's own, or its parent's when the parent is the bill; else null. */
    public static IPageCache getBizDataBillPageCache(IFormView view) {
        if (BILL_FORM.equals(view.getFormShowParameter().getFormId())) {
            return view.getPageCache();
        }
        IFormView parent = view.getParentView();
        return parent != null && BILL_FORM.equals(parent.getFormShowParameter().getFormId()) ? parent.getPageCache() : null;
    }

    /** The template's data-object rule, or the default rule when the template names none. */
    public static DynamicObject getBizDataObjRuleByItemGroup(DynamicObject bizItemGroup) {
        long ruleId = bizItemGroup == null ? 0L : bizItemGroup.getLong("bizdataobjrule.id");
        return ruleId == 0L ? BizDataHelper.queryDefaultBizDataObjRule()
            : HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne(ruleId);
    }

    /** The absolute index of the first row of the grid page shown: (pageindex - 1) * pagerows. */
    public static int getCurrentPageStartRowIndex(IFormView view) {
        String pageIndex = view.getPageCache().get("pageindex");
        String pageRows = view.getPageCache().get("pagerows");
        if (pageIndex == null || pageRows == null) {
            return 0;
        }
        return (Integer.parseInt(pageIndex) - 1) * Integer.parseInt(pageRows);
    }

    /** The template's items by their column key (the lower-cased item number); empty without a template. */
    public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup) {
        Map<String, DynamicObject> items = new LinkedHashMap<>();
        DynamicObject group = bizItemGroup == null ? null : HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne("number,entryentity",
            new QFilter[] {new QFilter("id", "=", bizItemGroup.getPkValue())});
        for (DynamicObject row : group == null ? List.<DynamicObject>of() : group.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = row.getDynamicObject("bizitem");
            if (item != null) {
                items.put(item.getString("number").toLowerCase(), item);
            }
        }
        return items;
    }

    /** The column key of a dotted rule key: "job.number" gives "job_number". */
    public static String getNewKey(String key) {
        return key.replace('.', '_');
    }

    /** The entry grid can be edited only while the bill is new or saved (status A). */
    public static void setEntryFieldEnable(IFormView view) {
        String status = view.getModel().getDataEntity().getDynamicObjectType().getProperty("billstatus") == null ? null
            : view.getModel().getDataEntity().getString("billstatus");
        view.setEnable(status == null || "A".equals(status), "entryentity");
    }

    /**
     * Drops the changed-row copies of a bill's entries from the app cache: all of them, or only those
     * of the given entry ids.
     */
    public static void removeEntryDataCache(boolean all, Long bizDataBillId, List<Long> entryIds) {
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
        Set<?> changed = appCache.get("changed_entry_id_collection", HashSet.class);
        Set<Long> remaining = new HashSet<>();
        for (Object id : changed == null ? Set.of() : changed) {
            if (all || entryIds.contains(id)) {
                appCache.remove(String.valueOf(id));
            } else {
                remaining.add((Long) id);
            }
        }
        appCache.put("changed_entry_id_collection", remaining);
    }

    /** The grid's base-data columns offer no quick add of new base data. */
    public static void setFieldsNotQuickAddNew(IFormView view) {
        EntryGrid grid = view.getControl("entryentity");
        for (Control column : grid.getItems()) {
            if (column instanceof BasedataEdit) {
                grid.setColumnProperty(column.getKey(), "qkAddNew", Boolean.FALSE);
            }
        }
    }

    /** Number columns of the grid are right-aligned. */
    public static void setFieldsTextAlign(IFormView view) {
        EntryGrid grid = view.getControl("entryentity");
        for (Control column : grid.getItems()) {
            if (column instanceof DecimalEdit) {
                grid.setColumnProperty(column.getKey(), "textAlign", "right");
            }
        }
    }
}
