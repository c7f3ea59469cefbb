// Stand-in for the platform's form view: opens a form with its plug-ins and records what they ask of it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Meta;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final FormView parentView;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private IDataModel model;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter showParameter, FormView parentView, JSONObject meta) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.meta = meta;
    }

    /**
     * Opens a form as the platform does: creates the plug-ins its metadata lists, runs preOpenForm,
     * creates or loads the data (a BaseShowParameter's pkId names a stored record) and binds it. A form
     * whose opening a plug-in cancels comes back closed, its log saying why.
     */
    public static FormView open(FormShowParameter parameter, FormView parentView) {
        JSONObject meta = Meta.read(parameter.getFormId());
        FormView view = meta.containsKey("list")
            ? new ListView(parameter, parentView, meta) : new FormView(parameter, parentView, meta);
        JSONArray pluginNames = meta.getJSONArray("plugins");
        for (Object className : pluginNames == null ? List.of() : pluginNames) {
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
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? EntityMetadataCache.getDataEntityType(parameter.getFormId()).createInstance()
            : DataStore.load(parameter.getFormId(), pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + parameter.getFormId() + " with id " + pk);
        }
        view.model = new FormDataModel(data);
        view.bindData();
        return view;
    }

    protected void bindData() {
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(event));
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

    /** The control of this key that the form's metadata lists, or null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        JSONObject kinds = meta.getJSONObject("controls");
        if (!controls.containsKey(key) && kinds != null && kinds.containsKey(key)) {
            String kind = kinds.getString(key);
            Control control = "label".equals(kind) ? new Label() : "entrygrid".equals(kind) ? new EntryGrid() : new Control();
            control.setKey(key);
            controls.put(key, control);
        }
        return (T) controls.get(key);
    }

    /** Every control of the form, in layout order. */
    public List<Control> getControls() {
        JSONObject kinds = meta.getJSONObject("controls");
        List<Control> all = new ArrayList<>();
        for (String key : kinds == null ? List.<String>of() : kinds.keySet()) {
            all.add(getControl(key));
        }
        return all;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        log("showForm " + parameter.getFormId() + " " + parameter.getCustomParams());
        children.add(open(parameter, this));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnDataToParent " + data);
    }

    @Override
    public void close() {
        closed = true;
        log("close");
        if (parentView != null) {
            parentView.log("closed " + showParameter.getFormId() + (returnData == null ? "" : ", returned " + returnData));
        }
    }

    /** The user runs an operation: the host has no server-side work for it, so it succeeds as it is. */
    public void invokeOperation(String operateKey) {
        log("operation " + operateKey);
        AfterDoOperationEventArgs event = new AfterDoOperationEventArgs(this, operateKey);
        plugins.forEach(plugin -> plugin.afterDoOperation(event));
    }

    /** The last form this one opened that is still open, or null. */
    public FormView getOpenChild() {
        FormView child = children.isEmpty() ? null : children.get(children.size() - 1);
        return child == null || child.closed ? null : child;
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
