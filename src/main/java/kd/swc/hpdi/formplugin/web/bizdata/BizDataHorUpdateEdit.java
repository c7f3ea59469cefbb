/*
 * Edits rows of a horizontal business data update and manages the currency field on each entry
 * row. The business items come from the itemIdList inside the "BIZ_DATA_INFO" custom parameter.
 * getBizItems loads them, and three paths share them: afterBindData sets whether currency is
 * editable, beforeF7Select limits which currencies can be picked, and validateCurrency checks
 * amount precision when a currency changes.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 定义横向提报更新的表单
 */
public class BizDataHorUpdateEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the currency control is what makes beforeF7Select below receive its
        // events.
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // With no entry rows there is nothing to enable or disable.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // The fill type is read only from the first row's project group; "2" locks currency on
        // every row regardless of the items.
        String fillType = entryEntity.get(0).getString("bizitemgroup.currencyfilltype");
        if ("2".equalsIgnoreCase(fillType)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, "currency");
            }
            return;
        }
        List<DynamicObject> itemList = getBizItems();
        //初始化控件状态
        boolean isContainAmount = false;
        // A single item with data type id 1020 is enough to make currency editable on all rows.
        for (DynamicObject item : itemList) {
            long type = item.getLong("datatype.id");
            if (1020L == type) {
                isContainAmount = true;
                break;
            }
        }
        //默认不可编辑，含金额类型时可编辑
        this.getView().setEnable(Boolean.FALSE, "currency");
        //改变已经存在的数据的字段的编辑状态
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getView().setEnable(isContainAmount, i, "currency");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        args.getChangeSet()[0].getDataEntity();
        switch (fieldKey) {
            case "currency":
                // 币别
                validateCurrency(args);
                break;
            default:
                break;
        }
    }

    /**
     * 检查币别输入是否满足控制精度要求
     */
    private void validateCurrency(PropertyChangedArgs args) {
        // Only the first change in the change set is examined.
        ChangeData currencyChangeData = args.getChangeSet()[0];
        DynamicObject currencyValue = (DynamicObject)currencyChangeData.getNewValue();
        // Clearing the currency skips the check entirely.
        if (!SWCObjectUtils.isEmpty(currencyValue)) {
            int rowIndex = currencyChangeData.getRowIndex();
            DynamicObject entry = currencyChangeData.getDataEntity();
            List<DynamicObject> bizItems = getBizItems();
            // 判断输入的值和币别精度是否匹配
            for (DynamicObject bizItem : bizItems) {
                if (1020L == bizItem.getLong("datatype.id")) {
                    // The item's number is used as the property key that holds that item's value
                    // in the entry row; items without a number are skipped.
                    String field = bizItem.getString("number");
                    if (SWCStringUtils.isEmpty(field)) {
                        // 如果业务项目number属性为空，则不检查这一列的数据
                        continue;
                    }
                    String amountStr = entry.getString(field);
                    // Each data type 1020 item's value on the changed row is checked against the
                    // new currency's precision, and the helper reports any problem on the view.
                    BizDataBillEntryCheckingHelper.checkAmountValuePrecision(this.getView(), amountStr, currencyValue,
                        field, rowIndex);
                }
            }
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String key = property.getName();
        if ("currency".equalsIgnoreCase(key)) {
            // Gathers the allowed currency ids of every item; the currency property is a
            // multi-select whose ids sit under fbasedataid.id.
            List<Long> currencyIds = new ArrayList<>(10);
            List<DynamicObject> itemList = getBizItems();
            if (CollectionUtils.isEmpty(itemList)) {
                return;
            }
            for (DynamicObject item : itemList) {
                DynamicObjectCollection currency = item.getDynamicObjectCollection("currency");
                List<Long> currencyList = currency.stream().map(it -> it.getLong("fbasedataid.id") )
                        .collect(Collectors.toList());
                // If any item has no currencies, the method returns before adding a filter, so the
                // picker is not restricted. Items with {1,2} and {2,3} give the filter id in
                // [1,2,2,3].
                if (CollectionUtils.isEmpty(currencyList)) {
                    return;
                }
                currencyIds.addAll(currencyList);
            }
            event.addCustomQFilter(new QFilter("id", "in", currencyIds));
        }
    }

    private List<DynamicObject> getBizItems(){
        // Returns an empty list when the custom parameter, its itemIdList or the query result is
        // missing. Each call queries hsbs_bizitem again.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> bizDataInfoMap = MapUtils.getMap(customParams, "BIZ_DATA_INFO");
        if (CollectionUtils.isEmpty(bizDataInfoMap)) {
            return Collections.emptyList();
        }
        List<Long> itemIdList = (List<Long>)MapUtils.getObject(bizDataInfoMap, "itemIdList", Collections.emptyList());
        if (CollectionUtils.isEmpty(itemIdList)) {
            return Collections.emptyList();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // id, number, currency and datatype are loaded, which covers every field the callers read.
        DynamicObject[] bizItems = helper.query("id,number,currency,datatype", new QFilter[] {new QFilter("id", "in", itemIdList)});
        if (bizItems == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(bizItems).collect(Collectors.toList());
    }

}
