// Stand-in for the platform's list view: a form that shows a page of its list entity's rows.
package kd.bos.mvc.list;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    private static final int PAGE_ROWS = 20;

    private final ListUserOption listUserOption = new ListUserOption();
    private DynamicObjectCollection rows;

    public ListView(FormShowParameter showParameter, FormView parentView, JSONObject meta) {
        super(showParameter, parentView, meta);
    }

    /** After the form's binding, the plug-ins may replace the data provider; then the first page loads. */
    @Override
    protected void bindData() {
        super.bindData();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        plugins.stream().filter(AbstractListPlugin.class::isInstance)
            .forEach(plugin -> ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        JSONObject list = meta.getJSONObject("list");
        provider.setEntityId(list.getString("entity"));
        provider.setColumns(getColumns());
        provider.setListUserOption(listUserOption);
        rows = provider.getData(0, PAGE_ROWS);
    }

    /** The list's columns: field names or dotted paths of the list entity. */
    public List<String> getColumns() {
        return meta.getJSONObject("list").getJSONArray("columns").toJavaList(String.class);
    }

    /** The rows of the page the list shows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }
}
