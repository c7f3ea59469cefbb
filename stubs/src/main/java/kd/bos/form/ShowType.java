// Stand-in for the platform's show types: where an opened form appears.
package kd.bos.form;

public enum ShowType {
    InContainer, MainNewTabPage, Modal
}
