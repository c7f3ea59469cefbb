// Replacement for the maker's import validation result: its error level and whether a check failed.
package kd.swc.hsbp.business.imports;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResults {

    private final ErrorLevel errorLevel;
    private boolean failed;

    public ValidateResults(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void failed() {
        failed = true;
    }

    public boolean isSuccess() {
        return !failed;
    }
}
