// Stand-in for the SDK's import-extension arguments: the bill, the employee filter and the rows being filled.
package kd.sdk.swc.hpdi.common.events.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BizDataBillEntryImportArgs {

    private DynamicObject bizDataBill;
    private QFilter empFilter;
    private DynamicObjectCollection empCol;

    public DynamicObject getBizDataBill() {
        return bizDataBill;
    }

    public void setBizDataBill(DynamicObject bizDataBill) {
        this.bizDataBill = bizDataBill;
    }

    public QFilter getEmpFilter() {
        return empFilter;
    }

    public void setEmpFilter(QFilter empFilter) {
        this.empFilter = empFilter;
    }

    public DynamicObjectCollection getEmpCol() {
        return empCol;
    }

    public void setEmpCol(DynamicObjectCollection empCol) {
        this.empCol = empCol;
    }
}
