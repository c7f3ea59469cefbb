/*
 * Carries the primary key of the first queried record from the query stage to the write stage of
 * an HR export, then uses that record's business item group to set the decimal precision of
 * exported numeric cells. afterQueryData stores the key in the custom parameters under
 * "rowDataPkId". beforeWriteData reads it back, loads the group's entries and matches item numbers
 * against the column caption keys. It then applies each matched item's "scalelimit" to
 * NumberPrecision cells in that column, and changes nothing if the key was never stored.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataRecordHRExportPlugin implements HRExportPlugin {

	@Override
	public void afterQueryData(AfterQueryDataEventArgs args) {
		List<DynamicObject> dataList = args.getDataList();
		// An empty batch returns before the put, so a key stored by an earlier non-empty batch
		// stays in place.
		if (dataList == null || dataList.size() == 0) {
			return;
		}
		ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
		if (customParams == null) {
			customParams = new ConcurrentHashMap<>(16);
			args.setCustomParams(customParams);
		}
		// Only the first row's key is kept, and each non-empty batch overwrites the previous one.
		customParams.put("rowDataPkId", dataList.get(0).getPkValue());
	}

	@Override
	public void beforeWriteData(BeforeWriteDataEventArgs args) {
		List<List<Object>> listDataRows = args.getListDataRows();
		List<KeyValue> fieldCaptions = args.getFieldCaptions();

		ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
		if (customParams == null) {
			return;
		}
		Object recordIdObj = customParams.get("rowDataPkId");
		// The instanceof test also rejects a missing key, because null is not a Long, so no
		// precision is changed in that case.
		if (!(recordIdObj instanceof Long)) {
			return;
		}
		Long recordId = (Long) recordIdObj;
		SWCDataServiceHelper bizItemRecordHelper = new SWCDataServiceHelper("hpdi_bizdatarecord");
		DynamicObject bizItemRecordDy = bizItemRecordHelper.queryOne("bizitemgroup,bizitemgroup.id", recordId);
		if (bizItemRecordDy == null) {
			return;
		}

		SWCDataServiceHelper bizItemGroupHelper = new SWCDataServiceHelper("hsbs_bizitemgroup");
		DynamicObject bizItemGroupDy = bizItemGroupHelper.queryOne(
				"entryentity,entryentity.bizitem,entryentity.bizitem.number,entryentity.bizitem.scalelimit",
				bizItemRecordDy.getLong("bizitemgroup.id"));
		if (bizItemGroupDy == null) {
			return;
		}

		DynamicObjectCollection bizItemGroupDyEntrys = bizItemGroupDy.getDynamicObjectCollection("entryentity");
		if (bizItemGroupDyEntrys == null || bizItemGroupDyEntrys.size() == 0) {
			return;
		}
		// Keys are lowercased item numbers; entries without a number are skipped, and a duplicate
		// number keeps the last entry's item.
		Map<String, DynamicObject> numberBizItemMap = new HashMap<>(16);
		for (DynamicObject bizItemGroupDyEntry : bizItemGroupDyEntrys) {
			DynamicObject bizItem = bizItemGroupDyEntry.getDynamicObject("bizitem");
			String number = bizItemGroupDyEntry.getString("bizitem.number");
			if (number == null) {
				continue;
			}
			numberBizItemMap.put(number.toLowerCase(), bizItem);
		}

		// Maps a column index to its item once, so the row loop only needs a lookup. For example,
		// captions [name, a01] with an item numbered "A01" map index 1 to that item.
		Map<Integer, DynamicObject> indexItemMap = new HashMap<>(16);
		for (int i = 0; i < fieldCaptions.size(); i++) {
			String number = fieldCaptions.get(i).key;
			DynamicObject bizItem = numberBizItemMap.get(number);
			if (bizItem != null) {
				indexItemMap.put(i, bizItem);
			}
		}

		for (List<Object> row : listDataRows) {
			for (int i = 0; i < row.size(); i++) {
				DynamicObject bizItem = indexItemMap.get(i);
				if (bizItem != null) {
					Object valObj = row.get(i);
					// Cells that are not NumberPrecision, such as text, are left as they are;
					// matching cells get the item's scale set on the cell object itself.
					if (valObj instanceof NumberPrecision) {
						((NumberPrecision) valObj).setPrecision(bizItem.getInt("scalelimit"));
					}
				}
			}
		}

	}

}
