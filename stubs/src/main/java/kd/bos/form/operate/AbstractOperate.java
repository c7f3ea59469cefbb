// Stand-in for the platform's operation base: the options an operation carries.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    public abstract OperateOption getOption();
}
