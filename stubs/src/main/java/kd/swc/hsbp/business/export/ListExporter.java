// Replacement for the maker's list exporter: writes rows of cell values into the first sheet of a workbook.
package kd.swc.hsbp.business.export;

import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ListExporter {

    protected final SXSSFWorkbook wb = new SXSSFWorkbook(-1);

    public SXSSFWorkbook getWb() {
        return wb;
    }

    /** Writes the values, one cell each from the first column, into the row of this 0-based index. */
    public void writeLine(List<Object> row, int excelRowIndex) {
        SXSSFSheet sheet = wb.getSheetAt(0);
        SXSSFRow line = sheet.getRow(excelRowIndex) == null ? sheet.createRow(excelRowIndex) : sheet.getRow(excelRowIndex);
        for (int i = 0; i < row.size(); i++) {
            if (row.get(i) != null) {
                line.createCell(i).setCellValue(String.valueOf(row.get(i)));
            }
        }
    }
}
