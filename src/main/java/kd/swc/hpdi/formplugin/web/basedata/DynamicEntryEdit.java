/*
 * Builds the columns of the "entryentity" grid at runtime from the JSON "fieldParamMaps" custom
 * parameter, where each element describes one column (key, column type, lock, options, hidden,
 * hyperlink, fixed). Every step rebuilds the column containers from the same parameter through
 * createEntryBuildParamForTabular, which reads the runtime metadata of "hpdi_dynamicentry".
 * getEntityType registers the matching properties on a cloned entity type. loadCustomControlMetas
 * sends the column metadata to the client. initialize and beforeBindData replace the grid control
 * with an SWCDynamicEntryGrid. afterBindData then marks the fixed columns, so the parameter must
 * hold the same column list throughout the form's lifetime.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.xdb.util.Pair;
import kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper;
import kd.swc.hsbp.business.dynamicentry.SWCDynamicEntryGrid;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * description: 动态分录设置编辑界面-替代字典
 */
public class DynamicEntryEdit extends AbstractFormPlugin {

    /**
     * The key of the container that holds the entry grid; both grid rewrites locate and replace
     * the grid inside it.
     */
    private static final String KEY_ENTRYENTITY_PARENT = "flexpanelap";

    /**
     * Maps the upper-case "columnType" names from the parameter to the type codes that
     * BizDataBillEntryGridHelper.createContainer accepts. Any name not listed falls back to the
     * TEXT code in addFieldContainer.
     */
    private static Map<String, String> DATA_TYPE_MAP = new HashMap<>(16);

    /**
     * The custom parameter key whose value is the JSON array of column descriptions.
     */
    private static final String FIELD_PARAMS = "fieldParamMaps";

    static {
        DATA_TYPE_MAP.put("TEXT", "1030_S");
        DATA_TYPE_MAP.put("DATETIME", "1050_S");
        DATA_TYPE_MAP.put("NUMBER", "1010_S");
        DATA_TYPE_MAP.put("AMOUNT", "1020_S");
        DATA_TYPE_MAP.put("COMBO", "COMBO");
        DATA_TYPE_MAP.put("BASEDATA", "BASEDATA");
        DATA_TYPE_MAP.put("BOOLEAN", "BOOLEAN");
    }

    /**
     * 将当前实体注册为临时的表单元数据后，再进行表单客户化的初始化
     */
    public void initialize() {
        // 重写表格控件，用于反写字段开启"是否行号"属性
        this.rewriteEntryGrid();
    }

    /**
     * 加载一个自定义控件的元数据后，会触发此事件
     *
     * @param args 事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The parameters come from the show parameter carried by the event, because the column
        // layout is derived from them.
        FormShowParameter source = (FormShowParameter) args.getSource();
        Map<String, Object> params = source.getCustomParams();
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(params);
        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
        // Unlike rewriteEntryGridControl(), which passes 1 here, this path passes 0 to
        // setOrderAndFilter.
        entryAp.setShowSeq(true);
        entryAp.setOrderAndFilter(0);
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        // Only the generated "columns" of the control are sent, and they are attached to the
        // existing "entryentity" id.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * 需要获取最终实体元数据，如同时使用元数据、自定义实体，完成添加隐藏属性字段
     * @param args 实体
     */
    public void getEntityType(GetEntityTypeEventArgs args){
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The type is cloned so that the injected properties are added to a new type instead
            // of to the original one. If cloning fails, the method returns without setting a new
            // type, and the form keeps the original type with no dynamic fields.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取注入字段
        Map<String, Object> params = formShowParameter.getCustomParams();
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(params);
        // 默认注入
        EntryParamContainerBaseHelper.registProp(entryApBuildParam, (EntityType)newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);
    }

