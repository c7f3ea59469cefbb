// Replacement for the maker's import-template event: the workbook before it is written, or the finished download.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DownLoadTemplateEvent extends EventObject {

    private final transient SXSSFWorkbook wb;

    public DownLoadTemplateEvent(Object source) {
        this(source, null);
    }

    public DownLoadTemplateEvent(Object source, SXSSFWorkbook wb) {
        super(source);
        this.wb = wb;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }
}
