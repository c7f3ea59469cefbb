/*
 * Handles links on the business data usage statistics list. Clicking usagecount or nocounttimes
 * cancels the default action, finds the matching hsas-side business data record for the focused
 * row and opens a modal lookup list of its related records. queryHsasBizDataId chooses the hsas
 * entity from the list's bill form id. openCalTaskAndCalPeriodRel chooses the target form from the
 * clicked field and the cycle flag and filters it by bizdataid.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据查询使用情况统计
 */
public class BizDataQueryCountList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        String fieldNumber = args.getFieldName();
        // The focused row primary key is assumed to be a Long.
        Long focusRowPkId = (Long)this.getFocusRowPkId();
        switch (fieldNumber) {
            case "usagecount":
            case "nocounttimes":
                args.setCancel(true);
                queryHsasBizDataId(billFormId, fieldNumber, focusRowPkId);
                break;
            default:
                break;
        }
    }

    //查询核算侧业务数据ID
    private void queryHsasBizDataId(String billFormId, String fieldNumber, Long focusRowPkId) {
        // For the business data record list, the hsas_bizdatarecord row is matched by
        // identifynumber = bizdatacode and passed on as non-cyclic and horizontal.
        if ("hpdi_bizdatarecord".equalsIgnoreCase(billFormId)) {
            //按业务数据编码查询
            SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
            DynamicObject dynamicObject = helper.queryOne("id,bizdatacode", focusRowPkId);
            String bizDataCode = dynamicObject.getString("bizdatacode");

            SWCDataServiceHelper hsasHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            DynamicObject hsasData = hsasHelper.queryOne("id", new QFilter[] {new QFilter("identifynumber", "=", bizDataCode)});
            // With no matching hsas record, nothing opens and no message is shown.
            if (hsasData == null) {
                return;
            }
            //关联核算任务和期间
            openCalTaskAndCalPeriodRel(hsasData.getLong("id"), fieldNumber, Boolean.FALSE, Boolean.TRUE);
        } else {
            //周期性或非周期性的业务数据ID
            SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
            // Otherwise the item's cycle flag picks hsas_recurbizdata or hsas_nonrecurbizdata, and
            // the match needs both the code and the business item id.
            DynamicObject dynamicObject = helper.queryOne("id,bizdatacode,bizitem.id,bizitem.cycle", focusRowPkId);
            String bizDataCode = dynamicObject.getString("bizdatacode");
            long bizItemId = dynamicObject.getLong("bizitem.id");
            boolean isCycle = dynamicObject.getBoolean("bizitem.cycle");
            SWCDataServiceHelper hsasHelper = new SWCDataServiceHelper(isCycle ? "hsas_recurbizdata" : "hsas_nonrecurbizdata");
            DynamicObject hsasData = hsasHelper.queryOne("id", new QFilter[] {new QFilter("identifynumber", "=", bizDataCode), new QFilter("bizitem.id", "=", bizItemId)});
            if (hsasData ==  null) {
            	return;
            }
            //关联核算任务和期间
            openCalTaskAndCalPeriodRel(hsasData.getLong("id"), fieldNumber, isCycle, Boolean.FALSE);
        }

    }

    //打开核算任务关联期间界面
    private void openCalTaskAndCalPeriodRel(Long bizDataRecordId, String fieldNumber, Boolean isCycle, Boolean isHor) {
    	if (bizDataRecordId == null) {
    		return;
    	}
        //周期性
        HashBasedTable<String, Boolean, String> formTable = HashBasedTable.create();
        // 不引算只统计次数
        formTable.put("nocounttimes", Boolean.TRUE, "hsas_calbsnocntrel");
        // 引算统计使用情况
        formTable.put("usagecount", Boolean.TRUE, "hsas_calbizdatarel");
        //非周期性/横向
        // 不引算只统计次数
        formTable.put("nocounttimes", Boolean.FALSE, "hsas_noncalbsnocntrel");
        // 引算统计使用情况
        formTable.put("usagecount", Boolean.FALSE, "hsas_calnonbizdatarel");

        Set<Long> nonBizDataIdSet =  new HashSet<>(16);
        // For a horizontal record, the filter ids are the hsas_nonrecurbizdata rows linked to it.
        // If none exist the set stays empty, so the list is filtered by an empty id set.
        if(isHor){
        	Set<Long> bizDataRecordIdSet = new HashSet<>(1);
        	bizDataRecordIdSet.add(bizDataRecordId);
        	DynamicObject[] nonBizDatas = getNonBizDataRecordDatasByIds(bizDataRecordIdSet);
            for(DynamicObject nonBizDataObj : nonBizDatas){
            	nonBizDataIdSet.add(nonBizDataObj.getLong("id"));
            }
        }else {
        	// For cyclic and non-cyclic data, the hsas record id itself is the bizdataid to filter
        	// on.
        	nonBizDataIdSet.add( bizDataRecordId);
        }

        QFilter filter = new QFilter("bizdataid", "in", nonBizDataIdSet);
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        String formId = formTable.get(fieldNumber, isCycle);
        // Any field other than the two keyed names finds no form and opens nothing.
        if (SWCStringUtils.isEmpty(formId)) {
        	return;
        }
        showParameter.setBillFormId(formId);
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 弹出框小标题
        showParameter.setCaption(ResManager.loadKDString("使用详情", "BizDataRecordListPlugin_5",
            "swc-hsas-formplugin", new Object[0]));
        // 设置过滤器
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        // The pageType parameter is passed only for horizontal records.
        if (isHor) {
            showParameter.setCustomParam("pageType", "bizDataRecord");
        }
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The list opens as a single-select lookup at a fixed 960x580 size without a title and
        // with the HPDIBizCalTaskCalPeriodRel plugin attached.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        // 添加插件
        showParameter.addCustPlugin(HPDIBizCalTaskCalPeriodRel.class.getName());
        // 显示使用记录明细
        this.getView().showForm(showParameter);
    }

    /**
     * 获取业务数据记录对应的非周期性业务数据
     *
     * @param bizDataRecordIdSet
     * 业务数据记录ID集合
     * @return dy[]
     */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIdSet) {
        // Loads the listed fields of every non-recurring business data row whose bizdatarecord is
        // in the given id set.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        String field = "id,bizitem,datavalue,bizdatarecord,currency";
        return helper.query(field, new QFilter[] {filter});
    }
}
