// Stand-in for the platform's fieldset panel layout metadata: a titled group of fields.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Container> {
}
