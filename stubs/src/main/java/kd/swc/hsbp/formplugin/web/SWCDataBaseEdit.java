// Stand-in for the maker's base-data edit plug-in base: the platform's base-data plug-in, passed through.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class SWCDataBaseEdit extends AbstractBasePlugIn {
}
