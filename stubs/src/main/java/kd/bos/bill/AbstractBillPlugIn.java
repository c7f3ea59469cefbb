// Stand-in for the platform's bill form plug-in base: a form plug-in with the bill defaults.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
