/*
 * Hosts a horizontal business-data list inside the "bizitemlistpannel" container and drives it
 * from two filter fields: the business item group and the multi-select business items. Choosing a
 * group clears the item selection, limits it to that group's items and preselects some of them.
 * The list is reloaded from the "mulbizitem" case, after the group id and selected item ids are
 * written to the "bizdatagroupcacheid" app cache under keys prefixed with the new list's page id.
 * Selecting more than 200 items first asks for confirmation, and the previous selection is kept in
 * the page cache so Cancel can restore it. On first bind the list opens from the group, condition
 * and status passed in the form's custom parameters.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务数据：横表
 */
public class BizDataRecordHerizonPlugin extends SWCDataBaseList implements BeforeF7SelectListener {

	public final Log log = LogFactory.getLog(BizDataRecordHerizonPlugin.class);

	private static final String BIZITEMGROUP = "bizitemgroup";

	@Override
	public void registerListener(EventObject evt) {
		// Registering routes the bizitemgroup field's F7 lookup to beforeF7Select.
		BasedataEdit bizItemGroupEdit = (BasedataEdit) this.getView().getControl(BIZITEMGROUP);
		bizItemGroupEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// Null arguments send loadBizDataRecordList down its first-open branch, which reads the
		// form's custom parameters.
		loadBizDataRecordList(null, null);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 业务项目组筛选已审核且自定义类型业务项目组
		String name = beforeF7SelectEvent.getProperty().getName();
		if (SWCStringUtils.equals(name, BIZITEMGROUP)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = new ArrayList<>(10);
			QFilter filter = new QFilter("modeltype", "=", "2");
			filter.and("status", "=", "C");
			// Superusers skip the data-rule filter; for everyone else the rule returned for the
			// current user is ANDed onto the base filter.
			if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
				QFilter authorizedDataRuleQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
						RequestContext.get().getCurrUserId(), "0NXW1VOPH+QV",
						"hpdi_bizdatarecord", BIZITEMGROUP, "47150e89000000ac");
				log.info("BizDataRecordHerizonPlugin authorizedDataRuleQFilter is: {}", authorizedDataRuleQFilter);
				filter.and(authorizedDataRuleQFilter);

			}
			qFilters.add(filter);

			// 主数据维护组织
			QFilter bizOrgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
			qFilters.add(bizOrgFilter);
			// Replaces the lookup's filters with the base filter plus the separate organisation
			// filter from BizDataHelper.
			showParameter.getListFilterParameter().setQFilters(qFilters);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String propName = args.getProperty().getName();
		switch (propName) {
		case BIZITEMGROUP:
			// Clears the items first, so no selection from the previous group survives; if the
			// group itself was cleared, the items stay empty.
			this.getModel().setValue("mulbizitem", null);
			ChangeData[] changeDatas = args.getChangeSet();
			ChangeData data = changeDatas[0];
			if (data.getNewValue() != null) {
				DynamicObject bizItemGroupObj = (DynamicObject) data.getNewValue();

				List<Long> bizItemIdsAll = BizDataHelper.getBizItemGroupMapByGrpId(bizItemGroupObj.getLong("id"),
						null);
				MulBasedataEdit mulBizItem = this.getControl("mulbizitem");
				// The selectable range uses all of the group's items (null second argument), while
				// the preselection below uses only those returned for "1".
				mulBizItem.setQFilter(new QFilter("id", "in", bizItemIdsAll));

				List<Long> bizItemIds = BizDataHelper.getBizItemGroupMapByGrpId(bizItemGroupObj.getLong("id"), "1");
				this.getModel().setValue("mulbizitem", bizItemIds.toArray());

			}
			break;
		case "mulbizitem":
			changeDatas = args.getChangeSet();
			data = changeDatas[0];
			MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) data.getNewValue();

			MulBasedataDynamicObjectCollection bizItemCollOld = (MulBasedataDynamicObjectCollection) data.getOldValue();
			// With 201 selected items the user is asked first; with exactly 200 the list reloads
			// at once. The old selection is serialized into the page cache so the confirm callback
			// can read it back.
			if (bizItemColl.size() > 200) {
				IPageCache pageCache = getView().getService(IPageCache.class);
				pageCache.put("bizItemCollOld", SerializationUtils.serializeToBase64(bizItemCollOld));

				this.getView().showConfirm(
						ResManager.loadKDString(
								"查询的业务项目数量超过200，数据量太大可能会影响页面查询和导出性能，建议减少查询业务项目数量，确认继续？",
								"BizDataRecordHerizonPlugin_1", "swc-hpdi-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mulbizitemover200callBackId"));

				// Leaves without reloading, so the list is only refreshed once the confirmation is
				// answered.
				break;
			}
			loadBizDataRecordList("mulbizitem", bizItemColl);
			break;
		default:
			break;
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// 调用对话框的ID
		String key = messageBoxClosedEvent.getCallBackId();
		switch (key) {
		case "mulbizitemover200callBackId":
			if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
				IPageCache pageCache = getView().getService(IPageCache.class);
				String bizItemCollOldStr = pageCache.get("bizItemCollOld");
				MulBasedataDynamicObjectCollection bizItemCollOld = (MulBasedataDynamicObjectCollection) SerializationUtils
						.deSerializeFromBase64(bizItemCollOldStr);
				// beginInit and endInit wrap the restore so that putting the old selection back is
				// not handled as a new change, which would otherwise run propertyChanged and this
				// check again.
				this.getModel().beginInit();
				this.getModel().setValue("mulbizitem", bizItemCollOld);

				this.getView().updateView("mulbizitem");
				this.getModel().endInit();
				break;
			}

