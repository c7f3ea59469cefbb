// Stand-in for the platform's vector (icon button) control: clicked like any control.
package kd.bos.form.control;

public class Vector extends Control {
}
