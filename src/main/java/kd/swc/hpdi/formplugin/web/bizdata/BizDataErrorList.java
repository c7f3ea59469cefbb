/*
 * Drives the business data error log list. A replacement data provider loads each page, queries
 * the matching log records and caches, per row, the sum of two file counts in mapMatchFailMap.
 * packageData then shows that sum in the matchfailnum column, so getData must run before the
 * page's cells are packaged. The list filter always adds data-rule permission filters and an org
 * filter. Filter panel defaults come from a "condition" custom parameter or fall back to the last
 * 30 days. A billno link opens the linked business data bill, and project group pickers are
 * restricted by org permission.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description:业务数据错误信息日志列表
 */
public class BizDataErrorList extends AbstractListPlugin {

    /**
     * Maps a row primary key to matchmorefilenum + notmatchfilenum for the page currently loaded.
     * It is replaced on every getData call, read by packageData, and stays null until the first
     * page is fetched.
     */
    private Map<Object, Integer> mapMatchFailMap;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 为了重写 getData 方法，来实现对自定义字段的处理
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Fetches the page through the standard provider first, then queries the log
                // entity by the same primary keys. For example, a row with matchmorefilenum 2 and
                // notmatchfilenum 3 is cached as 5.
                DynamicObjectCollection rows = super.getData(start, limit);
                Object[] pkIds = rows.stream().map(DataEntityBase::getPkValue).toArray();
                // The map is keyed by primary key so packageData can look a cell's row up through
                // its own pk value.
                mapMatchFailMap = Arrays.stream(HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.query(pkIds))
                                        .collect(Collectors.toMap(DataEntityBase::getPkValue,
                                            dy -> dy.getInt("matchmorefilenum") + dy.getInt("notmatchfilenum")));
                // The rows go back untouched; the count map is only a side result for packageData.
                return rows;
            }
        });
    }
    
    // 权限过滤
    @Override
    public void setFilter(SetFilterEvent evt) {
        // Data rule filters for the log entity under the given app and permission item; a null
        // result adds nothing.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("0NXW1VOPH+QV", "hpdi_bizdataerrorlog",
                    "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            evt.getQFilters().addAll(authorizedDataRuleQFilter);
        }
        // 过滤查询组织
        QFilter orgFilter = BizDataHelper.assembleOrgFilterByBizOrgPerm();
        // Added on every query, after the permission rules, so the list is further limited by
        // whatever org filter BizDataHelper builds.
        evt.getQFilters().add(orgFilter);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Runs for every cell, but only the matchfailnum column gets a replacement value.
        String fieldKey = ((ColumnDesc)evt.getSource()).getFieldKey();
        if (mapMatchFailMap != null && "matchfailnum".equals(fieldKey)) {
            Integer matchFailNum = mapMatchFailMap.get(evt.getRowData().getPkValue());
            // A total of 0 is shown as an empty cell and any other total as its number, e.g. 0
            // gives blank and 5 gives 5.
            evt.setFormatValue(matchFailNum == 0 ? null : matchFailNum);
        }
    }
    // 初始化过滤条件默认值
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilterColumnList != null) {
            // The "condition" map is supplied by whoever opened the list. When it has entries, its
            // startdate/enddate and bizitemgroup set the defaults; when it is missing or empty,
            // only operatetime gets a default.
            Map<String, Object> customParam = (Map<String, Object>)this.getView().getFormShowParameter()
                                                                       .getCustomParam("condition");
            if (customParam != null && customParam.size() > 0) {
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                    String fieldName = commFilter.getFieldName();
                    if ("operatetime".equals(fieldName)) {
                        // 操作时间开始时间和结束时间
                        commFilter.setDefaultValues(
                            new Object[] {customParam.get("startdate"), customParam.get("enddate")});
                    }
                    // The project group default is set only when the caller passed a bizitemgroup,
                    // and it is converted to a string for the name column.
                    if (fieldName.equals("bizitemgroup.name") && customParam.get("bizitemgroup") != null) {
                        // 项目组
                        commFilter.setDefaultValues(new Object[] {String.valueOf(customParam.get("bizitemgroup"))});
                    }
                }
            }else{
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                    String fieldName = commFilter.getFieldName();
                    if ("operatetime".equals(fieldName)) {
                        // 默认近30天
                        Date startDate = SWCDateTimeUtils.truncateDate(SWCDateTimeUtils.addDay(new Date(), -30L));
                        Date endDate = new Date();
                        commFilter.setDefaultValues(
                            new Object[] {SWCDateTimeUtils.format(startDate, null, null, null), SWCDateTimeUtils.format(endDate, null, null, null)});
                    }
                }
            }

        }
    }

    // 超链接打开
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the billno link is handled here; cancelling stops the platform's default link
        // action for that column.
        if (SWCStringUtils.equals("billno", fieldName)) {
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            Long id = (Long)listView.getFocusRowPkId();
            DynamicObject errorObj =
                HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.queryOne("billno", id);
            DynamicObject bizDataBill = null;
            if (!(SWCObjectUtils.isEmpty(errorObj) || SWCStringUtils.isEmpty(errorObj.getString("billno")))) {
                bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, org.id",
                    new QFilter[] {new QFilter("billno", "=", errorObj.getString("billno"))});
            }
            // A missing log row, a blank billno or no bill with that number all end with the same
            // "related bill does not exist" notification.
            if (SWCObjectUtils.isEmpty(bizDataBill)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("关联单据不存在", "BizDataList_0", "swc-hpdi-formplugin", new Object[0]));
                return;
            }
            if (bizDataBill != null) {
                // 业务数据提报组织权限判断
                boolean hasBillPermission = BizDataHelper.hasOrgPermission(bizDataBill.getLong("org.id"));
                if (!hasBillPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", "BizDataList_10", "swc-hpdi-formplugin",
                        new Object[0]));
                    return;
                }
                // Opens the bill by its id in a new main tab in view status, so it cannot be
                // edited from here.
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("hpdi_bizdatabill");
                parameter.setPkId(bizDataBill.getLong("id"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }
    }
    
    //项目组过滤
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Only the project group name column gets the extra org filter; the same filter is applied
        // to its F7 picker below, so typed filtering and picking are limited the same way.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemgroup.name":
                List<QFilter> filters = args.getQFilters();
                QFilter orgFilter = SWCPermissionServiceHelper
                    .getOrgFilterByOrgPerm("0NXW1VOPH+QV", "hpdi_bizdatabill",
                        "47150e89000000ac", "hsbs_bizitemgroup");
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Mirrors filterColumnSetFilter for the F7 selection dialog of the project group name
        // filter.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemgroup.name":
                List<QFilter> filters = args.getQfilters();
                QFilter orgFilter = SWCPermissionServiceHelper
                    .getOrgFilterByOrgPerm("0NXW1VOPH+QV", "hpdi_bizdatabill",
                        "47150e89000000ac", "hsbs_bizitemgroup");
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }
}
