package kd.swc.hpdi.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.xdb.util.Pair;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;

import org.apache.commons.collections4.MapUtils;

/**
 * Builds the column containers of the runtime entry grids and finds controls in a control tree.
 */
public class BizDataBillEntryGridHelper {

    private BizDataBillEntryGridHelper() {
    }

    /**
     * The column container of a type code (1030_S text, 1050_S date, 1010_S number, 1020_S amount,
     * COMBO, BASEDATA, BOOLEAN) with the settings of the map, read at once: key, name, lock,
     * mustInput, width, and by type maxLength, minDate/maxDate, scaleLimit, pairs, baseEntityId.
     */
    public static FieldParamContainer createContainer(String dataType, EntityMetadata entityMetadata, Map<String, Object> param) {
        FieldParamContainer container;
        switch (dataType) {
            case "1030_S":
                TextFieldParamContainer text = new TextFieldParamContainer();
                text.setMaxLength(MapUtils.getIntValue(param, "maxLength"));
                container = text;
                break;
            case "1050_S":
                container = new FieldParamContainer("datetime");
                container.setMinDate(MapUtils.getString(param, "minDate"));
                container.setMaxDate(MapUtils.getString(param, "maxDate"));
                break;
            case "1010_S":
            case "1020_S":
                container = new FieldParamContainer("1010_S".equals(dataType) ? "decimal" : "amount");
                container.setScale(MapUtils.getInteger(param, "scaleLimit"));
                break;
            case "COMBO":
                container = new FieldParamContainer("combo");
                container.setPairs((Pair<?, ?>[]) param.get("pairs"));
                break;
            case "BASEDATA":
                container = new FieldParamContainer("basedata");
                container.setBaseEntityId(MapUtils.getString(param, "baseEntityId"));
                break;
            case "BOOLEAN":
                container = new FieldParamContainer("boolean");
                break;
            default:
                throw new IllegalArgumentException("no column type " + dataType);
        }
        container.setKey(MapUtils.getString(param, "key"));
        container.setName(MapUtils.getString(param, "name"));
        container.setLock(MapUtils.getString(param, "lock"));
        container.setMustInput(MapUtils.getBoolean(param, "mustInput"));
        container.setWidth(MapUtils.getString(param, "width"));
        return container;
    }

    /** The first control of this key, searching the items and, depth first, what their containers hold; or null. */
    public static Control findControl(List<Control> items, String key) {
        for (Control item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
            if (item instanceof Container) {
                Control found = findControl(((Container) item).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The index of the first of these items with this key, or -1. */
    public static int findControlIndex(List<Control> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Gives each control the view it belongs to. */
    public static void setControlView(List<Control> items, IFormView view) {
        items.forEach(item -> item.setView(view));
    }
}
