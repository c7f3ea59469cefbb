// Stand-in for the platform's query data set: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {

    private final RowMeta rowMeta;
    private final List<Row> rows;

    public DataSet(String[] fieldNames, List<Row> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Each row's values by field name, in field order. */
    public List<Map<String, Object>> toMaps() {
        return rows.stream().map(Row::values).toList();
    }

    public void close() {
    }
}
