/*
 * Shows business-data records linked to calculation tasks in a list that has two computed text
 * columns, "aftercaltype" and "salaryitem". getEntityType clones the cached entity type and adds
 * both properties, and the standard "billlistap" list is swapped for an
 * HPDICalBizDataRelEntityTypeBillList built on that type. beforeCreateListColumns inserts the two
 * columns and reorders the rest according to the pageType parameter. The custom data provider
 * fills each page by querying payroll tasks, calculation persons and calculation tables. entityId
 * is written only by getEntityType and read when pages load, so getEntityType must run before data
 * is fetched. The OK and cancel buttons are hidden and replaced by a close button.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 业务数据核算任务页面
 * 
 */
public class HPDIBizCalTaskCalPeriodRel extends SWCDataBaseList {
	private static final Log logger = LogFactory.getLog(HPDIBizCalTaskCalPeriodRel.class);
    // 单据列表容器控件Key
    private static final String KEY_BILL_LIST_AP = "billlistap";
	/**
	 * Built once and cached, because onGetControl can be asked for the same key more than once.
	 */
	private HPDICalBizDataRelEntityTypeBillList billList;
	/**
	 * Holds the bill form id recorded by getEntityType; it stays null until that method has run.
	 */
	private String entityId;

	@Override
	public void afterBindData(EventObject e) {
		// The default OK and cancel buttons are hidden; the runtime "btiknow" button created below
		// takes their place.
		this.getView().setVisible(false,"btnok","btcancel");
		ButtonAp buttonAp = new ButtonAp();
		buttonAp.setParentId("flexpanelap2");
		buttonAp.setKey("btiknow");

		buttonAp.setName(new LocaleString(
				ResManager.loadKDString("我知道了", "BizCalTaskCalPeriodRel_1", "swc-hsas-formplugin")));

		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setId("flexpanelap2");
		flexPanelAp.setKey("flexpanelap2");
		flexPanelAp.getItems().add(buttonAp);
		flexPanelAp.setAlignContent("center");
		// The panel metadata is rebuilt with the new button as its only item and then pushed to
		// the view.
		this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
	}

	@Override
	public void onGetControl(OnGetControlArgs args) {
		super.onGetControl(args);

		// The runtime button needs a server-side control with this plugin as click listener;
		// without it, click() never receives its events.
		if (args.getKey().equals("btiknow")) {
			Button button = new Button();
			button.setKey(args.getKey());
			button.setView(this.getView());
			button.addClickListener(this);

			args.setControl(button);
		}
        String key = args.getKey();
        Control customControl = null;
		// Only the list container key is replaced; every other key keeps the control the
		// superclass supplied.
		if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if(customControl != null){
            args.setControl(customControl);
        } 
	}
	
    private BillList createBillList(String key) {
        if (billList == null) {
        	ListView listView = (ListView) this.getView();
            billList = new HPDICalBizDataRelEntityTypeBillList(this.getEntityType());
            billList.setKey(key);
            billList.setEntityId(listView.getBillFormId());
            billList.setBillFormId(listView.getBillFormId());
            billList.setView(listView);
            // The new list is also put into the root control's item tree, in place of the control
            // with the same key, so the tree and the returned control agree.
            Container rootControl = (Container)this.getView().getRootControl();
            List<Control> items = rootControl.getItems();
            replaceBillList(items, billList);
        }
        return billList;
    }
    
