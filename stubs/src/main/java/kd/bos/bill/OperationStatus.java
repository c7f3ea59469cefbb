// Stand-in for the platform's operation status of an opened bill form.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
