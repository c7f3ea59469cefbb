/*
 * Controls the currency field on the entry rows of a business-data form. After data binding, each
 * row's currency is disabled when the row's item group fill type is "2"; otherwise it is enabled
 * only when the row's item data type id is 1020. The currency lookup is limited to the currencies
 * listed on the row's business item. Choosing a currency re-checks the row's "value" against that
 * currency's precision. The lookup filter depends on registerListener having attached this plugin
 * to the currency control.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class BizDataVerUpdateEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit currency = this.getControl("currency");
		// Without this registration beforeF7Select is never called, and the lookup shows every
		// currency.
		currency.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);

		String fieldKey = args.getProperty().getName();

		ChangeData changeData = args.getChangeSet()[0];

		DynamicObject changeObj = changeData.getDataEntity();

		// Only currency changes trigger work here; every other field falls through to the default
		// branch untouched.
		switch (fieldKey) {
		case "currency":
			validateCurrency(args);
			break;
		default:
			break;
		}
	}

	private void validateCurrency(PropertyChangedArgs args) {
		ChangeData currencyChangeData = args.getChangeSet()[0];
		DynamicObject currencyValue = (DynamicObject) currencyChangeData.getNewValue();
		// Clearing the currency leaves no precision to check against, so the value is not
		// validated.
		if (SWCObjectUtils.isEmpty(currencyValue)) {
			return;
		}
		// The row index is passed to the helper so it can address the "value" cell of the row that
		// changed.
		int rowIndex = currencyChangeData.getRowIndex();
		DynamicObject changeObj = currencyChangeData.getDataEntity();

		String value = changeObj.getString("value");
		BizDataBillEntryCheckingHelper.checkAmountValuePrecision(getView(), value, currencyValue,
				"value", rowIndex);
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);

		IDataModel model = this.getModel();

		DynamicObject dataEntity = model.getDataEntity(true);

		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);

			String fillType = entry.getString("bizitemgroup.currencyfilltype");
			// Fill type "2" disables the field whatever the item's data type.
			if ("2".equalsIgnoreCase(fillType)) {
				this.getView().setEnable(false, i, "currency");
			} else {
				Long type = entry.getLong("bizitem.datatype.id");

				// The field is enabled only for data type id 1020; for example, a row whose type
				// id is 1010 gets a read-only currency.
				this.getView().setEnable(1020L == type, i, "currency");
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		IDataEntityProperty property = event.getProperty();
		String key = property.getName();

		if ("currency".equalsIgnoreCase(key)) {
			// The current row is taken as the row the lookup was opened from.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

			DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity",
					rowIndex);

			DynamicObjectCollection currency = rowData
					.getDynamicObjectCollection("bizitem.currency");

			// With no currencies on the business item, no filter is added and the lookup is
			// unrestricted.
			if (CollectionUtils.isEmpty(currency)) {
				return;
			}

			// Each element of the multi-value currency field carries its currency id under
			// "fbasedataid.id".
			List<Long> currencyIdList = currency.stream().map(item -> item.getLong("fbasedataid.id"))
					.collect(Collectors.toList());

			event.addCustomQFilter(new QFilter("id", "in", currencyIdList));
		}
	}
}