	/**
	 * Searches depth first through nested containers. A match inside a nested container ends only
	 * that nested call, so the outer loop keeps scanning the remaining siblings.
	 */
	private void replaceBillList(List<Control> items, Control billList) {
        for(int i = 0; i < items.size(); i++) {
        	Control control = items.get(i);
            if(control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if(control instanceof Container) {
                replaceBillList(((Container)control).getItems(), billList);
            } 
        }
    }
    
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if(key.equals("btiknow")) {
			// The close button only closes this view.
			this.getView().close();
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs eventArgs) {
		super.getEntityType(eventArgs);
		// The list model then uses the type that carries the two extra properties.
		eventArgs.setNewEntityType(this.getEntityType());
	}

	private MainEntityType getEntityType() {
		ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entityKey = showParameter.getBillFormId();
		// This assignment is a side effect that the data provider's first query depends on.
		this.entityId = entityKey;
		MainEntityType oldEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		
		MainEntityType newEntityType = null;
		try {
			newEntityType = (MainEntityType) oldEntityType.clone();
        } catch (CloneNotSupportedException e) {
        	// If cloning fails, the cached type is returned below without the extra properties and
        	// the error is logged.
        	logger.error("getNewEntityType: ",e);
        }
		
		if (newEntityType == null) {
			return oldEntityType;
		}
		
		addBillColumnProp(newEntityType);
		
		return newEntityType;
	}
	
	/**
	 * Adds text properties "aftercaltype" (max 120) and "salaryitem" (max 200). The method is
	 * applied both to the list's entity type and to the row type of every fetched page, so dy.set
	 * on these names succeeds.
	 */
	private void addBillColumnProp(DynamicObjectType newEntityType) {
		TextProp afterCalTypeProp = new TextProp();
		afterCalTypeProp.setName("aftercaltype");
		afterCalTypeProp.setDisplayName(
				new LocaleString(ResManager.loadKDString("核算后处理类型", "BizCalTaskCalPeriodRel_0", "swc-hsas-formplugin")));
		afterCalTypeProp.setMaxLenth(120);
		newEntityType.addProperty(afterCalTypeProp);
		
		TextProp salaryItemProp = new TextProp();
		salaryItemProp.setName("salaryitem");
		salaryItemProp.setDisplayName(
				new LocaleString(ResManager.loadKDString("薪酬项目", "BizCalTaskCalPeriodRel_2", "swc-hsas-formplugin")));
		salaryItemProp.setMaxLenth(200);
		newEntityType.addProperty(salaryItemProp);
	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Indices 0 to 4 are read below, so the incoming list must hold at least five columns.
		List<IListColumn> listColumns = args.getListColumns();
		
		// 核算后处理类型
		ListColumn aftercaltype = new ListColumn();
		aftercaltype.setCaption(
				new LocaleString(ResManager.loadKDString("核算后处理类型", "BizCalTaskCalPeriodRel_0", "swc-hsas-formplugin")));
		aftercaltype.setKey("aftercaltype");
		aftercaltype.setListFieldKey("aftercaltype");
		aftercaltype.setSeq(6);
		aftercaltype.setColumnFilter(true);
		
		// 薪酬项目
		ListColumn salaryitem = new ListColumn();
		salaryitem.setCaption(
				new LocaleString(ResManager.loadKDString("薪酬项目", "BizCalTaskCalPeriodRel_2", "swc-hsas-formplugin")));
		salaryitem.setKey("salaryitem");
		salaryitem.setListFieldKey("salaryitem");
		salaryitem.setSeq(7);
		salaryitem.setVisible(1);
		
		// 定制列表列顺序
		List<IListColumn> newListColumns = new ArrayList<>(10);
		
		// For "bizDataRecord" the order is 0, 1, 2, 3, aftercaltype, 4, salaryitem. Any other
		// value, including no parameter, drops column 1: 0, 2, 3, aftercaltype, 4, salaryitem.
		String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
		//变动记录页面
		if (SWCStringUtils.equals("bizDataRecord", pageType)) {
			newListColumns.add(listColumns.get(0));
			newListColumns.add(listColumns.get(1));
			newListColumns.add(listColumns.get(2));
			newListColumns.add(listColumns.get(3));
			newListColumns.add(aftercaltype);
			newListColumns.add(listColumns.get(4));
			newListColumns.add(salaryitem);
			args.setListColumns(newListColumns);
			return;
		}
		newListColumns.add(listColumns.get(0));
		newListColumns.add(listColumns.get(2));
		newListColumns.add(listColumns.get(3));
		newListColumns.add(aftercaltype);
		newListColumns.add(listColumns.get(4));
		newListColumns.add(salaryitem);
		args.setListColumns(newListColumns);
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		ListDataProvider listDataProvider = new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dycs = super.getData(start, limit);
				// An empty page is returned as is, skipping every lookup query.
				if (dycs.size() == 0) {
					return dycs;
				}
				
				DynamicObjectType entityType = dycs.getDynamicObjectType();
				addBillColumnProp(entityType);
				
				List<Long> ids = new ArrayList<>(dycs.size());
				// The set removes duplicate task ids, so each payroll task is queried once per
				// page.
				Set<Long> calTaskIds = new HashSet<>(16);
				for(DynamicObject dyc : dycs) {
					ids.add(dyc.getLong("id"));
					calTaskIds.add(dyc.getLong("caltask.id"));
				}
				
				Map<Long, String> afterCalMap = getAfterCalType(calTaskIds);
				
				SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
				String selectProperties = "id,calpersonid,bizitem.id,actualcomsume";
				QFilter idQFilter = new QFilter("id", "in", ids);
				
				// Re-reads this page's records from the entity in entityId to get calpersonid,
				// bizitem and actualcomsume.
				DynamicObjectCollection coll = serviceHelper.queryOriginalCollection(selectProperties, new QFilter [] {idQFilter});
				
				Map<Long, String> bizRelSlItem = getBsItemRelSlItemMap(coll);
				
				String salaryItemNames =null;
				for (DynamicObject dy : dycs) {
					// A record whose task is not found gets null here.
					dy.set("aftercaltype", afterCalMap.get(dy.getLong("caltask.id")));
					// The value looked up is the joined salary item names for this record. Records with
					// no match keep salaryitem unset.
					salaryItemNames = bizRelSlItem.get(dy.getLong("id"));
					
					if (salaryItemNames != null) {
						dy.set("salaryitem", salaryItemNames);
					}
				}
				
				
				return dycs;
			}
			
			// 获取业务项目对应的薪酬项目
			private Map<Long, String> getBsItemRelSlItemMap(DynamicObjectCollection coll) {
				Set<Long> bsItemIds = new HashSet<>(16);
				List<Long> calPersonIds = new ArrayList<>(10);
				Map<Long, String> bizRelCalPersonItem = new HashMap<>(16);
				for(DynamicObject dy : coll) {
					String actualcomsume = dy.getString("actualcomsume");
					
					//只选择实际消耗的
					if(!"1".equals(actualcomsume)) {
						continue;
					}
					
					bsItemIds.add(dy.getLong("bizitem.id"));
					calPersonIds.add(dy.getLong("calpersonid"));
					// The key joins person and item ids, for example person 11 and item 22 give
					// "11@22". The grouping below builds keys the same way, so the two lookups
					// match.
					bizRelCalPersonItem.put(dy.getLong("id"), dy.getLong("calpersonid")+"@"+dy.getLong("bizitem.id"));
				}
				
				SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperson");
				
				QFilter calPersonIdsFilter = new QFilter("id", "in", calPersonIds);
				DynamicObjectCollection calPersons = serviceHelper.queryOriginalCollection("id,calresultid", new QFilter[] {calPersonIdsFilter});
				
				// Calculation persons lead to their calcresultid, which is used as the calculation
				// table id for the next query.
				Set<Long> calTableIds = calPersons.stream().map(o->o.getLong("calresultid")).collect(Collectors.toSet());
				
				// The same helper is reused by switching its entity name to the calculation table.
				serviceHelper.setEntityName("hsas_caltable");;
				
				calPersonIdsFilter =new QFilter("id", "in", calTableIds);
				
				// Table rows are kept only when their relation entry's business item is one of the
				// consumed items.
				calPersonIdsFilter.and("hsas_calslbsrelentry.bsitem.id","in", bsItemIds);
				String fields = "id,calpersonid,hsas_calslbsrelentry.bsitem.id,hsas_calslbsrelentry.slitem.name";
				
				DynamicObjectCollection calTableItems = serviceHelper.queryOriginalCollection(fields, new QFilter[] {calPersonIdsFilter});
				
				if(calTableItems.size() == 0) {
					// With no matching table rows, every record keeps salaryitem unset.
					return new HashMap<>(0);
				}
				
				Map<String, List<DynamicObject>> itemRel = 
						calTableItems.stream()
						.collect(Collectors.groupingBy(o->o.getLong("calpersonid")+"@"+o.getLong("hsas_calslbsrelentry.bsitem.id")));
				
				Map<Long, String> bsItemSlItem = new HashMap<>(16);
				
				List<DynamicObject> tempList = null;
				Set<String> slItems = null;
				
				for(Map.Entry<Long, String> entry : bizRelCalPersonItem.entrySet()) {
					tempList = itemRel.get(entry.getValue());
					if(tempList == null || tempList.size() == 0) {
						continue;
					}
					
					// Collecting into a set removes duplicate names, for example "A", "A", "B"
					// becomes two names, so their order in the joined text is not fixed.
					slItems = tempList.stream().map(o->o.getString("hsas_calslbsrelentry.slitem.name")).collect(Collectors.toSet());
					
					// Names are joined with "、", for example "A、B".
					bsItemSlItem.put(entry.getKey(), String.join("、", slItems));
				}
				
				return bsItemSlItem;
			}

			// 获取核算后处理类型
			private Map<Long, String> getAfterCalType(Set<Long> calTaskIds){
				// An empty set returns an empty map without querying.
				if(calTaskIds.size() == 0) {
					return new HashMap<>(0);
				}
				
				SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
				
				QFilter idQFilter = new QFilter("id", "in", calTaskIds);
				
				String selectProperties = "id,payrollscenev.aftercaltype";
				
				DynamicObjectCollection coll = serviceHelper.queryOriginalCollection(selectProperties, new QFilter[] {idQFilter});
				
				// 薪资发放 "薪资发放" "非薪资发放"
				String salaryMsg = ResManager.loadKDString("薪资发放", "BizCalTaskCalPeriodRel_3", "swc-hsas-formplugin");
				String noSalaryMsg = ResManager.loadKDString("非薪资发放", "BizCalTaskCalPeriodRel_4", "swc-hsas-formplugin");
				Map<Long, String> afterCalMap = new HashMap<>(coll.size());
				for(DynamicObject dy : coll) {
					// Scene value "1" gets the salary payout label; any other value, including
					// empty, gets the non-salary label.
					if("1".equals(dy.getString("payrollscenev.aftercaltype"))) {
						afterCalMap.put(dy.getLong("id"), salaryMsg);
					} else {
						afterCalMap.put(dy.getLong("id"), noSalaryMsg);
					}
				}
				
				return afterCalMap;
			}
		};
		// The list uses this provider for every page it fetches.
		args.setListDataProvider(listDataProvider);
	}

}
