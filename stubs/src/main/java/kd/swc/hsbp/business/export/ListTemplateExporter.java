// Replacement for the maker's import-template exporter: lays out the template sheet, its dropdowns, and stores the file.
package kd.swc.hsbp.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

/**
 * The sheet, named after the entry: row 0 the template caption, row 1 the warning notes, row 2 the column
 * keys (hidden), then the header rows (a required column's header starts with "*", a field's annotation is
 * the header cell's comment), then the data rows.
 */
public class ListTemplateExporter extends ListExporter {

    private static final int FIX_HEAD_HEIGHT = 3;

    private final SXSSFSheet sheet;
    private final int dataStartRow;
    private final int lastDataRow;

    public ListTemplateExporter(List<EntryColumnContainer> containers, EntityType entryType, ImportConfig importConfig) {
        sheet = wb.createSheet(entryType.getDisplayName().getLocaleValue());
        sheet.createRow(0).createCell(0).setCellValue(importConfig.getTemplateCaption());
        sheet.createRow(1).createCell(0).setCellValue(importConfig.getTemplateWarningInfo());
        SXSSFRow keyRow = sheet.createRow(2);
        keyRow.setZeroHeight(true);
        SXSSFRow headRow = sheet.createRow(FIX_HEAD_HEIGHT);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        Map<String, String> annotations = importConfig.getFieldAnnotation();
        for (int i = 0; i < containers.size(); i++) {
            EntryColumnContainer container = containers.get(i);
            DynamicProperty property = entryType.getProperty(container.getKey());
            boolean mustInput = property != null && property.isMustInput()
                && (importConfig.getNotMustInputFields() == null || !importConfig.getNotMustInputFields().contains(container.getKey()));
            keyRow.createCell(i).setCellValue(container.getKey());
            Cell head = headRow.createCell(i);
            head.setCellValue((mustInput ? "*" : "") + container.getHeader().getLocaleValue());
            String annotation = annotations == null ? null : annotations.get(container.getKey());
            if (annotation != null) {
                ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
                anchor.setCol1(i);
                anchor.setCol2(i + 3);
                anchor.setRow1(FIX_HEAD_HEIGHT);
                anchor.setRow2(FIX_HEAD_HEIGHT + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(wb.getCreationHelper().createRichTextString(annotation));
                head.setCellComment(comment);
            }
            sheet.setColumnHidden(i, !container.isVisible());
        }
        dataStartRow = FIX_HEAD_HEIGHT + SWCExportEntryHelper.calcSheetHeadHeight(containers);
        lastDataRow = dataStartRow + Math.max(importConfig.getMaxRowCount(), 1000) - 1;
    }

    /** A dropdown per column key: its values go to a hidden sheet, and the column's data cells must pick one. */
    public void addConstraintInfo(Map<String, String[]> constraints) {
        SXSSFRow keyRow = sheet.getRow(2);
        SXSSFSheet lists = null;
        int listColumn = 0;
        for (Map.Entry<String, String[]> constraint : constraints.entrySet()) {
            int column = -1;
            for (Cell cell : keyRow) {
                if (constraint.getKey().equals(cell.getStringCellValue())) {
                    column = cell.getColumnIndex();
                }
            }
            if (column < 0 || constraint.getValue() == null || constraint.getValue().length == 0) {
                continue;
            }
            if (lists == null) {
                lists = wb.createSheet("dropdown");
                wb.setSheetHidden(wb.getSheetIndex(lists), true);
            }
            String[] values = constraint.getValue();
            for (int i = 0; i < values.length; i++) {
                SXSSFRow row = lists.getRow(i) == null ? lists.createRow(i) : lists.getRow(i);
                row.createCell(listColumn).setCellValue(values[i]);
            }
            String letter = org.apache.poi.ss.util.CellReference.convertNumToColString(listColumn);
            DataValidationHelper helper = sheet.getDataValidationHelper();
            sheet.addValidationData(helper.createValidation(
                helper.createFormulaListConstraint("dropdown!$" + letter + "$1:$" + letter + "$" + values.length),
                new CellRangeAddressList(dataStartRow, lastDataRow, column, column)));
            listColumn++;
        }
    }

    /** Stores the workbook as <fileName>.xlsx in the file service and returns its path there. */
    public String flush(MainEntityType entityType, String fileName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            wb.write(bytes);
            wb.close();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write the template", e);
        }
        String path = "/" + entityType.getName() + "/" + System.nanoTime() + "/" + fileName + ".xlsx";
        return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(bytes.toByteArray()));
    }
}
