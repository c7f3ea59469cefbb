// Stand-in for the platform's form view: opens a form with its plug-ins and records what they ask of it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.host.Meta;
import kd.bos.mvc.cache.PageCache;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final FormView parentView;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());
    private IDataModel model;
    private Object returnData;
    private boolean closed;
    private FormRoot root;
    private ConfirmCallBackListener pendingConfirm;
    private final String pageId;
    private final IPageCache pageCache;
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    protected FormView(FormShowParameter showParameter, FormView parentView, JSONObject meta) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.meta = meta;
        // the page id the parameter carries (an opener may have read it before showForm)
        this.pageId = showParameter.getPageId();
        this.pageCache = new PageCache(pageId);
    }

    /**
     * Opens a form as the platform does: creates the plug-ins its metadata lists (and those the show
     * parameter adds), runs preOpenForm, initialize, registerListener, getEntityType and
     * loadCustomControlMetas, creates or loads the data (a BaseShowParameter's pkId names a stored
     * record) and binds it. A form whose opening a plug-in cancels comes back closed, its log saying why.
     */
    public static FormView open(FormShowParameter parameter, FormView parentView) {
        JSONObject meta = Meta.read(parameter.getFormId());
        if (meta.getBooleanValue("bill") && parameter instanceof BaseShowParameter && !(parameter instanceof kd.bos.bill.BillShowParameter)) {
            parameter = asBill((BaseShowParameter) parameter);
        }
        FormView view = meta.containsKey("list") || parameter instanceof ListShowParameter
            ? new ListView(parameter, parentView, meta) : new FormView(parameter, parentView, meta);
        parameter.setPageId(view.pageId);
        if (parentView != null) {
            parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
            parameter.setParentPageId(parentView.pageId);
        }
        List<Object> pluginNames = new ArrayList<>(meta.containsKey("plugins") ? meta.getJSONArray("plugins") : List.of());
        pluginNames.addAll(parameter.getCustPlugins());
        for (Object className : pluginNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(String.valueOf(className))
                    .getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.closed = true;
            view.log("not opened: " + preOpen.getCancelMessage());
            if (parentView != null) {
                parentView.log(parameter.getFormId() + " not opened: " + preOpen.getCancelMessage());
            }
            return view;
        }
        VIEWS.put(view.pageId, view);
        EventObject event = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(plugin -> plugin.registerListener(event));
        MainEntityType type = EntityMetadataCache.getDataEntityType(meta.containsKey("list") ? parameter.getFormId()
            : meta.getString("entity") == null ? parameter.getFormId() : meta.getString("entity"));
        for (AbstractFormPlugin plugin : view.plugins) {
            GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
            plugin.getEntityType(args);
            type = args.getNewEntityType() == null ? type : args.getNewEntityType();
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        view.plugins.forEach(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> view.updateControlMetadata(String.valueOf(item.get("id")), item));
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? type.createInstance() : DataStore.load(parameter.getFormId(), pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + parameter.getFormId() + " with id " + pk);
        }
        if (data.getDynamicObjectType() != type) {
            data = retyped(data, type);
        }
        // A copy (custom parameter "iscopy" with a stored record) is new data holding the record's values.
        boolean copy = pk != null && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
        FormDataModel model = new FormDataModel(copy ? copyOf(data) : data);
        model.setChangeListener(args -> view.plugins.forEach(plugin -> plugin.propertyChanged(args)));
        view.model = model;
        if (copy) {
            view.plugins.forEach(plugin -> plugin.afterCopyData(event));
        } else if (pk == null) {
            view.plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        }
        view.bindData();
        // What the plug-ins set while the form opened is its starting state, not a user's change.
        model.setDataChanged(false);
        return view;
    }

    /** A bill form opens with a bill show parameter holding what the given one holds. */
    private static kd.bos.bill.BillShowParameter asBill(BaseShowParameter parameter) {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(parameter.getFormId());
        bill.setPkId(parameter.getPkId());
        bill.getCustomParams().putAll(parameter.getCustomParams());
        bill.setStatus(parameter.getStatus());
        bill.setCaption(parameter.getCaption());
        bill.setCloseCallBack(parameter.getCloseCallBack());
        bill.getOpenStyle().setShowType(parameter.getOpenStyle().getShowType());
        return bill;
    }

    /** The object's values (and its entry rows') in an object of the given type, as far as the type has them. */
    private static DynamicObject retyped(DynamicObject stored, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        DynamicObject data = type.createInstance();
        for (IDataEntityProperty property : stored.getDynamicObjectType().getProperties()) {
            if (type.getProperty(property.getName()) instanceof EntryProp) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                stored.getDynamicObjectCollection(property.getName()).forEach(row -> rows.add(retyped(row, rows.getDynamicObjectType())));
            } else if (type.getProperty(property.getName()) != null) {
                data.set(property.getName(), stored.get(property.getName()));
            }
        }
        return data;
    }

    /** The values of an object and of its entry rows, without their keys. */
    private static DynamicObject copyOf(DynamicObject source) {
        DynamicObject copy = source.getDynamicObjectType().createInstance();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                source.getDynamicObjectCollection(property.getName())
                    .forEach(row -> copy.getDynamicObjectCollection(property.getName()).add(copyOf(row)));
            } else if (!"id".equals(property.getName())) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        return copy;
    }

    protected void bindData() {
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        new ArrayList<>(controls.values()).stream().filter(control -> control instanceof EntryGrid && ((EntryGrid) control).hasDataBindListeners())
            .forEach(grid -> ((EntryGrid) grid).bindData(1));
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    /** The user turns an entry grid to this page: the grid reads and shows it. */
    public void pageEntryGrid(String key, int pageIndex) {
        this.<EntryGrid>getControl(key).bindData(pageIndex);
        log("page " + key + " " + pageIndex);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public FormView getParentView() {
        return parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The control of this key: the one the form's metadata lists (or a plug-in's control metadata
     * added), unless a plug-in's onGetControl hands another; null for a key the form does not know.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        JSONObject kinds = meta.getJSONObject("controls");
        if (!controls.containsKey(key)) {
            Object layout = layoutOf(kinds, key);
            String kind = layout instanceof JSONObject ? "container" : layout == null ? null : String.valueOf(layout);
            Control control = kind == null ? null : "label".equals(kind) ? new Label() : "entrygrid".equals(kind) ? new EntryGrid()
                : "container".equals(kind) || "fieldset".equals(kind) ? new Container() : "field".equals(kind) ? new FieldEdit() : "vector".equals(kind) ? new Vector()
                : "treeview".equals(kind) ? new TreeView() : "search".equals(kind) ? new Search()
                : "basedata".equals(kind) ? new BasedataEdit() : "mulbasedata".equals(kind) ? new kd.bos.form.field.MulBasedataEdit() : "progressbar".equals(kind) ? new kd.bos.form.control.ProgressBar() : "upload".equals(kind) ? new kd.bos.form.control.Upload() : "toolbar".equals(kind) ? new kd.bos.form.control.Toolbar() : new Control();
            if (control != null) {
                control.setKey(key);
                control.setView(this);
            }
            OnGetControlArgs args = new OnGetControlArgs(key, control);
            plugins.forEach(plugin -> plugin.onGetControl(args));
            if (args.getControl() == null) {
                return null;
            }
            args.getControl().setView(this);
            controls.put(key, args.getControl());
            if (layout instanceof JSONObject && args.getControl() instanceof Container) {
                ((JSONObject) layout).keySet().forEach(child -> ((Container) args.getControl()).getItems().add(getControl(child)));
            }
        }
        return (T) controls.get(key);
    }

    /** A control's kind in the form's metadata, nested containers searched too; a container's is the object of its children. */
    private static Object layoutOf(JSONObject kinds, String key) {
        if (kinds == null || kinds.containsKey(key)) {
            return kinds == null ? null : kinds.get(key);
        }
        for (Object value : kinds.values()) {
            Object found = value instanceof JSONObject ? layoutOf((JSONObject) value, key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The form's root: the controls the form's metadata lists at the top, holding the nested ones. */
    @Override
    public Control getRootControl() {
        if (root == null) {
            root = new FormRoot();
            root.setKey(showParameter.getFormId());
            root.setView(this);
            JSONObject kinds = meta.getJSONObject("controls");
            for (String key : kinds == null ? List.<String>of() : kinds.keySet()) {
                root.getItems().add(getControl(key));
            }
        }
        return root;
    }

    /** Every control of the form, in layout order. */
    public List<Control> getControls() {
        JSONObject kinds = meta.getJSONObject("controls");
        List<Control> all = new ArrayList<>();
        for (String key : kinds == null ? List.<String>of() : kinds.keySet()) {
            all.add(getControl(key));
        }
        controls.values().stream().filter(control -> !all.contains(control)).forEach(all::add);
        return all;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        log("showForm " + parameter.getFormId() + (bill.equals(parameter.getFormId()) ? "" : " of " + bill) + " " + parameter.getCustomParams());
        children.add(open(asBill(parameter), this));
    }

    /** A stored record of a bill form (metadata "bill") shown through a plain BaseShowParameter opens as that bill. */
    private static FormShowParameter asBill(FormShowParameter parameter) {
        if (!(parameter instanceof BaseShowParameter) || parameter instanceof kd.bos.bill.BillShowParameter
            || !Meta.read(parameter.getFormId()).getBooleanValue("bill")) {
            return parameter;
        }
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(parameter.getFormId());
        bill.setPkId(((BaseShowParameter) parameter).getPkId());
        bill.setStatus(parameter.getStatus());
        bill.setCaption(parameter.getCaption());
        bill.setCloseCallBack(parameter.getCloseCallBack());
        bill.getOpenStyle().setShowType(parameter.getOpenStyle().getShowType());
        bill.getCustomParams().putAll(parameter.getCustomParams());
        return bill;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnDataToParent " + data);
    }

    @Override
    public void close() {
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            log("close cancelled");
            return;
        }
        closed = true;
        log("close");
        if (parentView != null) {
            parentView.log("closed " + showParameter.getFormId() + (returnData == null ? "" : ", returned " + returnData));
            CloseCallBack callBack = showParameter.getCloseCallBack();
            if (callBack != null) {
                // The opener's plug-in named by the callback (the instance or its class name) hears the close.
                ClosedCallBackEvent event = new ClosedCallBackEvent(parentView, callBack.getActionId(), returnData);
                parentView.plugins.stream().filter(plugin -> callBack.getPlugin() == plugin
                    || plugin.getClass().getName().equals(callBack.getPlugin())).forEach(plugin -> plugin.closedCallBack(event));
            }
        }
        // The closed page is released: its plug-ins free what they hold.
        EventObject release = new EventObject(this);
        plugins.forEach(plugin -> plugin.pageRelease(release));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * The user runs an operation: beforeDoOperation may cancel it; the host does the work of a bill's
     * save and of a list's status change, has none for others, so it succeeds as it is, and
     * afterDoOperation hears the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof IListView) {
            before.setListSelectedData(((IListView) this).getSelectedRows());
        }
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            log("operation " + operateKey + " cancelled");
            result.setSuccess(false);
            return result;
        }
        log("operation " + operateKey + (option.getVariables().isEmpty() ? "" : " " + option.getVariables()));
        if (meta.getBooleanValue("bill") && model != null && List.of("save", "submit", "submitandeffect").contains(operateKey)) {
            saveBill(operateKey, option);
        }
        if (this instanceof ListView) {
            ((ListView) this).changeStatus(operateKey);
        }
        AfterDoOperationEventArgs event = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(event));
        if ("close".equals(operateKey) && !closed) {
            close();
        }
        return result;
    }

    /**
     * A bill's save (or submit): the operation plug-ins its metadata lists ("opplugins") run in the
     * transaction, then the bill is written to the store; the rows of an entry that its metadata keeps
     * as rows of another entity ("entity") are written into their stored rows there.
     */
    private void saveBill(String operateKey, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        JSONArray opPlugins = meta.getJSONArray("opplugins");
        for (Object className : opPlugins == null ? List.of() : opPlugins) {
            try {
                kd.bos.entity.plugin.AbstractOperationServicePlugIn opPlugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn)
                    Class.forName(String.valueOf(className)).getDeclaredConstructor().newInstance();
                opPlugin.setOption(option);
                opPlugin.beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operateKey, new DynamicObject[] {data}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + className, e);
            }
        }
        DataStore.save(getEntityId(), data);
        JSONObject entries = meta.getJSONObject("entries");
        for (String entryKey : entries == null ? List.<String>of() : entries.keySet()) {
            String entity = entries.getJSONObject(entryKey).getString("entity");
            for (DynamicObject row : entity == null ? List.<DynamicObject>of() : data.getDynamicObjectCollection(entryKey)) {
                writeInto(entity, row);
            }
        }
    }

    /** An edited row: its fields of the same name go into its stored row of the entity, saved when one differs there. */
    private static void writeInto(String entity, DynamicObject row) {
        DynamicObject stored = DataStore.load(entity, row.getPkValue());
        boolean edited = false;
        for (IDataEntityProperty property : stored == null ? List.<IDataEntityProperty>of() : stored.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!(property instanceof EntryProp) && !"id".equals(name) && row.containsProperty(name)
                && !Objects.equals(FormDataModel.key(stored.get(name)), FormDataModel.key(row.get(name)))) {
                stored.set(name, row.get(name));
                edited = true;
            }
        }
        if (edited) {
            DataStore.save(entity, stored);
        }
    }

    /** The view's services: its plug-ins (FormViewPluginProxy) besides those every view offers. */
    @Override
    public <T> T getService(Class<T> type) {
        return type == kd.bos.form.plugin.FormViewPluginProxy.class
            ? type.cast(new kd.bos.form.plugin.FormViewPluginProxy(plugins))
            : type == kd.bos.form.IClientViewProxy.class ? type.cast(clientViewProxy) : IFormView.super.getService(type);
    }

    /** What the plug-ins sent to the client; each action is recorded in the view's log too. */
    private final kd.bos.form.IClientViewProxy clientViewProxy = new kd.bos.form.IClientViewProxy() {
        private final List<String> actions = new ArrayList<>();

        @Override
        public void addAction(String action, Object param) {
            actions.add(action + " " + param);
            log("client " + action + " " + param);
        }

        @Override
        public List<String> getActions() {
            return actions;
        }
    };

    @Override
    public void addClientCallBack(String callBack) {
        log("client callback " + callBack);
    }

    @Override
    public String getEntityId() {
        return meta.getString("entity") == null ? showParameter.getFormId() : meta.getString("entity");
    }

    @Override
    public void showMessage(String message) {
        log("message " + message);
    }

    /** The client downloads the file at this address; the host records it. */
    @Override
    public void download(String url) {
        log("download " + url);
    }

    /** Keeps the show parameter's current custom parameters for the page's later requests; the host records it. */
    @Override
    public void cacheFormShowParameter() {
        log("cacheFormShowParameter");
    }

    /** Pushes what a plug-in did to another view's client; the host records it. */
    @Override
    public void sendFormAction(IFormView view) {
        log("sendFormAction " + view.getFormShowParameter().getFormId());
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        FormView view = VIEWS.get(pageId);
        return view == null || view.closed ? null : view;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.setVisible(visible);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.setEnable(enable);
            }
        }
    }

    /** Makes the given controls (and those they hold) findable by key. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            control.setView(this);
            if (control instanceof EntryGrid && controls.get(control.getKey()) instanceof EntryGrid && controls.get(control.getKey()) != control) {
                ((EntryGrid) control).takeDataBindListeners((EntryGrid) controls.get(control.getKey()));
            }
            if (control instanceof BasedataEdit && controls.get(control.getKey()) instanceof BasedataEdit && controls.get(control.getKey()) != control) {
                ((BasedataEdit) control).takeBeforeF7SelectListeners((BasedataEdit) controls.get(control.getKey()));
            }
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** Sends a control's metadata to the client: a new key becomes a container of the form. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
        if (!controls.containsKey(key) && getControl(key) == null) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this);
            controls.put(key, container);
        }
        log("control metadata " + key + " " + (metadata.containsKey("columns") ? metadata.get("columns") : metadata));
    }

    /** The control metadata that plug-ins sent to the client, by key. */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    /** Asks the user; the answer (answerConfirm) reaches the listener's plug-in, or every plug-in when it names none. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        log("confirm " + options + " " + message + (detail == null ? "" : " (" + detail + ")"));
    }

    /** The user answers the open confirm: Yes for OK. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open");
        }
        pendingConfirm = null;
        log("answer " + result);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        plugins.stream().filter(plugin -> listener.getPlugin() == null || plugin == listener.getPlugin())
            .forEach(plugin -> plugin.confirmCallBack(event));
    }

    @Override
    public void showErrorNotification(String message) {
        log("error " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log("tip " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, type, listener);
        log("confirm buttons " + btnNameMaps);
    }

    /** Row -> field key -> whether the field is enabled on that row, as the plug-ins set it. */
    private final Map<Integer, Map<String, Boolean>> rowEnable = new java.util.TreeMap<>();

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnable.computeIfAbsent(rowIndex, row -> new LinkedHashMap<>()).put(key, enable);
        }
        log("setEnable " + enable + " row " + rowIndex + " " + String.join(",", keys));
    }

    /** Whether the field is enabled on the row: as a plug-in last set it there, else as its control is. */
    public boolean isEnable(String key, int rowIndex) {
        Boolean enable = rowEnable.getOrDefault(rowIndex, Map.of()).get(key);
        Control control = getControl(key);
        return enable != null ? enable : control == null || control.isEnable();
    }

    @Override
    public void updateView(String key) {
        log("updateView " + key);
    }

    /**
     * The user opens the lookup (F7) of a base-data field: its editor's listeners may add filters;
     * the filters and the names of the referenced rows that pass them are recorded.
     */
    public List<String> lookup(String fieldKey) {
        return lookup(fieldKey, 0);
    }

    /** The lookup of a base-data field, on this row (of the grid) for an entry field. */
    public List<String> lookup(String fieldKey, int row) {
        IDataEntityProperty property = model.getProperty(fieldKey);
        String baseEntityId = property instanceof kd.bos.entity.property.MulBasedataProp
            ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter list = ShowFormHelper.createShowListForm(baseEntityId, property instanceof kd.bos.entity.property.MulBasedataProp, 0);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(fieldKey), property, row, list);
        this.<BasedataEdit>getControl(fieldKey).fireBeforeF7Select(event);
        List<String> names = new ArrayList<>();
        if (event.isCancel()) {
            log("lookup " + fieldKey + " cancelled");
            return names;
        }
        // the lookup list's filters, the field's own filter and those the listeners added
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(this.<BasedataEdit>getControl(fieldKey).getQFilter());
        filters.addAll(event.getCustomQFilters());
        filters.removeIf(java.util.Objects::isNull);
        DataStore.query(baseEntityId, "name", filters.toArray(new QFilter[0]), null)
            .forEach(found -> names.add(found.getString("name")));
        log("lookup " + fieldKey + (row == 0 ? "" : " row " + row) + (list.isMultiSelect() ? "" : " (single)")
            + (list.getCustomParams().isEmpty() ? "" : " " + list.getCustomParams()) + " " + filters + ": " + names);
        return names;
    }

    /** The last form this one opened that is still open, or null. */
    public FormView getOpenChild() {
        FormView child = children.isEmpty() ? null : children.get(children.size() - 1);
        return child == null || child.closed ? null : child;
    }

    /** The open form this one shows in its container of this key (the last opened there), or null. */
    public FormView getOpenChildIn(String containerKey) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            if (!child.closed && containerKey.equals(child.showParameter.getOpenStyle().getTargetKey())) {
                return child;
            }
        }
        return null;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** What the plug-ins asked of this view, in order. */
    public List<String> getLog() {
        return log;
    }

    protected void log(String line) {
        log.add(line);
    }
}
