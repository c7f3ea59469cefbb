// Replacement for the maker's base list plug-in of the payroll apps: the platform's list plug-in as it is.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
