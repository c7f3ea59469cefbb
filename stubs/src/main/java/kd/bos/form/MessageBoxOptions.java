// Stand-in for the platform's message box options: which buttons a confirm offers.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