    /**
     * 在界面绑定视图数据之前触发<br>
     * 重新设置"entryentity"分录控件，使用自定义的动态分录<br>
     * 增加了行号、或者在setCellStyle方法之前使用，会重构分录控件<br>
     * 这里重写了一个动态分录控件
     * 对比{@link  DynamicEntryEdit#rewriteEntryGrid()}
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 重写控件
        Control oldGrid = this.getView().getControl("entryentity");
        // Passing the current control lets the new grid take over its existing columns and page
        // size.
        EntryGrid entryGrid = this.rewriteEntryGridControl(oldGrid);
        // 设置控件顺序
        this.setEntryGridControlIndex(entryGrid, this.getView());
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (!MapUtils.isEmpty(params) && params.containsKey(FIELD_PARAMS)) {
            List<Map<String, Object>> fieldParamMaps = SerializationUtils.fromJsonStringToList((String) params.get(FIELD_PARAMS), Map.class);
            if(CollectionUtils.isEmpty(fieldParamMaps)){
                return;
            }
            // Entries without "isFixed" count as false. Keys are lower-cased here in the same way
            // addFieldContainer lower-cases them when building the columns, so the column keys
            // match.
            List<String> fixedFields = fieldParamMaps.stream()
                    .filter(param -> MapUtils.getBoolean(param, "isFixed", Boolean.FALSE))
                    .map(param -> MapUtils.getString(param, "key").toLowerCase())
                    .collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(fixedFields)){
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                for (String key : fixedFields) {
                    entryGrid.setColumnProperty(key, "isFixed", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 重写表格控件
     */
    private void rewriteEntryGrid(){
        // 控件重写
        this.rewriteEntryGridControl();
        // 创建动态分录列，生成的每一列的例不同
        this.createDynamicEntryColumn();
    }

    /**
     * 创建动态分录列
     * 根据一个EntryParamContainer创建了一个Container
     */
    private void createDynamicEntryColumn() {
        Control rootControl = this.getView().getRootControl();
        EntryGrid oldGrid = (EntryGrid) BizDataBillEntryGridHelper.findControl(Collections.singletonList(rootControl), "entryentity");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 重构分录，注意找到父容器
        List<EntryParamContainer> entryApBuildParam = this.createEntryBuildParamForTabular(formShowParameter.getCustomParams());
        // The columns are rebuilt from the parameters, not copied from the new grid created just
        // before.
        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
        // 移除页面中的原分录
        oldGrid.getItems().clear();
        // 重新创建一个分录
        oldGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        // Each generated column control is given the current view before endInit finishes the
        // grid's setup.
        BizDataBillEntryGridHelper.setControlView(oldGrid.getItems(), this.getView());
        oldGrid.endInit();
    }


    /**
     * 重写分录控件
     * 根据一个EntryParamContainer创建了一个Container
     */
     private void rewriteEntryGridControl() {
         Container container = (Container) this.getControl(KEY_ENTRYENTITY_PARENT);
         FormShowParameter formShowParameter = getView().getFormShowParameter();
         List<EntryParamContainer> entryApBuildParam = this.createEntryBuildParamForTabular(formShowParameter.getCustomParams());
         EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
         // 显示行号
         entryAp.setShowSeq(true);
         // The grid is created with row numbers shown and with page splitting enabled.
         entryAp.setOrderAndFilter(1);
         SWCDynamicEntryGrid grid = new SWCDynamicEntryGrid();
         grid.setEntryKey("entryentity");
         grid.setKey("entryentity");
         grid.setSplitPage(true);
         grid.getItems().clear();
         grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
         BizDataBillEntryGridHelper.setControlView(grid.getItems(), this.getView());
         grid.setView(this.getView());
         grid.endInit();

         grid.endInit();

         // The new grid takes the place of the existing "entryentity" control. If no such control
         // exists, nothing is replaced, but the grid is still registered in the control index below.
         int index = BizDataBillEntryGridHelper.findControlIndex(container.getItems(), "entryentity");
         if (index >= 0) {
             container.getItems().set(index, grid);
         }

         this.getView().createControlIndex(Collections.singletonList(grid));
         // The grid's row configuration is initialised with an empty map.
         // 初始化表格列的行配置
         grid.initGridConfig(Maps.newHashMapWithExpectedSize(16));
    }


    /**
     * 创建动态分录参数容器，不同分录的参数不同
     * @return 实体对象
     */
    private List<EntryParamContainer> createEntryBuildParamForTabular(Map<String, Object> params) {
        List<EntryParamContainer> allContainer = new ArrayList<>(10);
        // 获取实体
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hpdi_dynamicentry", MetaCategory.Entity), MetaCategory.Entity);
        // 按照业务对象的分录实体，创建容器标签列
        addFieldContainer(allContainer, entityMetadata, params);
        // The list is empty when the parameters have no "fieldParamMaps" or it holds no entries.
        return allContainer;
    }

