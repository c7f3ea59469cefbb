// Stand-in for the platform's multi-select base-data field editor: its lookup listeners and whether it must be filled.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String toString() {
        return super.toString() + (mustInput ? " (must input)" : "");
    }
}
