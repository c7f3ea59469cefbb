// Stand-in for the platform's spreadsheet row handler: told the row count, then handed each row with its cell texts.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    private int rowCount;

    public abstract void handleRow(ParsedRow row);

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /** A row of the sheet: its 0-based number and its cell texts by 0-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
