// Stand-in for the platform's plug-in proxy of a form view: the plug-in instances the form runs.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<? extends IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return List.copyOf(plugIns);
    }
}
