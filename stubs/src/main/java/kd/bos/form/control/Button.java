// Stand-in for the platform's button control: a control whose click listeners hear the user's click.
package kd.bos.form.control;

public class Button extends Control {
}
