/*
 * Loads one page of business data bill entries into a form's "entryentity" grid in one of two
 * layouts. In the horizontal layout each bill entry is one grid row, with its business item values
 * spread into columns. In the vertical layout each stored sub-entry value is its own row. Every
 * query filters by the bill's primary key, adds the grid's own filter items through
 * addCustomEntryQueryParam, and orders by a clause that the afterAddFieldContainer extension point
 * may replace. Entries listed in a per-bill application cache of changed entries are rebuilt from
 * their cached compressed objects rather than from the query, and getEntryDataEntitiesCoreFull
 * then replaces basedata reference ids with loaded objects in bulk.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.swc.hpdi.business.helper.BizDataBillEntryExtService;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCompareTypeConstants;
import kd.swc.hsbp.common.util.DynamicObjectCompressUtil;
import kd.swc.hsbp.common.util.SWCDateQFilterParserUtil;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Stateless static helpers: each method is given the form view or data it needs, so callers may
 * use them in any order for a page request.
 */
public class BizDataBillEntryGridHelper {

	private static Log log = LogFactory.getLog(BizDataBillEntryGridHelper.class);

	/**
	 * Entity queried for bill entries; its field metadata also feeds the select list built by
	 * getBillEntSelfSelectProp.
	 */
	private static final String KEY_ENTITY = "hpdi_bizdatabillent";

	private static final String KEY_VALUE = "value";

	/**
	 * Bill entry header columns followed by the same position and sub-entry columns as
	 * SELECTED_PROPERTIES_FIX.
	 */
	private static final String SELECTED_PROPERTIES = "id, bizdatabillid, bizdate, relationdata, currency.id as currency_id, calfrequency.id as calfrequency_id, effectivedateent, expirydateent, updateexpirydate, updateddesc, remark, dataapprovestatus, approvedesc, bizdatastatus, errormsg, submiterror, bizdatacode, empposorgrel.id as empposorgrel_id ,"
	        + " empposorgrel.company.id as company_id, empposorgrel.position.id as position_id, empposorgrel.apositiontype as apositiontype, empposorgrel.job.id as job_id, empposorgrel.postype.id as postype_id, empposorgrel.person.number, empposorgrel.person.number as person_number, empposorgrel.person.id as person_id, empposorgrel.isprimary as isprimary, empposorgrel.startdate as startdate, empposorgrel.enddate as enddate, empposorgrel.adminorg.id as entadminorg_id,"
	        + " entryentity.id, entryentity.bizitem.id as bizitem_id, entryentity.bizitem.number as bizitem_number, entryentity.value as value, entryentity.effectivedate as effectivedate, entryentity.expirydate as expirydate";

	/**
	 * Base of every select list built by getBillEntSelectProp; its basedata columns carry "_id"
	 * aliases that addCustomEntryQueryParam maps back to filterable names.
	 */
	private static final String SELECTED_PROPERTIES_FIX = " empposorgrel.company.id as company_id, empposorgrel.position.id as position_id, empposorgrel.apositiontype as apositiontype, empposorgrel.job.id as job_id, empposorgrel.postype.id as postype_id, empposorgrel.person.number, empposorgrel.person.number as person_number, empposorgrel.person.id as person_id, empposorgrel.isprimary as isprimary, empposorgrel.startdate as startdate, empposorgrel.enddate as enddate, empposorgrel.adminorg.id as entadminorg_id,"
	        + " entryentity.id, entryentity.bizitem.id as bizitem_id, entryentity.bizitem.number as bizitem_number, entryentity.value as value, entryentity.effectivedate as effectivedate, entryentity.expirydate as expirydate";

	/**
	 * Counts grid rows for the bill with the grid filters applied; in the vertical layout
	 * entryentity.id is selected too, so each sub-entry value counts as its own row, matching what
	 * fillVerticalData loads.
	 */
	public static int getRowCountCore(IFormView view) {
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		Long bizDataBillId = (Long) view.getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
		addCustomEntryQueryParam(view, qFilter);
		String selectProperties = "id";
		if (!isHorizontal) {
			selectProperties += ", entryentity.id";
		}
		return ORM.create().count("BizDataBillEntryGridHelper.getRowCountCore", KEY_ENTITY, selectProperties,
				qFilter.toArray());
	}

