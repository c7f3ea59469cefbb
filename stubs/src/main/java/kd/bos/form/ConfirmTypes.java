// Stand-in for the platform's confirm types: the kind of question a confirm asks.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
