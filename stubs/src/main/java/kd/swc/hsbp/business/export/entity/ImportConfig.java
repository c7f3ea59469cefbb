// Replacement for the maker's import-template configuration: type, sizes, captions, file name and notes.
package kd.swc.hsbp.business.export.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImportConfig {

    public enum ImportType {
        Complete
    }

    private ImportType importType;
    private int headHeight;
    private int rowCount;
    private int maxRowCount;
    private String templateCaption;
    private String modelName;
    private String templateFileName;
    private String templateWarningInfo = "";
    private Map<String, String> fieldAnnotation = new HashMap<>();
    private Set<String> notMustInputFields = new HashSet<>();

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }

    public Map<String, String> getFieldAnnotation() {
        return fieldAnnotation;
    }

    public void setFieldAnnotation(Map<String, String> fieldAnnotation) {
        this.fieldAnnotation = fieldAnnotation;
    }

    public Set<String> getNotMustInputFields() {
        return notMustInputFields;
    }

    public void setNotMustInputFields(Set<String> notMustInputFields) {
        this.notMustInputFields = notMustInputFields;
    }
}
