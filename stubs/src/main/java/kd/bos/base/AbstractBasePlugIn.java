// Stand-in for the platform's base-data form plug-in base: a form plug-in with the base-data defaults.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
