// Stand-in for the platform's server-side operation plug-in base: the operation's option and its transaction hook.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runs in the operation's transaction, before the data is written. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
