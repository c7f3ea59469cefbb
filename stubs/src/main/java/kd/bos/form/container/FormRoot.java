// Stand-in for the platform's form root: the container at the top of a form's control tree.
package kd.bos.form.container;

public class FormRoot extends Container {
}
