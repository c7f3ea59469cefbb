// Stand-in for the platform's runtime form metadata: the form's layout items, built afresh from metadata/<number>.json.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Meta;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    /**
     * One item per control of the form's metadata, in layout order: kind "field" gives a FieldAp,
     * "fieldset" a FieldsetPanelAp, any other a plain ControlAp.
     */
    public FormMetadata(String number) {
        JSONObject meta = Meta.read(number);
        addItems(meta.getJSONObject("controls"), meta.getJSONObject("orderAndFilter"));
    }

    /** The items of a layout level, each followed by those it holds; an "entrygrid" is an EntryAp with its orderAndFilter. */
    private void addItems(JSONObject controls, JSONObject orderAndFilter) {
        for (Map.Entry<String, Object> control : controls == null ? List.<Map.Entry<String, Object>>of() : controls.entrySet()) {
            String kind = String.valueOf(control.getValue());
            ControlAp<?> item = "field".equals(kind) ? new FieldAp() : "fieldset".equals(kind) ? new FieldsetPanelAp() : new ControlAp<>();
            if ("entrygrid".equals(kind)) {
                kd.bos.metadata.form.control.EntryAp entry = new kd.bos.metadata.form.control.EntryAp();
                entry.setOrderAndFilter(orderAndFilter == null ? 0 : orderAndFilter.getIntValue(control.getKey()));
                item = entry;
            }
            item.setId(control.getKey());
            item.setKey(control.getKey());
            item.setName(new LocaleString(control.getKey()));
            items.add(item);
            if (control.getValue() instanceof JSONObject) {
                addItems((JSONObject) control.getValue(), orderAndFilter);
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
