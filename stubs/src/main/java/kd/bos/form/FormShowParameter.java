// Stand-in for the platform's form show parameter: the form to open and its custom parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** Adds a plug-in class that the opened form runs besides those its metadata lists. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Adds all of these custom parameters. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    private String pageId;
    private String parentFormId;
    private String parentPageId;

    private static final java.util.concurrent.atomic.AtomicInteger PAGES = new java.util.concurrent.atomic.AtomicInteger();

    /** The page id of the view that opens with this parameter: given when first asked, kept by the view. */
    public String getPageId() {
        if (pageId == null) {
            pageId = "page" + PAGES.incrementAndGet();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    private final OpenStyle openStyle = new OpenStyle();
    private kd.bos.bill.OperationStatus status;
    private String caption;
    private CloseCallBack closeCallBack;
    private String identifyFormId;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The opener's callback, heard when this form closes. */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The id the platform knows this opened form by; the form id when none is set. */
    public String getIdentifyFormId() {
        return identifyFormId == null ? formId : identifyFormId;
    }
}
