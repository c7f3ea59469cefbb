// Stand-in for the platform's form control: a keyed element of a form view.
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The control's state as the stand-in host prints it. */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + key;
    }
}
