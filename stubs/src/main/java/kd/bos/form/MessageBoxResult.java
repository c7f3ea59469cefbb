// Stand-in for the platform's message box result: the button the user pressed.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
