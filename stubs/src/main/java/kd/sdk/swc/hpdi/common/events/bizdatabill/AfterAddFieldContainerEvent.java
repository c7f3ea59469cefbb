// Stand-in for the maker's SDK event of the bill entry grid's extension point: the columns, order, select list and template notes an extension may change.
package kd.sdk.swc.hpdi.common.events.bizdatabill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AfterAddFieldContainerEvent {

    private Map<String, Object> customParams = new HashMap<>();
    private String bizDataDefaultOrderBy;
    private List<String> selectProps = new ArrayList<>();
    private List<Map<String, Object>> fieldParamMaps = new ArrayList<>();
    private List<Map<String, Object>> stdFieldParamMaps = new ArrayList<>();
    private String templateWarningInfo;
    private Map<String, String> fieldAnnotation = new HashMap<>();
    private Set<String> hideFields = new HashSet<>();

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getBizDataDefaultOrderBy() {
        return bizDataDefaultOrderBy;
    }

    public void setBizDataDefaultOrderBy(String bizDataDefaultOrderBy) {
        this.bizDataDefaultOrderBy = bizDataDefaultOrderBy;
    }

    public List<String> getSelectProps() {
        return selectProps;
    }

    public void setSelectProps(List<String> selectProps) {
        this.selectProps = selectProps;
    }

    public List<Map<String, Object>> getFieldParamMaps() {
        return fieldParamMaps;
    }

    public void setFieldParamMaps(List<Map<String, Object>> fieldParamMaps) {
        this.fieldParamMaps = fieldParamMaps;
    }

    public List<Map<String, Object>> getStdFieldParamMaps() {
        return stdFieldParamMaps;
    }

    public void setStdFieldParamMaps(List<Map<String, Object>> stdFieldParamMaps) {
        this.stdFieldParamMaps = stdFieldParamMaps;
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

    public Set<String> getHideFields() {
        return hideFields;
    }

    public void setHideFields(Set<String> hideFields) {
        this.hideFields = hideFields;
    }
}