	/**
	 * Returns every bill entry id of the bill in grid order, using the same filters and order
	 * clause as the paging queries but without an offset or limit.
	 */
	public static List<Long> getRowIdCore(IFormView view) {
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		Long bizDataBillId = (Long) view.getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
		addCustomEntryQueryParam(view, qFilter);
		String selectProperties = "id";
		if (!isHorizontal) {
			selectProperties += ", entryentity.id";
		}
		String orderBy = getBizDataOrderBy(bizDataBillId, isHorizontal);

		// The leading "id," is dropped so the ordering starts with the extension's or the default
		// columns; the default "id,empposorgrel.person.number" becomes
		// "empposorgrel.person.number".
		if (orderBy.startsWith("id,")) {
			orderBy = orderBy.substring(3);
		}

		// Order columns are lowercased and stripped of direction words and spaces so they can be
		// added as select columns, e.g. "empposorgrel.person.number desc" becomes
		// "empposorgrel.person.number"; a name that holds asc or desc, such as updateddesc, stays.
		String[] orderBySource = orderBy.toLowerCase().replaceAll("\\b(asc|desc)\\b", "").replaceAll(" ", "")
				.split(",");
		StringBuilder sb = new StringBuilder(selectProperties);
		// An order column is appended unless the select list already holds it, so the columns named
		// in the order clause are also selected.
		for (String orderBySingle : orderBySource) {
			if (sb.toString().equals(orderBySingle) || sb.toString().startsWith(orderBySingle + ",")
					|| Arrays.asList(sb.toString().split(",\\s*")).contains(orderBySingle)) {
				continue;
			}
			sb.append(',');
			sb.append(orderBySingle);
		}
		List<Long> billEntIds = new ArrayList<>(10);
		DataSet dataSet = null;
		// The data set is closed in the finally block, including when reading rows fails.
		try {
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.getRowCountCore", KEY_ENTITY, sb.toString(),
					qFilter.toArray(), orderBy);
			for (Row row : dataSet) {
				billEntIds.add(row.getLong("id"));
			}
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}
		return billEntIds;
	}

	/**
	 * Same result as getEntryDataEntitiesCore, then basedata reference ids in the returned rows
	 * are replaced with loaded basedata objects.
	 */
	public static List<DynamicObject> getEntryDataEntitiesCoreFull(IFormView view, int startIndex, int endIndex,
			QFilter custFilter) {
		List<DynamicObject> ret = getEntryDataEntitiesCore(view, startIndex, endIndex, custFilter);
		log.info("getEntryEntity..afterGetEntryDataEntitiesCore...begin...{}...{}", startIndex, endIndex);
		afterGetEntryDataEntitiesCore(ret);
		log.info("getEntryEntity..afterGetEntryDataEntitiesCore...end.....{}...{}", startIndex, endIndex);
		return ret;
	}

	public static List<DynamicObject> getEntryDataEntitiesCore(IFormView view, int startIndex, int endIndex) {
		return getEntryDataEntitiesCore(view, startIndex, endIndex, null);
	}

	/**
	 * offsetIndex is used as the row limit, so a start of 100 and an end of 150 read 50 rows from
	 * offset 100. The model's entry collection is cleared and refilled through addNew, so both it
	 * and the returned list hold only this page. rowKeyList names every property of the entry type
	 * and decides which values each fill method copies.
	 */
	public static List<DynamicObject> getEntryDataEntitiesCore(IFormView view, int startIndex, int endIndex,
			QFilter custFilter) {
		int offsetIndex = endIndex - startIndex;
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		Long billId = (Long) view.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntities = view.getModel().getEntryEntity("entryentity");
		DynamicObjectType entryType = entryEntities.getDynamicObjectType();
		entryEntities.clear();
		List<DynamicObject> ret = Lists.newArrayList();
		List<String> rowKeyList = entryType.getProperties().stream().map(IMetadata::getName)
				.collect(Collectors.toList());
		if (isHorizontal) {
			fillHorizontalData(view, ret, billId, entryEntities, rowKeyList, startIndex, offsetIndex, custFilter);
		} else {
			fillVerticalData(view, ret, billId, entryEntities, rowKeyList, startIndex, offsetIndex, custFilter);
		}
		return ret;
	}

	/**
	 * Lets the extension point supply the order clause, passing the bill id in the event's custom
	 * params; an empty result falls back to ordering by id and then person number.
	 */
	private static String getBizDataOrderBy(Long bizDataBillId, boolean isHorizontal) {
		AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
		Map<String, Object> customParams = event.getCustomParams();
		customParams.put("bizDataBillId", bizDataBillId);
		invokeAfterAddFieldContainer(event);
		String bizDataDefaultOrderBy = event.getBizDataDefaultOrderBy();
		String defaultBizDataDefaultOrderBy = "id,empposorgrel.person.number";
		if (SWCStringUtils.isEmpty(bizDataDefaultOrderBy)) {
			bizDataDefaultOrderBy = defaultBizDataDefaultOrderBy;
		}
		// Horizontal pages are queried with one row per bill entry, so an order clause naming
		// entryentity sub-entry columns is replaced by the default.
		if (isHorizontal && bizDataDefaultOrderBy.contains("entryentity")) {
			bizDataDefaultOrderBy = defaultBizDataDefaultOrderBy;
		}
		return bizDataDefaultOrderBy;
	}

	/**
	 * Builds the select list from the fixed columns, every aliased field of the entity, and any
	 * columns the extension adds. Entries are trimmed and deduplicated in a HashSet, so the
	 * returned order does not follow the order of the sources.
	 */
	private static String getBillEntSelectProp() {
		StringBuilder allProps = new StringBuilder(SELECTED_PROPERTIES_FIX);
		getBillEntSelfSelectProp(allProps);
		AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
		List<String> selectProps = invokeAfterAddFieldContainer(event);
		Set<String> propSet = new HashSet<>(16);
		if (!SWCListUtils.isEmpty(selectProps)) {
			for (String prop : selectProps) {
				propSet.add(prop.trim());
			}
		}
		String[] allPropsArr = allProps.toString().split(",");
		for (String s : allPropsArr) {
			propSet.add(s.trim());
		}
		StringBuilder sb = new StringBuilder();
		for (String prop : propSet) {
			if (sb.length() >= 1) {
				sb.append(',');
			}
			sb.append(prop);
		}
		return sb.toString();
	}

	/**
	 * Appends ",id" and each field of the entity that has an alias, skipping fields without one.
	 * Basedata fields are selected by reference id under an "_id" alias, so a field "currency"
	 * becomes "currency.id as currency_id". Returns the same builder it was given.
	 */
	private static StringBuilder getBillEntSelfSelectProp(StringBuilder allProps) {
		Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType(KEY_ENTITY).getFields();
		allProps.append(",id");
		for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
			IDataEntityProperty propval = prop.getValue();
			if (SWCStringUtils.isEmpty(propval.getAlias())) {
				continue;
			}
			allProps.append(',');
			if (propval instanceof BasedataProp) {
				allProps.append(prop.getKey()).append(".id as ").append(prop.getKey()).append("_id");
			} else {
				allProps.append(prop.getKey());
			}
		}

		return allProps;
	}

	/**
	 * Runs the afterAddFieldContainer extension point with BizDataBillEntryExtService as the
	 * default implementation, letting it fill the event. Returns the select props the event then
	 * holds; callers that need the order clause read it from the same event.
	 */
	private static List<String> invokeAfterAddFieldContainer(AfterAddFieldContainerEvent args) {
		HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(
				new BizDataBillEntryExtService(), IBizDataBillEntryExtService.class,
				"kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService#afterAddFieldContainer",
				null);
		hrPluginProxy.callReplaceIfPresent(proxy -> {
			proxy.afterAddFieldContainer(args);
			return null;
		});
		return args.getSelectProps();
	}

	private static void fillHorizontalData(IFormView view, List<DynamicObject> ret, Long billId,
			DynamicObjectCollection entryEntities, List<String> rowKeyList, int startIndex, int offsetIndex,
			QFilter custFilter) {
		// Controls keyed by field key later decide how string item values are converted; if a key
		// appears twice, the first control is kept.
		EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
		List<Control> controlList = entryGrid.getItems();
		Map<String, Control> controlMap = controlList.stream()
				.collect(Collectors.toMap(Control::getKey, (item) -> item, (first, second) -> first));

		DynamicObject dataEntity = view.getModel().getDataEntity();
		// Edited entries are cached per bill: "changed_entry_id_collection" holds their ids, and
		// each id, as a string key, holds a base64 compressed DynamicObject.
		ISWCAppCache appCache = SWCAppCache.get(
				String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", dataEntity.getPkValue()));
		Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
		QFilter qFilter = new QFilter("bizdatabillid", "=", billId);
		if (null != custFilter) {
			qFilter.and(custFilter);
		}
		addCustomEntryQueryParam(view, qFilter);
		String orderBy = getBizDataOrderBy(billId, true);

		DataSet dataSet = null;
		try {
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData1...begin...{}...{}", startIndex,
					offsetIndex);
			// The first pass pages only bill entry ids with offset and limit, so paging counts
			// bill entries rather than their sub-entry rows.
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillHorizontalData1", KEY_ENTITY,
					"id,empposorgrel.person.number", qFilter.toArray(), orderBy, startIndex, offsetIndex);
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData1...end.....{}...{}", startIndex,
					offsetIndex);
			// The ids keep the paging order, and Lists.partition splits them into consecutive
			// batches in that order.
			List<Long> billEntIds = new ArrayList<>(offsetIndex);
			for (Row row : dataSet) {
				billEntIds.add(row.getLong("id"));
			}
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...begin...{}...{}", startIndex,
					offsetIndex);
			// Example: with 30 business items per entry, each batch holds 1800 / 30 = 60 entries,
			// keeping each detail query near 1800 joined rows; with a count of 0, a batch holds up
			// to 1800 entries.
			int bizItemCount = dataEntity.getInt("bizitemcount");
			// fewer bill entries per query the more business items each one carries
			int batchMaxSize = 1800;
			int batchSize = bizItemCount == 0 ? batchMaxSize : batchMaxSize / bizItemCount;
			List<List<Long>> splitBillEntIds = Lists.partition(billEntIds, batchSize);

			// The detail queries select by id list, so the "id," prefix is dropped and the
			// remaining columns order the rows inside each batch.
			if (orderBy.startsWith("id,")) {
				orderBy = orderBy.substring(3);
			}
			for (int i = 0; i < splitBillEntIds.size(); i++) {
				List<Long> billEntIdList = splitBillEntIds.get(i);
				log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...begin...{}...{}...{}", i,
						billEntIdList.size());
				fillHorizontalDataItem(ret, entryEntities, rowKeyList, controlMap, appCache, changedEntryIds, orderBy,
						billEntIdList);
				log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...end.....{}...{}...{}", i,
						billEntIdList.size());
			}
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}
		log.info("EntryExport.log...getEntryEntity..fillHorizontalData2.for...end...{}...{}", startIndex,
				offsetIndex);
	}

	/**
	 * Loads full rows for one batch of bill entry ids, where each entry repeats once per
	 * sub-entry, and adds one grid row per bill entry to both the entry collection and ret.
	 */
	private static void fillHorizontalDataItem(List<DynamicObject> ret, DynamicObjectCollection entryEntities,
			List<String> rowKeyList, Map<String, Control> controlMap, ISWCAppCache appCache, Set<Long> changedEntryIds,
			String orderBy, List<Long> billEntIds) {
		log.info("EntryExport.log...getEntryEntity..fillHorizontalDataItem...begin...{}...{}", billEntIds.size(),
				orderBy);
		DataSet dataSet = null;
		try {
			QFilter idFilter = new QFilter("id", "in", billEntIds);
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillHorizontalData2", KEY_ENTITY,
					getBillEntSelectProp(), idFilter.toArray(), orderBy);
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...end...{}...{}", billEntIds.size(), orderBy);
			// Rows are grouped by bill entry id in query order, so grid rows follow the order
			// clause.
			LinkedHashMap<Long, List<DynamicObject>> map = convertDataSet(dataSet);
			log.info("EntryExport.log...getEntryEntity..fillHorizontalDataItem.convertDataSet...end...{}...{}",
					billEntIds.size(), orderBy);
			List<String> dataSetKeyList = Arrays.asList(dataSet.getRowMeta().getFieldNames());
			for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
				DynamicObject entityRow = entryEntities.addNew();
				boolean isChangedRow = CollectionUtils.isNotEmpty(changedEntryIds)
						&& changedEntryIds.contains(entry.getKey());
				DynamicObject changedDy = isChangedRow
						? DynamicObjectCompressUtil.decompressFromBase64(
								appCache.get(String.valueOf(entry.getKey()), String.class))
						: null;
				// Sub-entry values are keyed by the lowercased business item number so they can be
				// looked up by column key; null values are dropped, and a repeated item number
				// keeps its first value.
				Map<String, Object> itemMap = entry.getValue().stream()
						.filter((dyObj) -> dyObj.get(KEY_VALUE) != null)
						.collect(Collectors.toMap(dyObj -> dyObj.getString("bizitem_number").toLowerCase(),
								dyObj -> dyObj.get(KEY_VALUE), (first, second) -> first));
				// A changed row takes every property from its cached object. Otherwise, columns
				// the query returned come from the first row of the group, since header values
				// repeat on each row, and the remaining columns are filled from item values.
				rowKeyList.forEach(rowKey -> {
					if (isChangedRow) {
						entityRow.set(rowKey, changedDy.get(rowKey));
					} else {
						if (dataSetKeyList.contains(rowKey)) {
							entityRow.set(rowKey, entry.getValue().get(0).get(rowKey));
						} else {
							Object value = itemMap.get(rowKey);
							if (null != value) {
								// Item values are converted by the column's control type. A date
								// column gets its text parsed, and if parsing fails the cell stays
								// empty. Decimal and amount columns become BigDecimal, e.g.
								// "12.50" gives 12.50.
								if (controlMap.get(rowKey) instanceof DateTimeEdit) {
									try {
										entityRow.set(rowKey, SWCDateTimeUtils.parseDate((String) value));
									} catch (ParseException ignored) {
									}
								} else if (controlMap.get(rowKey) instanceof DecimalEdit
										|| controlMap.get(rowKey) instanceof AmountEdit) {
									entityRow.set(rowKey, new BigDecimal((String) value));
								} else {
									entityRow.set(rowKey, value);
								}
							}
						}
					}
				});
				// Copies the bizdatacode as filled into originalbizdatacode, so the loaded code
				// stays available if bizdatacode is later edited.
				entityRow.set("originalbizdatacode", entityRow.get("bizdatacode"));
				ret.add(entityRow);
			}
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}
		log.info("EntryExport.log...getEntryEntity..fillHorizontalDataItem...end.....{}...{}", billEntIds.size(),
				orderBy);
	}

	/**
	 * Groups the flat query rows by bill entry id, with the LinkedHashMap keeping ids in
	 * first-seen order; rows for ids 7, 7, 9 give {7: [r1, r2], 9: [r3]}.
	 */
	private static LinkedHashMap<Long, List<DynamicObject>> convertDataSet(DataSet dataSet) {
		LinkedHashMap<Long, List<DynamicObject>> map = new LinkedHashMap<>(16);
		DynamicObjectCollection dataSetList = ORM.create().toPlainDynamicObjectCollection(dataSet);
		for (DynamicObject data : dataSetList) {
			Long id = data.getLong("id");
			List<DynamicObject> dataList = map.get(id);
			if (dataList == null) {
				dataList = new ArrayList<>(10);
				map.put(id, dataList);
			}
			dataList.add(data);
		}
		return map;
	}

	/**
	 * One grid row per query row, that is per sub-entry value, paged directly by offset and limit.
	 */
	private static void fillVerticalData(IFormView view, List<DynamicObject> ret, Long billId,
			DynamicObjectCollection entryEntities, List<String> rowKeyList, int startIndex, int offsetIndex,
			QFilter custFilter) {
		QFilter qFilter = new QFilter("bizdatabillid", "=", billId);
		if (null != custFilter) {
			qFilter.and(custFilter);
		}
		addCustomEntryQueryParam(view, qFilter);
		DataSet dataSet = null;
		try {
			String orderBy = getBizDataOrderBy(billId, false);
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillVerticalData", KEY_ENTITY,
					getBillEntSelectProp(), qFilter.toArray(), orderBy, startIndex, offsetIndex);
			List<String> dataSetKeyList = Arrays.asList(dataSet.getRowMeta().getFieldNames());

			ISWCAppCache appCache = SWCAppCache.get(
					String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", view.getModel().getDataEntity().getPkValue()));
			Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
			int seq = 0;
			for (Row row : dataSet) {
				DynamicObject entityRow = entryEntities.addNew();
				boolean isChangedRow = CollectionUtils.isNotEmpty(changedEntryIds)
						&& changedEntryIds.contains(row.getLong("id"));
				DynamicObject changedDy = isChangedRow
						? DynamicObjectCompressUtil.decompressFromBase64(
								appCache.get(String.valueOf(row.getLong("id")), String.class))
						: null;
				rowKeyList.forEach(rowKey -> {
					// Only properties the query returned are set; for a changed row they come from
					// the cached object instead of the row.
					if (dataSetKeyList.contains(rowKey)) {
						if (isChangedRow) {
							entityRow.set(rowKey, changedDy.get(rowKey));
						} else {
							entityRow.set(rowKey, row.get(rowKey));
						}
					}
				});
				entityRow.set("originalbizdatacode", entityRow.get("bizdatacode"));
				// seq restarts at 0 on every page.
				entityRow.set("seq", seq++);
				ret.add(entityRow);
			}
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}

	}

	/**
	 * Maps grid filter property names to query fields and adds each filter item to qFilter. An
	 * aliased select entry maps from its alias minus "_id" to its path with ".id" turned into
	 * ".name": "currency.id as currency_id" gives currency to currency.name, and
	 * "empposorgrel.adminorg.id as entadminorg_id" gives entadminorg to
	 * empposorgrel.adminorg.name. Plain entries map to themselves.
	 */
	private static void addCustomEntryQueryParam(IFormView view, QFilter qFilter) {
		String selectPropStr = getBillEntSelectProp();
		Map<String, String> selectPropMap = new HashMap<>(16);
		for (String selectProp : selectPropStr.split(",")) {
			String selectPropTrim = selectProp.trim();
			if (selectPropTrim.contains(" as ")) {
				String[] selectPropArr = selectPropTrim.split(" as ");
				selectPropMap.put(selectPropArr[1].trim().replace("_id", ""),
						selectPropArr[0].trim().replace(".id", ".name"));
			} else {
				selectPropMap.put(selectPropTrim, selectPropTrim);
			}
		}
		EntryQueryParam entryQueryParam = view.getModel().getEntryQueryParam("entryentity");
		List<EntryFilterItemInfo> filterItems = entryQueryParam.getFilterItems();
		for (EntryFilterItemInfo filterItemInfo : filterItems) {
			String propName = filterItemInfo.getPropName();
			String property = selectPropMap.get(propName);
			String compareType = filterItemInfo.getCompareType();
			// Date comparisons are built by the date filter parser. Other compare types are
			// translated through the compare type map and skipped when either the mapped field or
			// the operator is empty.
			if (SWCDateQFilterParserUtil.isDateQFilter(compareType)) {
				// The mapped name is written into the filter item while the parser builds the filter,
				// then the grid's name is put back, as the row count and the page read the same items.
				filterItemInfo.setPropName(property);
				QFilter dateFilter = SWCDateQFilterParserUtil.buildQFilterByFilterItem(filterItemInfo);
				filterItemInfo.setPropName(propName);
				qFilter.and(dateFilter);
			} else {
				String cp = (String) SWCCompareTypeConstants.getCompareTypeMap().get(compareType);
				Object value = SWCCompareTypeConstants.transferValue(filterItemInfo.getCompareType(),
						filterItemInfo.getValue());
				if (SWCStringUtils.isEmpty(property) || SWCStringUtils.isEmpty(cp)) {
					continue;
				}
				qFilter.and(property, cp, value);
			}
		}
	}

	/**
	 * Collects the reference ids of every basedata property across all rows, loads each base
	 * entity once, and sets the loaded objects on the rows. The property list comes from the first
	 * row, since all rows were added to the same entry collection; ids of 0 are not queried.
	 */
	private static void afterGetEntryDataEntitiesCore(List<DynamicObject> ret) {
		if (CollectionUtils.isEmpty(ret)) {
			return;
		}
		Map<String, BasedataProp> bdEntityMap = new HashMap<>(16);
		Map<String, Set<Long>> bdMap = new HashMap<>(16);
		DataEntityPropertyCollection properties = ret.get(0).getDataEntityType().getProperties();
		for (Object prop : properties) {
			if (prop instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp) prop;
				bdEntityMap.put(bdProp.getName(), bdProp);
			}
		}
		for (DynamicObject data : ret) {
			for (Map.Entry<String, BasedataProp> entry : bdEntityMap.entrySet()) {
				BasedataProp bdProp = entry.getValue();
				String refIdPropertyName = bdProp.getRefIdPropName();
				Long id = data.getLong(refIdPropertyName);
				if (id.longValue() == 0L) {
					continue;
				}
				putSetValueToMap(bdMap, bdProp.getBaseEntityId(), id);
			}
		}
		Map<String, Map<Long, DynamicObject>> bdDataMap = queryBaseData(bdMap);
		for (DynamicObject data : ret) {
			for (Map.Entry<String, BasedataProp> entry : bdEntityMap.entrySet()) {
				BasedataProp bdProp = entry.getValue();
				String refIdPropertyName = bdProp.getRefIdPropName();
				Long id = data.getLong(refIdPropertyName);
				Map<Long, DynamicObject> baseDataById = bdDataMap.get(bdProp.getBaseEntityId());
				// A base entity with no collected ids has no map, and a property whose id was not
				// found is left unchanged.
				if (baseDataById == null) {
					continue;
				}
				DynamicObject bdDy = baseDataById.get(id);
				if (null != bdDy) {
					data.set(entry.getKey(), bdDy);
				}
			}
		}
	}

	/**
	 * Runs one query per base entity over its collected ids and returns entity id to objects keyed
	 * by their id, skipping empty id sets.
	 */
	private static Map<String, Map<Long, DynamicObject>> queryBaseData(Map<String, Set<Long>> bdMap) {
		Map<String, Map<Long, DynamicObject>> result = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : bdMap.entrySet()) {
			Set<Long> ids = entry.getValue();
			if (ids == null || ids.size() == 0) {
				continue;
			}
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entry.getKey());
			QFilter idFilter = new QFilter("id", "in", ids);
			DynamicObject[] objects = serviceHelper.query(new QFilter[] { idFilter }, null);
			Map<Long, DynamicObject> dyMap = Arrays.stream(objects)
					.collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
			result.put(entry.getKey(), dyMap);
		}
		return result;
	}

	/**
	 * Adds value to the set stored under key, creating the set on first use.
	 */
	private static void putSetValueToMap(Map<String, Set<Long>> bdMap, String key, Long value) {
		Set<Long> valueSet = bdMap.get(key);
		if (valueSet == null) {
			valueSet = new HashSet<>(16);
		}
		valueSet.add(value);
		bdMap.put(key, valueSet);
	}

}
