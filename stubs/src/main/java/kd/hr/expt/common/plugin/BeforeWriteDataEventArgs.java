// Replacement for the maker's HR export event before rows are written: the column captions and the cells of each row.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {

    private final List<KeyValue> fieldCaptions;
    private final List<List<Object>> listDataRows;
    private final ConcurrentHashMap<String, Object> customParams;

    public BeforeWriteDataEventArgs(List<KeyValue> fieldCaptions, List<List<Object>> listDataRows,
            ConcurrentHashMap<String, Object> customParams) {
        this.fieldCaptions = fieldCaptions;
        this.listDataRows = listDataRows;
        this.customParams = customParams;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }
}