			// Any result other than Cancel reloads with the selection the model now holds, which
			// is the one over 200 items.
			loadBizDataRecordList("mulbizitem", this.getModel().getDataEntity().getDynamicObjectCollection("mulbizitem"));

			break;
		default:
			break;
		}
	}

	private void loadBizDataRecordList(String propName, Object obj) {
		// A fresh parameter object is built on every call; its page id is read before showForm, so
		// the cache keys written below belong to the list being opened.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId("hpdi_bizdatarecord");
		listShowParameter.getOpenStyle().setTargetKey("bizitemlistpannel");
		listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		listShowParameter.setCaption(ResManager.loadKDString("业务数据（横表）", "BizDataRecordHerizonPlugin_0",
				"swc-hpdi-formplugin", new Object[0]));

		// 子界面id
		String subPageId = listShowParameter.getPageId();
		// All of the form's custom parameters are forwarded to the list only when it was opened
		// with appid "hstc".
		if ("hstc".equals(getView().getFormShowParameter().getCustomParam("appid"))) {
			listShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
		}
		if (propName != null && obj != null) {
			// 需要把上个业务项目组切换到当前缓存
			if (BIZITEMGROUP.equals(propName)) {
				DynamicObject bizItemGroupObj = (DynamicObject) obj;
				long bizItemGroupId = bizItemGroupObj.getLong("id");
				ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
				appCache.put(subPageId + "_cachegroupid", bizItemGroupId);
			}
			// 业务项目过滤
			if ("mulbizitem".equals(propName)) {
				ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
				DynamicObject bizItemGroupObj = this.getModel().getDataEntity()
						.getDynamicObject(BIZITEMGROUP);
				if (bizItemGroupObj != null) {
					long bizItemGroupId = bizItemGroupObj.getLong("id");
					appCache.put(subPageId + "_cachegroupid", bizItemGroupId);
				}
				MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) obj;
				List<Long> mulBizItemIds = new ArrayList<Long>(10);
				// An empty selection leaves the id list empty, so no "_mulbizitemid" entry is
				// written for this page id.
				if (CollectionUtils.isNotEmpty(bizItemColl)) {
					// 基础资料需要转换成id
					for (DynamicObject bizItem : bizItemColl) {
						// Entries of the multi-select collection are link rows, so the item id is
						// read through "fbasedataid.id".
						mulBizItemIds.add(bizItem.getLong("fbasedataid.id"));
					}
					log.info("loadBizDataRecordList for    result: {}", mulBizItemIds.toString());

					mulBizItemIds = bizItemColl.stream().map(item -> item.getLong("fbasedataid.id"))
							.collect(Collectors.toList());
					log.info("loadBizDataRecordList stream result: {}", mulBizItemIds.toString());

				}
				if (CollectionUtils.isNotEmpty(mulBizItemIds)) {
					appCache.put(subPageId + "_mulbizitemid", SerializationUtils.serializeToBase64(mulBizItemIds));
				}
			}

		} else {
			// 绑定数据入口，需要此处打开列表
			Object bizItemGroup = getView().getFormShowParameter().getCustomParam("bizitemgroup");
			// 可能存在传入id为String类型
			if (bizItemGroup instanceof String) {
				bizItemGroup = Long.parseLong(bizItemGroup.toString());
			}
			// A null or zero group id means no group was passed, so the fields and caches are left
			// unset.
			if (bizItemGroup != null && (long) bizItemGroup != 0) {
				// 需要把传过来业务项目组切换到当前缓存
				this.getModel().setValue(BIZITEMGROUP, bizItemGroup);
				ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
				appCache.put(subPageId + "_cachegroupid", bizItemGroup);

				// As in propertyChanged, "1" chooses the preselected items and null gives the full
				// selectable range. This branch writes "_mulbizitemid" even when the preselection
				// is empty.
				List<Long> bizItemIds = BizDataHelper.getBizItemGroupMapByGrpId((long) bizItemGroup, "1");
				this.getModel().setValue("mulbizitem", bizItemIds.toArray());

				MulBasedataEdit mulBizItem = this.getControl("mulbizitem");
				List<Long> bizItemIdsAll = BizDataHelper.getBizItemGroupMapByGrpId((long) bizItemGroup, null);
				mulBizItem.setQFilter(new QFilter("id", "in", bizItemIdsAll));

				appCache.put(subPageId + "_mulbizitemid", SerializationUtils.serializeToBase64(bizItemIds));
			}

			Object customParam = getView().getFormShowParameter().getCustomParam("condition");
			String bizDataStatus = (String) getView().getFormShowParameter().getCustomParam("bizdatastatus");
			// A passed-in condition map gets the status merged in and forces filter scheme "0".
			// Without a map, a status alone still becomes a new condition: bizdatastatus "S" gives
			// {bizdatastatus=S}.
			if (customParam instanceof java.util.Map) {
				if (SWCStringUtils.isNotEmpty(bizDataStatus)) {
					((java.util.Map<String, Object>) customParam).put("bizdatastatus", bizDataStatus);
				}
				listShowParameter.setCustomParam("condition", customParam);

				listShowParameter.setFilterSchemeId("0");
			} else if (SWCStringUtils.isNotEmpty(bizDataStatus)) {
				java.util.Map<String, Object> condition = new java.util.HashMap<String, Object>(16);
				condition.put("bizdatastatus", bizDataStatus);
				listShowParameter.setCustomParam("condition", condition);
			}

		}
		// After the list opens in the container it is looked up by the same page id, and an action
		// is sent only if that view is found.
		this.getView().showForm(listShowParameter);
		final IFormView listView = this.getView().getView(subPageId);
		if (null != listView) {
			this.getView().sendFormAction(listView);
		}
	}
}
