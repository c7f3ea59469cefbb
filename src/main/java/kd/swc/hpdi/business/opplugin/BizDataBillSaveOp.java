/*
 * Server-side plug-in of the business data bill's save and submit: the entries (hpdi_bizdatabillent)
 * whose ids the operation's "deleteentryids" option lists (comma-joined) are deleted.
 */
package kd.swc.hpdi.business.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BizDataBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String deleteEntryIds = getOption().getVariableValue("deleteentryids");
        if (deleteEntryIds == null || deleteEntryIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : deleteEntryIds.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        DeleteServiceHelper.delete("hpdi_bizdatabillent", new QFilter[] {new QFilter("id", "in", ids)});
    }
}
