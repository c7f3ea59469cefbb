// Replacement for the maker's SDK event of a business-data list hyperlink click: the view and the click.
package kd.sdk.swc.hpdi.common.events.bizdata;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;

public class BizDataHyperLinkClickArgs {

    private IFormView view;
    private HyperLinkClickArgs args;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public HyperLinkClickArgs getArgs() {
        return args;
    }

    public void setArgs(HyperLinkClickArgs args) {
        this.args = args;
    }
}
