// Replacement for the maker's HR list export: exports a list's rows through the export plug-ins its list metadata names.
package kd.hr.expt;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.host.Meta;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class HRListExporter {

    /** Decimal places of an exported number unless a plug-in sets others. */
    private static final int DEFAULT_PRECISION = 10;

    private HRListExporter() {
    }

    /**
     * Exports the rows the list shows: the plug-ins hear afterQueryData for the queried rows, then
     * beforeWriteData for the column captions and the cells (numbers as NumberPrecision), with the custom
     * parameters carried from one to the other. The written rows go to the list's log; they are returned.
     */
    public static List<List<Object>> export(ListView list) {
        JSONArray names = Meta.read(list.getBillFormId()).getJSONObject("list").getJSONArray("exportplugins");
        List<HRExportPlugin> plugins = new ArrayList<>();
        for (Object name : names == null ? List.of() : names) {
            try {
                plugins.add((HRExportPlugin) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create export plug-in " + name, e);
            }
        }
        List<DynamicObject> queried = new ArrayList<>(list.getRows());
        AfterQueryDataEventArgs query = new AfterQueryDataEventArgs(queried, new ConcurrentHashMap<>());
        plugins.forEach(plugin -> plugin.afterQueryData(query));
        List<KeyValue> captions = new ArrayList<>();
        for (String column : list.getColumns()) {
            IListColumn shown = list.getListColumns().stream().filter(c -> column.equals(c.getListFieldKey())).findFirst().orElse(null);
            captions.add(new KeyValue(column, shown == null || shown.getCaption() == null ? column : shown.getCaption().getLocaleValue()));
        }
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject row : queried) {
            List<Object> cells = new ArrayList<>();
            for (KeyValue caption : captions) {
                Object value = row.get(caption.key);
                cells.add(value instanceof BigDecimal ? new NumberPrecision(DEFAULT_PRECISION, null, true, (BigDecimal) value) : value);
            }
            rows.add(cells);
        }
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(captions, rows, query.getCustomParams());
        plugins.forEach(plugin -> plugin.beforeWriteData(write));
        List<String> header = new ArrayList<>();
        captions.forEach(caption -> header.add(caption.value));
        list.getLog().add("export " + header);
        for (List<Object> cells : rows) {
            List<String> texts = new ArrayList<>();
            cells.forEach(cell -> texts.add(cell instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(cell) : String.valueOf(cell)));
            list.getLog().add("export row " + texts);
        }
        return rows;
    }
}