    /**
     * 重写表格控件
     *
     * @param oldGrid
     * @return
     */
    private EntryGrid rewriteEntryGridControl(Control oldGrid) {
        SWCDynamicEntryGrid entryGrid = new SWCDynamicEntryGrid();
        entryGrid.setView(this.getView());
        entryGrid.setKey("entryentity");
        entryGrid.setEntryKey("entryentity");
        entryGrid.setSplitPage(true);
        if (oldGrid == null) {
            // With no control supplied, the grid is looked up by key from the form root.
            oldGrid = this.findControl("entryentity");
        }
        // Page size and columns are copied only from an EntryGrid; otherwise the new grid starts
        // with no columns.
        if (oldGrid instanceof EntryGrid) {
            entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
        }
        return entryGrid;
    }

    /**
     * 在视图中找到Control
     *
     * @param key 控件的key
     * @return 返回查询到的控件
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return BizDataBillEntryGridHelper.findControl(root.getItems(), key);
    }

    /**
     * 设置表格控件的位置，用新控件替换父容器中相同KEY的原控件
     *
     * @param entryGrid 新控件
     * @param formView  视图
     */
    private void setEntryGridControlIndex(EntryGrid entryGrid, IFormView formView) {
        Container flexPanelAp = (Container) this.findControl(KEY_ENTRYENTITY_PARENT);
        if (flexPanelAp == null) {
            return;
        }
        List<Control> items = flexPanelAp.getItems();
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            // Every child keyed "entryentity" is replaced, so the grid put in earlier by
            // rewriteEntryGridControl() is replaced too.
            if ("entryentity".equals(item.getKey())) {
                flexPanelAp.getItems().set(i, entryGrid);
            }
        }
        // The control index is rebuilt over the whole container so that key lookups return the new
        // grid.
        formView.createControlIndex(flexPanelAp.getItems());
    }

    /**
     * 构建一个字段容器, 将后台获取到的字段属性映射到字段容器上，用于在客户端显示字段
     *
     * @param allContainer   容器
     * @param entityMetadata 实体
     */
    private void addFieldContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata, Map<String, Object> params) {
        // Without column descriptions, no containers are created, which leaves the grid with no
        // dynamic columns.
        if (MapUtils.isEmpty(params) || !params.containsKey(FIELD_PARAMS)) {
            return;
        }
        List<Map<String, Object>> fieldParamMaps = SerializationUtils.fromJsonStringToList((String) params.get(FIELD_PARAMS), Map.class);
        if(CollectionUtils.isEmpty(fieldParamMaps)){
            return;
        }
        for (Map<String, Object> itemMap : fieldParamMaps) {
            // 字段名称大写转小写
            itemMap.put("key", MapUtils.getString(itemMap, "key").toLowerCase());
            // 将类型转为actype
            String dataType = DATA_TYPE_MAP.getOrDefault(String.valueOf(itemMap.get("columnType")), "1030_S");
            // The default lock string is applied only when "lock" is absent; a "lock" key that is
            // present, even with a null value, is left unchanged.
            if(!itemMap.containsKey("lock")){
                itemMap.put("lock","new,edit,view,submit,audit");
            }
            // 选项数据转Pair类型
            if ("COMBO".equals(dataType)) {
                Object pairs = itemMap.get("pairs");
                if (null != pairs && pairs instanceof ArrayList<?>) {
                    List<Pair<Object, Object>> pairList = new ArrayList<>(10);
                    for (Map<String, Object> pairMap : (ArrayList<Map<String, Object>>) pairs) {
                        Pair<Object, Object> pair = new Pair<>(pairMap.get("key"), pairMap.get("value"));
                        pairList.add(pair);
                    }
                    // 需要转为数组，不可用list
                    itemMap.put("pairs", pairList.toArray(new Pair[0]));
                }
            }
            // 一个列对应一个Container,这里的容器可以自己创建，主要是通过Container提前要设置的有些属性
            FieldParamContainer itemContainer = BizDataBillEntryGridHelper.createContainer(dataType, entityMetadata, itemMap);
            // Hyperlink and hidden both default to false when they are not given.
            itemContainer.setHyperlink(MapUtils.getBoolean(itemMap, "isHyperLink", false));
            itemContainer.setHidden(MapUtils.getBoolean(itemMap, "hidden", false));
            ((List) allContainer).add(itemContainer);
        }
    }
}
