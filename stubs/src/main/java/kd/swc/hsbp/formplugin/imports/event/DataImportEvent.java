// Replacement for the maker's import event: the uploaded file's header rows and the template check's result.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;

public class DataImportEvent extends EventObject {

    private final List<Map<Integer, String>> dataHead;
    private ValidateResults validateResults;

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead) {
        super(source);
        this.dataHead = dataHead;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }
}
