// Replacement for the maker's core bill edit plug-in base of the payroll apps: the platform's form plug-in as it is.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCCoreBaseBillEdit extends AbstractFormPlugin {
}
