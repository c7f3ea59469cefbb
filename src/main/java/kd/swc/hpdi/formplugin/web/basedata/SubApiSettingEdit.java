/*
 * Drives the edit form of a sub-API parameter setting. The user picks a message subscriber, the
 * collaboration APIs linked to it become rows of "entryentity", and each row gets input and output
 * parameter sub-entries built either from the API's XML description or from the API's own
 * parameter entries. A tree control mirrors the rows with one leaf per row, and the row index is
 * encoded in the leaf id, so clicking or searching a leaf moves the current row and refreshes the
 * header fields for it. Page cache keys carry state between round trips, and confirm and close
 * callbacks resume the flows that showConfirm and showForm start.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.common.entity.ApiXmlData;
import kd.swc.hpdi.common.entity.ApiXmlParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * <p> 子API参数配置编辑 <br>
 *
 */
public class SubApiSettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, TreeNodeClickListener,
		SearchEnterListener {

	/**
	 * Used only to log JSON errors while the tree nodes are written to or read from the page
	 * cache.
	 */
	private static final Log LOGGER = LogFactory.getLog(SubApiSettingEdit.class);

	/**
	 * key saas API deploy主键；value 默认API的实体
	 */
	private static final Map<Long, String> DEFAULT_API_NUMBER_MAP;

	static {
		// Keys are apideploy primary keys and values are entity names. When a row is created for
		// one of these ids, isconvertobject is set to true and targetobject to the mapped name.
		// initTargetObjectEnable then locks both header fields while that row is shown.
		Map<Long, String> dataMap = new HashMap<>(16);
		dataMap.put(1400967165800215552L, "hsas_pereduexp");
		dataMap.put(1355771386509054976L, "hsas_personhr");
		dataMap.put(1355777059179385856L, "hsas_employee");
		dataMap.put(1355810811012109312L, "hsas_depemp");
		dataMap.put(1355822002220487680L, "hsas_cmpemp");
		dataMap.put(1355825638925219840L, "hsas_managingscope");
		dataMap.put(1355835341138900992L, "hsas_empposorgrelhr");
		dataMap.put(1355843782897226752L, "hsas_empentrel");
		dataMap.put(1352894602364871680L, "hsas_empjobrel");
		dataMap.put(1352921235960390656L, "hsas_perserlen");
		dataMap.put(1352935241186161664L, "hsas_perprotitlehr");
		dataMap.put(1352938855451472896L, "hsas_pernontsprop");
		dataMap.put(1352940460947158016L, "hsas_pertsprop");
		dataMap.put(1341892060726262784L, "hsas_trialperiod");
		// This key is not added above, so putIfAbsent stores it exactly as put would.
		dataMap.putIfAbsent(1560239394412049408L, "hrpi_laborrelrecord");
		// Wrapped as unmodifiable so the shared static map cannot be changed after class
		// initialisation.
		DEFAULT_API_NUMBER_MAP = Collections.unmodifiableMap(dataMap);
	}

	/**
	 * 确认回调Key
	 */
	public static final String CONFIRM_CALLBACK_DELETE_API = "CONFIRM_CALLBACK_DELETE_API";
	/**
	 * 字段标识校验：含字母、数字、下划线以外的字符或以数字开头
	 */
	private static final Pattern INVALID_KEY_PATTERN = Pattern.compile("[^\\w\\d_]+|^\\d");
	/**
	 * fieldkey
	 */
	public static final String FIELD_FIELD_KEY = "fieldkey";
	/**
	 * 消息订阅业务事件基础资料字段
	 */
	public static final String FIELD_MSG_SUBSCRIBER = "msgsubscriber";

	/**
	 * 输入参数子分录
	 */
	public static final String ENTRY_INPUT_SUB_ENTRY_ENTITY = "inputsubentryentity";
	/**
	 * 输出参数子分录
	 */
	public static final String ENTRY_OUTPUT_SUB_ENTRY_ENTITY = "outputsubentryentity";
	/**
	 * 输入参数分录
	 */
	public static final String ENTRY_INPUT_ENTRY_ENTITY = "inputentryentity";
	/**
	 * 输出参数分录
	 */
	public static final String ENTRY_OUTPUT_ENTRY_ENTITY = "outputentryentity";

	/**
	 * 协作API
	 */
	public static final String FIELD_API_DEPLOY = "apideploy";
	/**
	 * API类型
	 */
	public static final String FIELD_TYPE = "type";

	/**
	 * 对应实体
	 */
	public static final String FIELD_ENTITY_NAME = "entityname";

	/**
	 * 目标字段
	 */
	public static final String FIELD_MAP_FIELD_KEY = "mapfieldkey";
	/**
	 * 基础资料
	 */
	public static final String FIELD_MAP_BASE_DATA = "mapbasedata";

	/**
	 * 消息发布者
	 */
	public static final String FIELD_MSG_PUBLISHER = "msgpublisher";

	/**
	 * API字段标识
	 */
	public static final String FIELD_API_FIELD_KEY = "apifieldkey";

	/**
	 * 输出参数字段标识
	 */
	public static final String FIELD_OUTPUT_FIELD_KEY = "outputfieldkey";

	/**
	 * Output sub-entry columns written from an XML parameter or from a custom API's output entry.
	 */
	public static final String FIELD_API_FIELD_NAME = "apifieldname";

	public static final String FIELD_API_FIELD_TYPE = "apifieldtype";

	public static final String FIELD_OUTPUT_FIELD_NAME = "outputfieldname";

	public static final String FIELD_OUTPUT_FIELD_TYPE = "outputfieldtype";

	/**
	 * 输入参数字段标识
	 */
	public static final String FIELD_INPUT_FIELD_KEY = "inputfieldkey";

	/**
	 * Input sub-entry columns: key, type and name copied from the API's input definitions.
	 */
	public static final String FIELD_FIELD_TYPE = "fieldtype";

	public static final String FIELD_FIELD_NAME = "fieldname";

	public static final String FIELD_INPUT_FIELD_TYPE = "inputfieldtype";

	public static final String FIELD_INPUT_FIELD_NAME = "inputfieldname";

	/**
	 * Callback ids and cache keys. confirmCallBack and the cache reads match on these exact
	 * strings.
	 */
	public static final String CONFIRM_CALLBACK_MSG_SUBSCRIBER = "CONFIRM_CALLBACK_MSG_SUBSCRIBER";
	public static final String CONFIRM_CALLBACK_ENABLE_REPLACE = "CONFIRM_CALLBACK_ENABLE_REPLACE";
	/**
	 * Holds the old and new subscriber from the moment the confirm is shown until
	 * onMsgSubscriberConfirmCallback reads and removes it.
	 */
	public static final String CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA = "CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA";
	/**
	 * Set only on Cancel, just before the old subscriber is restored, so that the property change
	 * caused by the restore does not ask again.
	 */
	public static final String CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM = "CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM";
	/**
	 * Tree leaves serialized as JSON by reloadApiTreeData; search reads them back to find matches
	 * by text.
	 */
	public static final String CACHE_API_TREE_NODE_DATA = "CACHE_API_TREE_NODE_DATA";
	/**
	 * Map with the last matched leaf index and the text that produced it, so repeated Enter
	 * presses move on to the next match.
	 */
	public static final String CACHE_TREE_SEARCH_DATA = "CACHE_TREE_SEARCH_DATA";
	/**
	 * Operation option variable marking an enable started from the replace callback;
	 * beforeEnableOperation lets such a run through without checking again.
	 */
	public static final String IS_BACKGROUND_INVOKE_ENABLE_OP = "IS_BACKGROUND_INVOKE_ENABLE_OP";
	/**
	 * Holds ids of the other enabled settings with the same subscriber, collected before the
	 * replace confirm is shown.
	 */
	public static final String CACHE_DELETE_DATA_IDS = "CACHE_DISABLE_DATA_IDS";
	public static final String CONTROL_TREE_VIEW = "treeviewap";
	public static final String CONTROL_SEARCH = "searchap";
	public static final String LAST_SEARCH_INDEX = "lastSearchIndex";
	public static final String LAST_SEARCH_TEXT = "lastSearchText";

	/**
	 * Leaf ids have the form "<row hashCode>#<row index>"; treeNodeClick uses only the part after
	 * the separator.
	 */
	public static final String TREE_NODE_SPLITE_FLAG = "#";

	public static final String SEQ = "seq";

	/**
	 * apideploy type value for standard APIs, whose sub-entries come from the XML description;
	 * every other type uses the API's own input and output entries.
	 */
	public static final String API_TYPE_DEFAULT = "1";

	/**
	 * Custom parameter set only by afterCreateNewData; afterBindData locks number and subscriber
	 * whenever it is missing.
	 */
	public static final String IS_NEW = "isNew";
	/**
	 * Option variable name under which the cached ids are passed to the enable operation.
	 */
	public static final String DELETE_ENABLED_DATA_IDS = "deleteEnabledDataIds";
	public static final String HPDI_SUBAPISETTING = "hpdi_subapiset";

	/**
	 * Header fields that edit the current row: targetobj and isconvertobj are copied into the
	 * row's targetobject and isconvertobject, and treeNodeClick copies them back when the row
	 * changes.
	 */
	public static final String FIELD_TARGET_OBJ = "targetobj";
	public static final String FIELD_IS_CONVERT_OBJ = "isconvertobj";
	public static final String FIELD_TARGET_OBJECT = "targetobject";
	public static final String FIELD_IS_CONVERT_OBJECT = "isconvertobject";

	/**
	 * Hooks up the subscriber F7 filter, tree clicks, search Enter and the three vector buttons;
	 * the buttons all arrive in click and are routed by key.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		BasedataEdit msgSubscriber = this.getControl(FIELD_MSG_SUBSCRIBER);
		msgSubscriber.addBeforeF7SelectListener(this);

		TreeView apiTreeView = getApiTreeView();
		apiTreeView.addTreeNodeClickListener(this);

		Search search = this.getControl(CONTROL_SEARCH);
		search.addEnterListener(this);

		Vector addApiVector = (Vector) this.getControl("addapi");
		addApiVector.addClickListener(this);

		Vector copyApiVector = (Vector) this.getControl("copyapi");
		copyApiVector.addClickListener(this);

		Vector deleteApiVector = (Vector) this.getControl("deleteapi");
		deleteApiVector.addClickListener(this);

	}

	/**
	 * Reads the tree's private listener list by reflection and adds this plugin only when it is
	 * absent. Rebuilding the tree calls this each time, and a duplicate registration would run
	 * treeNodeClick more than once per click.
	 */
	private void registerListeners() {
		TreeView apiTreeView = this.getApiTreeView();
		List<TreeNodeClickListener> treeNodeClickListeners = ReflectUtils.getFieldValue("treeNodeClickListeners",
				apiTreeView);
		if (null == treeNodeClickListeners || treeNodeClickListeners.isEmpty()
				|| !treeNodeClickListeners.contains(this)) {
			apiTreeView.addTreeNodeClickListener(this);
		}
	}

	/**
	 * Only the "enable" operation gets pre-handling; other operation keys pass through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		FormOperate source = (FormOperate) event.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case "enable":
				beforeEnableOperation(event);
				break;
			default:
				break;
		}
	}

	/**
	 * operate:enable 前置操作
	 *
	 * @param event
	 */
	private void beforeEnableOperation(BeforeDoOperationEventArgs event) {
		// For an enable started by the user, looks for other enabled settings with the same
		// subscriber. If any exist, the operation is cancelled, their ids are cached and the user
		// is asked whether to replace them. On Yes, onEnableReplaceCallback runs enable again with
		// the background flag set, and this method then returns at once.
		FormOperate op = (FormOperate) event.getSource();
		OperateOption option = op.getOption();
		RefObject<String> refObject = new RefObject<>();
		option.tryGetVariableValue(IS_BACKGROUND_INVOKE_ENABLE_OP, refObject);
		String isBackgroundInvoke = refObject.getValue();
		// 判断是否后台调用，如果是后台调用，则直接执行
		if (!SWCStringUtils.isEmpty(isBackgroundInvoke)) {
			// A non-empty option flag means this run came from the replace callback; the page
			// cache entry of the same name is cleared too.
			this.getView().getPageCache().remove(IS_BACKGROUND_INVOKE_ENABLE_OP);
			return;
		}
		long msgSubscriberId = this.getModel().getDataEntity().getLong("msgsubscriber.id");
		// Excluding the current id keeps the record from matching itself when it is enabled again.
		long id = this.getModel().getDataEntity().getLong("id");

		SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
		QFilter messageQFilter = new QFilter(FIELD_MSG_SUBSCRIBER, "=", msgSubscriberId);
		QFilter idFilter = new QFilter("id", "!=", id);
		QFilter enableFilter = new QFilter("enable", "=", "1");

		// Matches rows with the same subscriber, a different id and enable = "1"; no matches lets
		// the enable go ahead untouched.
		DynamicObject[] deleteDatas = subApiSettingOrm.query("id,name", new QFilter[] { messageQFilter, idFilter, enableFilter });
		if (null == deleteDatas || deleteDatas.length <= 0) {
			return;
		}
		// The enable is cancelled before the confirm, so it only proceeds through invokeOperation
		// in the callback.
		event.setCancel(true);

		List<String> deleteName = new ArrayList<>(deleteDatas.length);
		List<Long> deleteIds = new ArrayList<>(deleteDatas.length);
		for (int i = 0; i < deleteDatas.length; i++) {
			DynamicObject data = deleteDatas[i];
			deleteIds.add(data.getLong("id"));
			deleteName.add(data.getString("name"));
		}
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		swcPageCache.put(CACHE_DELETE_DATA_IDS, deleteIds);
		// Names are joined with a closing quote, separator and opening quote so that each fits
		// inside the message's quoted placeholder; for example A and B become A”、“B.
		String nameString = deleteName.stream().collect(Collectors.joining("”、“"));
		this.getView().showConfirm(
				ResManager.loadKDString("已存在“{0}”的可用已订阅API参数配置数据，是否替换？", "SubApiSettingEdit_2", "swc-hpdi-formplugin",
						nameString),
				ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。", "SubApiSettingEdit_3", "swc-hpdi-formplugin"),
				MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener(CONFIRM_CALLBACK_ENABLE_REPLACE, this));
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		// Marking the form as new keeps number and subscriber editable in afterBindData. With no
		// rows yet, initTargetObjectEnable disables both target header fields.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		formShowParameter.setCustomParam(IS_NEW, Boolean.TRUE);
		this.initTargetObjectEnable(null);
	}

	/**
	 * With no rows, both header fields are disabled. Otherwise isconvertobj is editable and
	 * targetobj is editable only while isconvertobj is true. Rows whose API id is in
	 * DEFAULT_API_NUMBER_MAP lock both fields. A null apiDeploy skips that last check.
	 */
	void initTargetObjectEnable(DynamicObject apiDeploy) {
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		// 没有分录则都不可编辑
		if (entryRowCount <= 0) {
			this.getView().setEnable(Boolean.FALSE, FIELD_TARGET_OBJ, FIELD_IS_CONVERT_OBJ);
			return;
		}
		boolean isConvertObj = this.getModel().getDataEntity().getBoolean(FIELD_IS_CONVERT_OBJ);
		this.getView().setEnable(isConvertObj, FIELD_TARGET_OBJ);
		this.getView().setEnable(Boolean.TRUE, FIELD_IS_CONVERT_OBJ);
		if (null == apiDeploy) {
			return;
		}
		if (DEFAULT_API_NUMBER_MAP.containsKey(apiDeploy.getLong("id"))) {
			// 默认API的“转为实体”字段和“目标实体”字段不允许修改
			this.getView().setEnable(Boolean.FALSE, FIELD_IS_CONVERT_OBJ, FIELD_TARGET_OBJ);
		}
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// Preset records switch to VIEW status before binding, so the form is bound read-only.
		boolean isSystemPreset = this.getModel().getDataEntity().getBoolean("issyspreset");
		// 系统预置需要锁定界面，防止修改
		if (isSystemPreset) {
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
		}
	}

	@Override
	public void afterCopyData(EventObject evt) {
		super.afterCopyData(evt);
		// After a copy, the subscriber's API rows are reloaded. APIs already present in the copied
		// rows are skipped, so those rows keep their sub-entries.
		this.updateEntryEntity();
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		// Rebuilding the tree also clicks the first leaf, so the header shows row 0 after binding.
		this.reloadApiTreeData();
		// 获取页面自定义参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 非新增时，不可修改“编码”和“消息订阅者”字段
		Boolean isNew = (Boolean) customParams.get(IS_NEW);
		// IS_NEW is set only for new data, so records opened from storage lock number and
		// subscriber.
		if (isNew == null || !isNew) {
			this.getView().setEnable(Boolean.FALSE, "number", FIELD_MSG_SUBSCRIBER);
		}
		//复制界面“编码”和“消息订阅者”允许改为可编辑
		Boolean isCopy = (Boolean) customParams.get("iscopy");
		// A true "iscopy" custom parameter overrides that lock and reopens both fields.
		if (isCopy != null && isCopy) {
			this.getView().setEnable(Boolean.TRUE, "number");
			this.getView().setEnable(Boolean.TRUE, FIELD_MSG_SUBSCRIBER);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		IDataEntityProperty property = args.getProperty();
		String name = property.getName();
		// Dispatches by the changed property name; unlisted properties are ignored.
		switch (name) {
			case FIELD_MSG_SUBSCRIBER:
				onMsgSubscriberPropertyChanged(args);
				break;
			case FIELD_IS_CONVERT_OBJ:
				onIsConvertObjPropertyChanged(args);
				break;
			case FIELD_TARGET_OBJ:
				onTargetObjPropertyChanged(args);
				break;
			case FIELD_MAP_FIELD_KEY:
				onMapFieldKeyPropertyChanged(args);
				break;
			case FIELD_MAP_BASE_DATA:
				onMapBaseDataPropertyChanged(args);
				break;
			default:
				break;
		}
	}

	private void onMapBaseDataPropertyChanged(PropertyChangedArgs args) {
		ChangeData[] changeSet = args.getChangeSet();
		// Only the first change is examined. A negative row index means the change is not tied to
		// a row, so the whole output sub-entry grid is refreshed.
		int rowIndex = changeSet[0].getRowIndex();
		if (rowIndex < 0) {
			this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
		}
	}

	private void onMapFieldKeyPropertyChanged(PropertyChangedArgs args) {
		ChangeData changeData = args.getChangeSet()[0];
		String newValue = (String) changeData.getNewValue();
		boolean find = false;
		// An empty value counts as invalid and is reset too.
		if (SWCStringUtils.isEmpty(newValue)) {
			find = true;
		} else {
			// INVALID_KEY_PATTERN matches any character other than a letter, digit or underscore,
			// or a leading digit; for example "1abc" and "a-b" are rejected while "a_1" is kept.
			Matcher matcher = INVALID_KEY_PATTERN.matcher(newValue);
			find = matcher.find();
		}
		if (find) {
			this.resetMapFieldKeyValue(changeData);
		}
	}

	/**
	 * Shows the error and writes back the previous value to the same sub-entry row, identified by
	 * row and parent row index. If the old value is empty it is written back as is. If the old
	 * value also breaks the rule, null is written instead.
	 */
	private void resetMapFieldKeyValue(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		int parentRowIndex = changeData.getParentRowIndex();
		int rowIndex = changeData.getRowIndex();
		this.getView().showErrorNotification(ResManager.loadKDString(
				"对应字段标识“{0}”填写不符合规范，请重新填写由字母、数字、下划线组成且不能以数字开头的值。", "SubApiSettingEdit_4",
				"swc-hpdi-formplugin", newValue));
		// 不符合规范的值，恢复为原来的值
		IDataModel model = this.getModel();
		String oldValue = (String) changeData.getOldValue();
		model.beginInit();
		if (!SWCStringUtils.isEmpty(oldValue)) {
			Matcher oldMatcher = INVALID_KEY_PATTERN.matcher(oldValue);
			if (oldMatcher.find()) {
				model.setValue(FIELD_MAP_FIELD_KEY, null, rowIndex, parentRowIndex);
				model.endInit();
				return;
			}
		}
		model.setValue(FIELD_MAP_FIELD_KEY, oldValue, rowIndex, parentRowIndex);
		model.endInit();
	}

	private void onTargetObjPropertyChanged(PropertyChangedArgs args) {
		// Copies the header targetobj into the current row's targetobject; with no rows the change
		// stays only in the header.
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		// 没有分录，直接返回
		if (entryRowCount <= 0) {
			return;
		}
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		ChangeData[] changeSet = args.getChangeSet();
		this.getModel().setValue(FIELD_TARGET_OBJECT, changeSet[0].getNewValue(), entryCurrentRowIndex);

	}

	/**
	 * A null new value is treated as false. The value is copied to the current row, the
	 * mapbasedata column is shown only when not converting, and targetobj is enabled only when
	 * converting. Turning conversion off clears targetobj, which fires onTargetObjPropertyChanged
	 * and clears the row's targetobject as well.
	 */
	private void onIsConvertObjPropertyChanged(PropertyChangedArgs args) {
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		// 没有分录，直接返回，“是否转为实体”不可编辑。
		if (entryRowCount <= 0) {
			return;
		}
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		ChangeData[] changeSet = args.getChangeSet();
		Boolean newValue = (Boolean) changeSet[0].getNewValue();
		if (null == newValue) {
			newValue = false;
		}
		this.getModel().setValue(FIELD_IS_CONVERT_OBJECT, newValue, entryCurrentRowIndex);

		this.getView().setVisible(!newValue, FIELD_MAP_BASE_DATA);
		this.getView().setEnable(newValue, FIELD_TARGET_OBJ);
		if (!newValue) {
			this.getModel().setValue(FIELD_TARGET_OBJ, null);
		}
	}

	/**
	 * Clears the tree and its cache, then returns when there are no rows. Otherwise it builds one
	 * leaf per row, caches the leaves as JSON for search, makes sure the click listener is
	 * registered and clicks the first leaf.
	 */
	private void reloadApiTreeData() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		clearApiTreeData();
		if (null == entryEntity || entryEntity.isEmpty()) {
			return;
		}
		TreeView treeView = this.getControl(CONTROL_TREE_VIEW);
		treeView.deleteAllNodes();
		// 初始化协作API树
		List<TreeNode> nodes = new ArrayList<>(entryEntity.size());
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject data = entryEntity.get(i);
			String apiDeployName = data.getString("apideploy.name");
			TreeNode leafNode = new TreeNode();
			// For example, the third row with hashCode 12345 gets id "12345#2"; the index is what
			// identifies the row later.
			leafNode.setId(data.hashCode() + TREE_NODE_SPLITE_FLAG + i);
			leafNode.setText(apiDeployName);
			leafNode.setLeaf(true);
			nodes.add(leafNode);
		}
		if (CollectionUtils.isEmpty(nodes)) {
			return;
		}
		// 添加树
		TreeView apiTree = this.getApiTreeView();
		apiTree.addNodes(nodes);

		// Cached after the nodes are added so that search sees exactly the leaves now shown.
		saveTreeNodesCache(nodes);

		// 注册树的点击事件
		this.registerListeners();

		TreeNode firstTreeNode = nodes.get(0);
		// Selecting the first leaf loads row 0 into the header and sub-entry grids.
		apiTree.treeNodeClick(null, firstTreeNode.getId());
		apiTree.focusNode(firstTreeNode);

	}

	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		// 每次点击树都清除上次的搜索缓存
		this.clearSearchCache();
		// search calls treeNodeClick before it saves its own cache, so the clear here does not
		// lose the search position.
		String nodeId = (String) event.getNodeId();
		String[] split = nodeId.split(TREE_NODE_SPLITE_FLAG);
		// Ids without the separator are ignored.
		if (split.length < 2) {
			return;
		}
		String rowIndex = split[1];
		IDataModel model = this.getModel();
		// The current row is set first so that the sub-entry grids and the header handlers below
		// act on this row.
		model.setEntryCurrentRowIndex("entryentity", Integer.parseInt(rowIndex));
		DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", Integer.parseInt(rowIndex));
		// Copying row values into the header fires propertyChanged for isconvertobj and targetobj,
		// and those handlers write the same values back into this row.
		model.setValue(FIELD_IS_CONVERT_OBJ, entryRowEntity.getBoolean(FIELD_IS_CONVERT_OBJECT));
		model.setValue(FIELD_TARGET_OBJ, entryRowEntity.getDynamicObject(FIELD_TARGET_OBJECT));
		DynamicObject apiDeploy = entryRowEntity.getDynamicObject(FIELD_API_DEPLOY);
		// Switching rows only copies stored values, so the form is not marked as changed.
		model.setDataChanged(false);
		// Runs before the grid refreshes so that column visibility matches the selected API.
		this.updatePageLayout(apiDeploy);
		// 更新输入子分录界面
		this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
		// 输入参数默认选中第一行
		model.setEntryCurrentRowIndex(ENTRY_INPUT_SUB_ENTRY_ENTITY, 0);

		// 更新输出子分录界面
		this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
		// 输出参数默认选中第一行
		model.setEntryCurrentRowIndex(ENTRY_OUTPUT_SUB_ENTRY_ENTITY, 0);
		// 根据不同协作API，判断是否可以修改默认转换对象和目标对象
		this.initTargetObjectEnable(apiDeploy);
	}

	/**
	 * 根据不同的协作API类型，刷新对应的界面控件
	 *
	 * @param apiDeploy
	 *            协作API
	 */
	private void updatePageLayout(DynamicObject apiDeploy) {
		// Shows the entityname column only for type "1", and hides mapbasedata while isconvertobj
		// is true. A null API leaves the layout as it is.
		if (null == apiDeploy) {
			return;
		}

		String type = apiDeploy.getString(FIELD_TYPE);
		// 标准协作API
		this.getView().setVisible(API_TYPE_DEFAULT.equals(type), FIELD_ENTITY_NAME);
		// 同时需要进行界面的更新
		boolean isConvertObj = this.getModel().getDataEntity().getBoolean(FIELD_IS_CONVERT_OBJ);
		// 是否转为实体为否时可修改
		this.getView().setVisible(!isConvertObj, FIELD_MAP_BASE_DATA);

	}

	/**
	 * 清除API树数据
	 */
	private void clearApiTreeData() {
		// Removes the cached JSON together with the nodes, so search finds nothing until the tree
		// is rebuilt.
		TreeView apiTree = this.getApiTreeView();
		apiTree.deleteAllNodes();
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		swcPageCache.remove(CACHE_API_TREE_NODE_DATA);
	}

	/**
	 * 获得API树视图
	 *
	 * @return
	 */
	private TreeView getApiTreeView() {
		return this.getControl(CONTROL_TREE_VIEW);
	}

	private void onMsgSubscriberPropertyChanged(PropertyChangedArgs args) {
		// A first selection, with no old value, loads the publisher and rows directly. If the
		// cached flag is present, this change comes from restoring the old value after Cancel, so
		// the flag is consumed and nothing else happens. Otherwise old and new values are cached
		// and the user is asked to confirm.
		ChangeData changeData = args.getChangeSet()[0];
		DynamicObject newValue = (DynamicObject) changeData.getNewValue();
		DynamicObject oldValue = (DynamicObject) changeData.getOldValue();

		if (null == oldValue) {
			updateMsgPublisher();
			updateEntryEntity();
			return;
		}

		// 首先保存原值和新值，事先缓存中检查，是否有传递过来的数据，如果没有则弹出确认框。
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		Boolean isShowConfirm = swcPageCache.get(CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM, Boolean.class);

		// 不需要二次弹框
		if (null != isShowConfirm) {
			swcPageCache.remove(CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM);
			return;
		}
		Map<String, DynamicObject> changeMap = new HashMap<>(2);
		changeMap.put("newValue", newValue);
		changeMap.put("oldValue", oldValue);
		// The values come back from the page cache as LinkedHashMap rather than DynamicObject, as
		// the casts in the callback show.
		swcPageCache.put(CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA, changeMap);

		this.getView().showConfirm(
				ResManager.loadKDString("修改已订阅业务事件将会刷新API参数配置的数据，是否继续？", "SubApiSettingEdit_1",
						"swc-hpdi-formplugin"),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(CONFIRM_CALLBACK_MSG_SUBSCRIBER, this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);

		String callBackId = event.getCallBackId();
		// Routes by the id given to each ConfirmCallBackListener; unknown ids are ignored.
		switch (callBackId) {
			case CONFIRM_CALLBACK_MSG_SUBSCRIBER:
				onMsgSubscriberConfirmCallback(event);
				break;
			case CONFIRM_CALLBACK_ENABLE_REPLACE:
				onEnableReplaceCallback(event);
				break;
			case CONFIRM_CALLBACK_DELETE_API:
				onDeleteApiCallback(event);
				break;
			default:
				break;
		}
	}

	private void onDeleteApiCallback(MessageBoxClosedEvent event) {
		MessageBoxResult result = event.getResult();
		// Deletes only when the result is Yes.
		if (result.equals(MessageBoxResult.Yes)) {
			deleteApi();
		}
	}

	/**
	 * 可用替换禁用回调
	 *
	 * @param event
	 */
	private void onEnableReplaceCallback(MessageBoxClosedEvent event) {
		// On Yes, the cached ids are moved into an option variable and enable is run again with
		// the background flag, so beforeEnableOperation skips its check. On any other result the
		// cached ids stay until the next check overwrites them.
		MessageBoxResult result = event.getResult();
		if (MessageBoxResult.Yes.equals(result)) {
			IPageCache pageCache = getView().getPageCache();
			// The cached list is read back as its stored string and passed on unchanged.
			String deleteDataIds = pageCache.get(CACHE_DELETE_DATA_IDS);
			pageCache.remove(CACHE_DELETE_DATA_IDS);
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(IS_BACKGROUND_INVOKE_ENABLE_OP, "TRUE");
			if (SWCStringUtils.isNotEmpty(deleteDataIds)) {
				operateOption.setVariableValue(DELETE_ENABLED_DATA_IDS, deleteDataIds);
			}
			getView().invokeOperation("enable", operateOption);
		}
	}

	/**
	 * 消息订阅事件变更确认回调方法。
	 *
	 * @param event
	 */
	private void onMsgSubscriberConfirmCallback(MessageBoxClosedEvent event) {
		// On Cancel, the flag is set and then the old id is restored; the resulting change event
		// finds the flag and returns without asking again. On Yes, the old subscriber's rows are
		// deleted, and the publisher and rows are reloaded for the new subscriber. The cached
		// change data is removed in both cases.
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		Map changeData = swcPageCache.get(CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA, Map.class);

		LinkedHashMap<String, Object> newValue = (LinkedHashMap) changeData.get("newValue");
		LinkedHashMap<String, Object> oldValue = (LinkedHashMap) changeData.get("oldValue");

		MessageBoxResult result = event.getResult();
		if (MessageBoxResult.Cancel.equals(result)) {
			swcPageCache.put(CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM, Boolean.FALSE);
			// The id comes from the deserialized map of the old subscriber.
			this.getModel().setValue(FIELD_MSG_SUBSCRIBER, oldValue.get("id"));
		}
		if (MessageBoxResult.Yes.equals(result)) {
			this.getModel().getDataEntity().getDynamicObject(FIELD_MSG_SUBSCRIBER);
			this.getModel().deleteEntryData("entryentity");
			this.updateMsgPublisher();
			this.updateEntryEntity();
		}

		swcPageCache.remove(CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA);

	}

	/**
	 * 更新消息发布者，基于消息订阅业务事件获取。
	 */
	private void updateMsgPublisher() {
		// Copies the subscriber's msgpublisher id into the header. Resetting the changed flag
		// keeps this derived update from marking the form as edited; with no subscriber nothing is
		// written.
		DynamicObject msgSubscriber = this.getModel().getDataEntity().getDynamicObject(FIELD_MSG_SUBSCRIBER);
		if (null == msgSubscriber) {
			return;
		}
		long msgPublisherId = msgSubscriber.getLong("msgpublisher.id");
		this.getModel().setValue(FIELD_MSG_PUBLISHER, Long.valueOf(msgPublisherId));
		this.getModel().setDataChanged(false);
	}

	private void updateEntryEntity() {
		// With no subscriber, the grids and tree are refreshed from the current model; otherwise
		// rows are loaded by subscriber number.
		DynamicObject msgSubscriber = this.getModel().getDataEntity().getDynamicObject(FIELD_MSG_SUBSCRIBER);
		if (null == msgSubscriber) {
			// 消息订阅为空时，清空现有的API数据。
			clearEntryEntity();
			return;
		}
		String msgSubscriberNumber = msgSubscriber.getString("number");
		this.updateEntryEntity(msgSubscriberNumber);

	}

	private void updateEntryEntity(String msgSubscriberNumber) {
		// Gets the subscriber's APIs and batch-creates one row per API not already present, inside
		// beginInit/endInit so no per-cell change events fire. It then refreshes the grid,
		// rebuilds the tree and fills sub-entries for every row.
		List<Map<String, Object>> msgSubApiDatas = SubApiSettingHelper.getInstance()
				.getAPIInfoByMsgSubNo(msgSubscriberNumber);
		if (null == msgSubApiDatas || msgSubApiDatas.isEmpty()) {
			clearEntryEntity();
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		// 先删除现有的记录，如果有的话。
		clearEntryEntity();
		// 绑定记录

		TableValueSetter tableValueSetter = new TableValueSetter();
		// 协作API
		tableValueSetter.addField(FIELD_API_DEPLOY);
		// 是否转为实体
		tableValueSetter.addField(FIELD_IS_CONVERT_OBJECT);
		// 目标实体
		tableValueSetter.addField(FIELD_TARGET_OBJECT);

		// Ids are taken before any row is added, so only APIs already in the rows are skipped.
		Set<Long> apiIdSet = getApiIdSet();

		for (Map<String, Object> msgSubApiData : msgSubApiDatas) {
			// Ids arrive as strings; non-numeric text makes Long.valueOf throw
			// NumberFormatException.
			Long id = Long.valueOf((String) msgSubApiData.get("id"));
			// 已经添加了的API，直接忽略
			if (apiIdSet.contains(id)) {
				continue;
			}
			String targetObject = DEFAULT_API_NUMBER_MAP.get(id);
			// An id found in the map gives (id, true, mapped entity name); an id not in the map
			// gives (id, false, null).
			tableValueSetter.addRow(id, SWCStringUtils.isNotEmpty(targetObject), targetObject);
		}

		model.batchCreateNewEntryRow("entryentity", tableValueSetter);
		model.endInit();
		this.getView().updateView("entryentity");

		reloadApiTreeData();
		this.updateSubEntryEntity();
	}

	private void updateSubEntryEntity() {
		// Rows with type "1" are filled from XML and other types from the API's own entries; rows
		// without an API are skipped. Existing keys are skipped, so running this again adds no
		// duplicate sub-entry rows.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (null == entryEntity || entryEntity.isEmpty()) {
			return;
		}
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject rowData = entryEntity.get(i);
			DynamicObject apiDeploy = rowData.getDynamicObject(FIELD_API_DEPLOY);
			if (null == apiDeploy) {
				continue;
			}
			String apiType = apiDeploy.getString(FIELD_TYPE);
			if (API_TYPE_DEFAULT.equals(apiType)) {
				updateDefaultApiDataSubEntryEntity(i, apiDeploy);
			} else {
				updateCustomApiDataSubEntryEntity(i, apiDeploy);
			}
		}
	}

	private void updateDefaultApiDataSubEntryEntity(int rowIndex, DynamicObject apiDeploy) {
		long apiId = apiDeploy.getLong("id");
		// Fetches the API's XML description through a remote service call keyed by the API id.
		String xmlData = (String) SWCMServiceUtils.invokeHRMPService("hrcs",
				"IHRCSMsgService", "getXMLDescById", new Object[] { apiId });
		// 没有XML描述则不处理
		if (SWCStringUtils.isEmpty(xmlData)) {
			return;
		}
		// 解析XML，获取输出参数
		ApiXmlData apiData = SubApiSettingHelper.getInstance().parse(xmlData);
		// 输出参数
		List<ApiXmlParam> outputParams = apiData.getOutputParams();
		// With no output parameters the method returns before the input step, so that row's input
		// sub-entry is left unfilled too.
		if (CollectionUtils.isEmpty(outputParams)) {
			return;
		}
		this.updateDefaultOutputSubEntryEntity(outputParams, rowIndex);
		this.updateDefaultInputSubEntryEntity(apiDeploy, rowIndex);
	}

	/**
	 * Takes entryfield1 rows of the API where both isparam1 and enablefield1 are true, skipping
	 * keys already present. Seq is the position in the source list plus one, so skipped source
	 * rows leave gaps; for example, if only source rows 0 and 2 qualify, they get seq 1 and 3.
	 */
	private void updateDefaultInputSubEntryEntity(DynamicObject apiDeploy, int rowIndex) {
		// 获取输入子分录默认参数
		DynamicObjectCollection apiFieldEntryEntity = apiDeploy.getDynamicObjectCollection("entryfield1");
		DynamicObject dataObject = this.getModel().getDataEntity();
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		DynamicObjectCollection inputSubEntryEntity = entryRowEntity.getDynamicObjectCollection(ENTRY_INPUT_SUB_ENTRY_ENTITY);
		Set<String> inputParamKeySet = this.getInputParamKeySet(inputSubEntryEntity);

		SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
		for (int i = 0; i < apiFieldEntryEntity.size(); i++) {
			DynamicObject dynamicObject = apiFieldEntryEntity.get(i);
			// 输入参数,并且可用
			if (dynamicObject.getBoolean("isparam1") && dynamicObject.getBoolean("enablefield1")) {
				String fieldKey = dynamicObject.getString("apifieldkey1");
				// 已经存在就不添加
				if (inputParamKeySet.contains(fieldKey)) {
					continue;
				}
				DynamicObject inputRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject,
						ENTRY_INPUT_SUB_ENTRY_ENTITY);
				// 输入字段key
				inputRowData.set(FIELD_FIELD_KEY, dynamicObject.getString("apifieldkey1"));
				// 输入字段类型
				inputRowData.set(FIELD_FIELD_TYPE, dynamicObject.getString("apifieldtype1"));
				// 输入字段名称
				inputRowData.set(FIELD_FIELD_NAME, dynamicObject.getString("apifieldname1"));
				// 序号
				inputRowData.set(SEQ, i + 1);
				// Rows are added straight to the row's collection rather than through setValue;
				// updateView then pushes them to the grid.
				inputSubEntryEntity.add(inputRowData);
			}
		}
		this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
	}

	/**
	 * The key is the related entity and the parameter key joined by a dot, e.g. entity "e" and key
	 * "name" give "e.name". That string is also the dedup key and the input for the target field
	 * name. Seq is the parameter's position plus one.
	 */
	private void updateDefaultOutputSubEntryEntity(List<ApiXmlParam> outputParams, int rowIndex) {
		DynamicObject dataObject = this.getModel().getDataEntity();
		SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);

		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		DynamicObjectCollection outPutSubEntryEntity = entryRowEntity
				.getDynamicObjectCollection(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
		Set<String> outputParamKeySet = this.getOutputParamKeySet(outPutSubEntryEntity);
		for (int i = 0; i < outputParams.size(); i++) {
			ApiXmlParam apiXmlParam = outputParams.get(i);
			String fieldKey = apiXmlParam.getQueryFieldRelEntity() + "." + apiXmlParam.getKey();
			// 已经存在就不添加
			if (outputParamKeySet.contains(fieldKey)) {
				continue;
			}
			DynamicObject outPutRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject,
					ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
			// 实体
			outPutRowData.set(FIELD_ENTITY_NAME, apiXmlParam.getQueryFieldRelEntity());
			// API字段标识
			outPutRowData.set(FIELD_API_FIELD_KEY, fieldKey);
			outPutRowData.set(FIELD_API_FIELD_NAME, apiXmlParam.getName());
			outPutRowData.set(FIELD_API_FIELD_TYPE, apiXmlParam.getType());
			// 目标字段
			outPutRowData.set(FIELD_MAP_FIELD_KEY, getMapFiledKey(
					apiXmlParam.getQueryFieldRelEntity() + "." + apiXmlParam.getKey()));

			// 排序号
			outPutRowData.set(SEQ, i + 1);
			outPutSubEntryEntity.add(outPutRowData);
		}
		// 更新输出分录
		this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
	}

	private String getMapFiledKey(String originalFieldKey) {
		// The mapping rule lives entirely in SubApiSettingHelper.
		return SubApiSettingHelper.getInstance().getMapFiledKey(originalFieldKey);
	}

	private void updateCustomApiDataSubEntryEntity(int rowIndex, DynamicObject apiDeploy) {
		// Custom APIs carry their own input and output definitions, and the input side is filled
		// first.
		DynamicObjectCollection inputEntryEntity = apiDeploy.getDynamicObjectCollection(ENTRY_INPUT_ENTRY_ENTITY);
		this.updateCustomInputSubEntryEntity(inputEntryEntity, rowIndex);

		DynamicObjectCollection outputEntryEntity = apiDeploy.getDynamicObjectCollection(ENTRY_OUTPUT_ENTRY_ENTITY);
		this.updateCustomOutputSubEntryEntity(outputEntryEntity, rowIndex);
	}

	/**
	 * Output rows are keyed by outputfieldkey, and the target field is that key with a trailing
	 * "_id" removed.
	 */
	private void updateCustomOutputSubEntryEntity(DynamicObjectCollection outputEntryEntity, int rowIndex) {
		DynamicObject dataObject = this.getModel().getDataEntity();
		SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);

		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		DynamicObjectCollection outPutSubEntryEntity = entryRowEntity
				.getDynamicObjectCollection(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
		Set<String> outputParamKeySet = this.getOutputParamKeySet(outPutSubEntryEntity);
		// 更新输出子分录
		for (int i = 0; i < outputEntryEntity.size(); i++) {
			DynamicObject dynamicObject = outputEntryEntity.get(i);
			String fieldKey = dynamicObject.getString(FIELD_OUTPUT_FIELD_KEY);
			// 已经存在就不添加
			if (outputParamKeySet.contains(fieldKey)) {
				continue;
			}

			DynamicObject outPutRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject,
					ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
			// 输出字段key
			outPutRowData.set(FIELD_API_FIELD_KEY, fieldKey);
			// 输出字段名称
			outPutRowData.set(FIELD_API_FIELD_NAME, dynamicObject.getString(FIELD_OUTPUT_FIELD_NAME));
			// 输出字段类型
			outPutRowData.set(FIELD_API_FIELD_TYPE, dynamicObject.getString(FIELD_OUTPUT_FIELD_TYPE));

			// 目标字段
			outPutRowData.set(FIELD_MAP_FIELD_KEY, trimId(dynamicObject.getString(FIELD_OUTPUT_FIELD_KEY)));
			// 排序号
			outPutRowData.set(SEQ, i + 1);
			outPutSubEntryEntity.add(outPutRowData);
		}
		// 更新输出分录
		this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);

	}

	/**
	 * Removes exactly the last three characters "_id"; "dept_id" becomes "dept", while "id" and
	 * empty or null values come back unchanged.
	 */
	private String trimId(String source) {
		if (SWCStringUtils.isEmpty(source) || !source.endsWith("_id")) {
			return source;
		}
		return source.substring(0, source.length() - 3);
	}

	private void updateCustomInputSubEntryEntity(DynamicObjectCollection inputEntryEntity, int rowIndex) {
		DynamicObject dataObject = this.getModel().getDataEntity();
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		DynamicObjectCollection inputSubEntryEntity = entryRowEntity.getDynamicObjectCollection(ENTRY_INPUT_SUB_ENTRY_ENTITY);
		SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
		Set<String> inputParamKeySet = getInputParamKeySet(inputSubEntryEntity);
		// Same dedup and seq rule as the output side, keyed by inputfieldkey.
		for (int i = 0; i < inputEntryEntity.size(); i++) {

			DynamicObject dynamicObject = inputEntryEntity.get(i);
			String fieldKey = dynamicObject.getString(FIELD_INPUT_FIELD_KEY);
			// 已经存在就不添加
			if (inputParamKeySet.contains(fieldKey)) {
				continue;
			}
			DynamicObject inputRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject,
					ENTRY_INPUT_SUB_ENTRY_ENTITY);
			// 输入字段key
			inputRowData.set(FIELD_FIELD_KEY, fieldKey);
			// 输入字段类型
			inputRowData.set(FIELD_FIELD_TYPE, dynamicObject.getString(FIELD_INPUT_FIELD_TYPE));
			// 输入字段名称
			inputRowData.set(FIELD_FIELD_NAME, dynamicObject.getString(FIELD_INPUT_FIELD_NAME));

			// 排序号
			inputRowData.set(SEQ, i + 1);
			inputSubEntryEntity.add(inputRowData);
		}
		// 更新输入子分录
		this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);

	}

	private Set<String> getInputParamKeySet(DynamicObjectCollection inputEntryEntity) {
		return this.getParamKeySet(inputEntryEntity, FIELD_FIELD_KEY);
	}

	private Set<String> getOutputParamKeySet(DynamicObjectCollection outputEntryEntity) {
		return this.getParamKeySet(outputEntryEntity, FIELD_API_FIELD_KEY);
	}

	/**
	 * An empty collection gives an immutable empty set, which callers only read. Keys are
	 * collected as stored, so an empty key in one row also blocks later source rows with the same
	 * key.
	 */
	private Set<String> getParamKeySet(DynamicObjectCollection subEntryEntity, String fieldKeyName) {
		if (CollectionUtils.isEmpty(subEntryEntity)) {
			return Collections.emptySet();
		}
		Set<String> result = new HashSet<>(16);
		for (DynamicObject dynamicObject : subEntryEntity) {
			result.add(dynamicObject.getString(fieldKeyName));
		}
		return result;
	}

	private void clearEntryEntity() {
		// Refreshes the entry grid and both sub-entry grids from the model, then rebuilds the tree
		// from whatever rows remain.
		this.getView().updateView("entryentity");
		// 更新输入子分录界面
		this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
		// 更新输出子分录界面
		this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
		reloadApiTreeData();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		// Only the subscriber field gets an F7 filter.
		switch (name) {
			case FIELD_MSG_SUBSCRIBER:
				onMsgSubscriberF7Selected(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Limits choices to subscribers whose subscribebd id equals the fixed value below and whose
	 * substatus is "1".
	 */
	private void onMsgSubscriberF7Selected(BeforeF7SelectEvent event) {
		// 按订阅基础资料和订阅状态过滤
		event.addCustomQFilter(new QFilter("subscribebd.id", "=", 107010L));
		event.addCustomQFilter(new QFilter("substatus", "=", "1"));
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Pressing Enter steps through leaves whose text contains the search text. For example,
		// with leaves "A pay", "B" and "C pay", "pay" finds index 0, then 2, then no match, which
		// clears the cache so the next Enter starts again at 0.
		String searchText = searchEnterEvent.getText();
		// 搜索框为空直接返回停留在当前位置
		if (SWCStringUtils.isEmpty(searchText)) {
			// Empty input resets the position and reports that there are no more results.
			clearSearchCache();
			this.getView()
					.showTipNotification(ResManager.loadKDString("没有更多搜索结果。", "SubApiSettingEdit_0",
							"swc-hpdi-formplugin"));
			return;
		}

		List<TreeNode> treeNodes = getTreeNodes();
		Map<String, Object> searchCacheData = getSearchCacheData();
		// 获得上一次搜索的位置
		Integer lastSearchIndex = (Integer) searchCacheData.get(LAST_SEARCH_INDEX);
		// Absent on the first search, so the text comparison below fails and the index starts at
		// -1.
		String lastSearchText = (String) searchCacheData.get(LAST_SEARCH_TEXT);

		// 如果搜索文本改了，重新从第一个开始搜索
		if (!SWCStringUtils.equals(searchText, lastSearchText)) {
			// 赋值为-1,这样matchNodeText就会从第一个开始
			lastSearchIndex = -1;
		}
		// Matching starts at the leaf after the last match; the cached index is unboxed to int
		// here.
		Integer searchResultIndex = this.matchNodeText(searchText, treeNodes, lastSearchIndex);
		// 在所有结点中没找到符合结果的则清空缓存
		if (null == searchResultIndex) {
			// Clearing the cache on a miss makes the next Enter start again from the first leaf.
			clearSearchCache();
			this.getView()
					.showTipNotification(ResManager.loadKDString("没有更多搜索结果。", "SubApiSettingEdit_0",
							"swc-hpdi-formplugin"));
			return;
		}
		TreeView apiTreeView = this.getApiTreeView();
		TreeNode searchResult = treeNodes.get(searchResultIndex);
		// 选中结点
		apiTreeView.treeNodeClick(null, searchResult.getId());
		// 聚焦到
		apiTreeView.focusNode(searchResult);
		// Saved after the click because treeNodeClick clears the search cache.
		this.saveSearchCache(searchText, searchResultIndex);
	}

	/**
	 * 搜索缓存，后续自动移动到上次搜索结果的下一个已预览匹配的结果
	 *
	 * @param searchText
	 * @param searchResultIndex
	 */
	private void saveSearchCache(String searchText, Integer searchResultIndex) {
		Map<String, Object> cacheMap = new HashMap<>(2);
		cacheMap.put(LAST_SEARCH_INDEX, searchResultIndex);
		cacheMap.put(LAST_SEARCH_TEXT, searchText);
		new SWCPageCache(getView()).put(CACHE_TREE_SEARCH_DATA, cacheMap);
	}

	/**
	 * Returns a map with index -1 and no text when nothing is cached.
	 */
	private Map<String, Object> getSearchCacheData() {
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		Map<String, Object> searchCacheMap = swcPageCache.get(CACHE_TREE_SEARCH_DATA, Map.class);
		if (null == searchCacheMap || searchCacheMap.isEmpty()) {
			searchCacheMap = new HashMap<>(2);
			searchCacheMap.put(LAST_SEARCH_INDEX, -1);
		}

		return searchCacheMap;
	}

	/**
	 * 清除搜索缓存
	 */
	private void clearSearchCache() {
		getView().getPageCache().remove(CACHE_TREE_SEARCH_DATA);

	}

	/**
	 * 从lastSearchIndex的下一个树结点开始搜索包含searchText的树结点文本
	 *
	 * @param searchText
	 * @param treeNodes
	 * @param lastSearchIndex
	 * @return
	 */
	private Integer matchNodeText(String searchText, List<TreeNode> treeNodes, int lastSearchIndex) {
		// Returns null early when there are no leaves or the last match was already the final
		// leaf, e.g. 3 leaves and last index 2. String.contains makes the match case-sensitive.
		if (CollectionUtils.isEmpty(treeNodes) || treeNodes.size() - 1 <= lastSearchIndex) {
			return null;
		}
		for (int i = lastSearchIndex + 1; i < treeNodes.size(); i++) {
			TreeNode treeNode = treeNodes.get(i);
			String text = treeNode.getText();
			if (!SWCStringUtils.isEmpty(text) && text.contains(searchText)) {
				return i;
			}
		}

		return null;
	}

	/**
	 * Returns an empty list when nothing is cached or the JSON cannot be parsed; parse errors are
	 * only logged.
	 */
	@SuppressWarnings("unchecked")
	private List<TreeNode> getTreeNodes() {
		IPageCache pageCache = this.getView().getPageCache();
		String treeNodeJson = pageCache.get(CACHE_API_TREE_NODE_DATA);
		if (SWCStringUtils.isEmpty(treeNodeJson)) {
			return new ArrayList<>(0);
		}
		try {
			return (List<TreeNode>) SWCJSONUtils.cast(treeNodeJson, List.class, TreeNode.class);
		} catch (IOException ex) {
			LOGGER.info("getTreeNodes error", ex);
			return new ArrayList<>(0);
		}
	}

	private void saveTreeNodesCache(List<TreeNode> treeNodes) {
		try {
			// If serialization fails, the error is logged and the cache stays empty after
			// clearApiTreeData, so search finds nothing.
			String json = SWCJSONUtils.toString(treeNodes);
			this.getView().getPageCache().put(CACHE_API_TREE_NODE_DATA, json);
		} catch (IOException ex) {
			LOGGER.info("saveTreeNodesCache error.", ex);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// Selections from the API list become new rows; an empty or null selection is ignored
		// inside addApiDeploy.
		if ("CALLBACK_API".equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
			this.addApiDeploy(returnData);
		}
		// Each selected list row gives the id of an entryentity row of another setting; those rows
		// are then copied here.
		if ("CALLBACK_COPY_API".equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
			if (null != returnData) {
				List<Long> entryIdList = new ArrayList<>(10);
				for (ListSelectedRow returnDatum : returnData) {
					returnDatum.getPrimaryKeyValue();
					Long entryId = (Long) returnDatum.getEntryPrimaryKeyValue();
					entryIdList.add(entryId);
				}

				copyApiDeployFromOtherEntry(entryIdList);
			}
		}
	}

	/**
	 * Loads every setting that has one of the selected entry rows, with all properties. Each
	 * selected row whose API is not yet copied in this batch is appended to the current data
	 * entity with its API, flags and both sub-entries. APIs already in this form are kept out by
	 * the list filter in showCopyApiF7.
	 */
	private void copyApiDeployFromOtherEntry(List<Long> entryIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
		DynamicObject[] subApiSettings = helper.query(SWCHisBaseDataHelper.getSelectProperties(HPDI_SUBAPISETTING),
				new QFilter[]{new QFilter("entryentity.id", "in", entryIdList)});
		// Rows are appended directly to the data entity; updateView then makes them visible.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection dataEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		Set<Long> apiIdSet = new HashSet<>(16);
		for (DynamicObject dynamicObject : subApiSettings) {
			DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(entryEntity)) {
				continue;
			}
			for (DynamicObject entry : entryEntity) {
				// 获取协作API
				long apiDeployId = entry.getLong(FIELD_API_DEPLOY + ".id");
				long entryId = entry.getLong("id");
				// 已在协作API列表存在，或者不是要复制的子分录，直接忽略
				if (!entryIdList.contains(entryId) || !apiIdSet.add(apiDeployId)) {
					continue;
				}
				DynamicObject targetEntry = dataEntryEntity.addNew();
				targetEntry.set(FIELD_API_DEPLOY, entry.get(FIELD_API_DEPLOY));
				targetEntry.set(FIELD_IS_CONVERT_OBJECT, entry.get(FIELD_IS_CONVERT_OBJECT));
				targetEntry.set(FIELD_TARGET_OBJECT, entry.get(FIELD_TARGET_OBJECT));

				// 复制输入子分录
				DynamicObjectCollection inputEntry = entry.getDynamicObjectCollection(ENTRY_INPUT_SUB_ENTRY_ENTITY);
				// The helper creates the sub-entry collection bound to the new row; copied lines
				// are then added with addNew.
				DynamicObjectCollection inputEntryEntity = helper.generateEmptySubEntryCollection(dataEntity,
						targetEntry, ENTRY_INPUT_SUB_ENTRY_ENTITY);
				for (int i = 0; i < inputEntry.size(); i++) {
					DynamicObject object = inputEntry.get(i);
					DynamicObject input = inputEntryEntity.addNew();
					input.set(FIELD_FIELD_KEY, object.get(FIELD_FIELD_KEY));
					input.set(FIELD_FIELD_NAME, object.get(FIELD_FIELD_NAME));
					input.set(FIELD_FIELD_TYPE, object.get(FIELD_FIELD_TYPE));
					input.set("fieldsource", object.get("fieldsource"));
					// Seq is renumbered from 1 by position, whatever the source seq was.
					input.set(SEQ, i + 1);
				}

				// 复制输出子分录
				DynamicObjectCollection outputEntry = entry.getDynamicObjectCollection(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
				DynamicObjectCollection outputEntryEntity = helper.generateEmptySubEntryCollection(dataEntity,
						targetEntry, ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
				for (int i = 0; i < outputEntry.size(); i++) {
					DynamicObject object = outputEntry.get(i);
					DynamicObject output = outputEntryEntity.addNew();
					output.set(FIELD_ENTITY_NAME, object.get(FIELD_ENTITY_NAME));
					output.set(FIELD_API_FIELD_KEY, object.get(FIELD_API_FIELD_KEY));
					output.set(FIELD_API_FIELD_NAME, object.get(FIELD_API_FIELD_NAME));
					output.set(FIELD_API_FIELD_TYPE, object.get(FIELD_API_FIELD_TYPE));
					output.set(FIELD_MAP_FIELD_KEY, object.get(FIELD_MAP_FIELD_KEY));
					output.set(FIELD_MAP_BASE_DATA, object.get(FIELD_MAP_BASE_DATA));
					output.set(SEQ, i + 1);
				}

			}

		}
		// The tree rebuild also clicks the first leaf, so row 0 is shown after the copy.
		this.getView().updateView("entryentity");
		reloadApiTreeData();

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Vector buttons registered in registerListener are routed here by control key.
		switch (key) {
			case "addapi":
				this.showApiSelectF7();
				break;
			case "deleteapi":
				this.clickDeleteApi();
				break;
			case "copyapi":
				this.showCopyApiF7();
				break;
			default:
				break;
		}

	}

	/**
	 * Opens a multi-select list of existing settings with rows left unmerged, so individual entry
	 * rows can be picked. Settings that already contain one of this form's APIs, and disabled
	 * ones, are filtered out. The current API ids are also passed as a Base64 custom parameter,
	 * and the result returns through CALLBACK_COPY_API.
	 */
	private void showCopyApiF7() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("hpdi_subapiset_layout", true, 2);
		showParameter.setCustomParam("ismergerows", false);
		showParameter.setCustomParam("apiDeployIds", SerializationUtils.serializeToBase64(this.getApiIdSet()));
		showParameter.setCaption(
				ResManager.loadKDString("获取现有协作API", "SubApiSettingEdit_6",
						"swc-hpdi-formplugin"));
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// 排除掉已经添加的
		qFilters.add(new QFilter("entryentity.apideploy.id", "not in", getApiIdSet()));
		qFilters.add(new QFilter("enable", "=", "1"));
		showParameter.setCloseCallBack(new CloseCallBack(SubApiSettingEdit.class.getName(), "CALLBACK_COPY_API"));
		this.getView().showForm(showParameter);

	}

	private void clickDeleteApi() {
		// With no current row nothing happens; otherwise deletion waits for the confirm callback.
		int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
		if (entryCurrentRowIndex < 0) {
			return;
		}
		this.getView().showConfirm(
				ResManager.loadKDString("删除选中的1条记录后将无法恢复，\r\n" + "确定要删除该记录吗？", "SubApiSettingEdit_5",
						"swc-hpdi-formplugin"),
				MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
				new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_API, this));
	}

	private void deleteApi() {
		// Deletes the current row, then resets the header convert and target fields inside
		// beginInit/endInit so their change handlers do not write into another row. The tree
		// rebuild then selects the first remaining row.
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		this.getModel().deleteEntryRow("entryentity", entryCurrentRowIndex);
		this.getModel().beginInit();
		this.getModel().setValue(FIELD_IS_CONVERT_OBJ, Boolean.FALSE);
		this.getModel().setValue(FIELD_TARGET_OBJ, null);
		this.getModel().endInit();
		this.reloadApiTreeData();
	}

	private void addApiDeploy(ListSelectedRowCollection returnData) {
		if (CollectionUtils.isEmpty(returnData)) {
			return;
		}
		// Same row-building as updateEntryEntity, but the ids come from the primary keys of the
		// list selection and rows already present are skipped.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Set<Long> apiIdSet = this.getApiIdSet();
		model.beginInit();

		TableValueSetter tableValueSetter = new TableValueSetter();
		// 协作API
		tableValueSetter.addField(FIELD_API_DEPLOY);
		// 是否转为实体
		tableValueSetter.addField(FIELD_IS_CONVERT_OBJECT);
		// 目标实体
		tableValueSetter.addField(FIELD_TARGET_OBJECT);


		for (ListSelectedRow returnDatum : returnData) {
			Object id = returnDatum.getPrimaryKeyValue();
			if (apiIdSet.contains(id)) {
				continue;
			}
			String targetObject = DEFAULT_API_NUMBER_MAP.get(id);
			// The convert flag is true only for ids in DEFAULT_API_NUMBER_MAP, which also supplies
			// the target entity.
			tableValueSetter.addRow(id, SWCStringUtils.isNotEmpty(targetObject), targetObject);
		}
		model.batchCreateNewEntryRow("entryentity", tableValueSetter);
		model.endInit();
		this.getView().updateView("entryentity");
		reloadApiTreeData();
		this.updateSubEntryEntity();
	}

	/**
	 * With no rows, an immutable empty set is returned; otherwise each row's apideploy id is
	 * collected.
	 */
	private Set<Long> getApiIdSet() {
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return Collections.emptySet();
		}
		Set<Long> result = new HashSet<>(16);
		for (DynamicObject entry : dynamicObjectCollection) {
			result.add(entry.getLong(FIELD_API_DEPLOY + ".id"));
		}
		return result;
	}

	/**
	 * Opens a multi-select list of enabled APIs that are not yet in the rows; the selection
	 * returns through CALLBACK_API to addApiDeploy.
	 */
	private void showApiSelectF7() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("hrcs_apideploy", true, 2);
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// 排除掉已经添加的
		qFilters.add(new QFilter("id", "not in", getApiIdSet()));
		qFilters.add(new QFilter("enable", "=", "1"));
		showParameter.setCloseCallBack(new CloseCallBack(SubApiSettingEdit.class.getName(), "CALLBACK_API"));
		this.getView().showForm(showParameter);
	}

}
