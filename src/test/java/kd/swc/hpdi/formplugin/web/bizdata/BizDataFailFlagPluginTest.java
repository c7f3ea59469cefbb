/*
 * Tests the dialog that counts and records a fail flag for rows of a business-data bill. Each test
 * loads bill 100 with four entry rows, opens it as user 7 and selects three of those rows.
 * openDialog then shows hpdi_bizdatafailflag from that bill, with or without the SWC security
 * flag, and returns the opened child. Tests read the dialog's labels, its return data after the
 * save operation, and the bill's log.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

class BizDataFailFlagPluginTest {

    /**
     * The parent bill, reopened before each test; every dialog is opened from it.
     */
    private FormView bill;

    @BeforeEach
    void openBillWithSelectedRows() {
        DataStore.clear();
        // Entry rows 1 and 3 have dataapprovestatus 1, row 2 has 0 and row 4 has none.
        DataStore.load("{\"bos_user\": [{\"id\": 7, \"name\": \"Li\"}],"
            + " \"hsbs_bizdataobjrule\": [{\"id\": 8, \"isdefault\": true}], \"hsbs_bizitemgroup\": [{\"id\": 9, \"modeltype\": \"2\"}],"
            + " \"hpdi_bizdatabill\": [{\"id\": 100, \"bizitemgroup\": 9}],"
            + " \"hpdi_bizdatabillent\": [{\"id\": 1, \"bizdatabillid\": 100, \"dataapprovestatus\": \"1\"},"
            + " {\"id\": 2, \"bizdatabillid\": 100, \"dataapprovestatus\": \"0\"}, {\"id\": 3, \"bizdatabillid\": 100, \"dataapprovestatus\": \"1\"},"
            + " {\"id\": 4, \"bizdatabillid\": 100}]}");
        RequestContext.get().setCurrUserId(7L);
        BaseShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hpdi_bizdatabill");
        parameter.setPkId(100L);
        bill = FormView.open(parameter, null);
        // Indexes are zero-based, so entries 2, 3 and 4 are the ones selected.
        bill.<EntryGrid>getControl("entryentity").selectRows(1, 2, 3);
    }

    private FormView openDialog(boolean flagged) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_bizdatafailflag");
        if (flagged) {
            // Without this flag the dialog is refused, getOpenChild returns null, and the bill
            // logs why.
            SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
        }
        bill.showForm(parameter);
        return bill.getOpenChild();
    }

    @Test
    void countsSelectedAndFlaggedRowsOfTheParent() {
        FormView dialog = openDialog(true);

        // Of the three selected entries only entry 3 has status 1, so one is flagged. The other
        // two count as not flagged, including entry 4, which has no status.
        assertEquals("3", dialog.<Label>getControl("totalnum").getText());
        assertEquals("1", dialog.<Label>getControl("flagnum").getText());
        assertEquals("2", dialog.<Label>getControl("noflagnum").getText());
    }

    @Test
    void dialogOpenedWithoutTheSecurityFlagDoesNotOpen() {
        assertEquals(null, openDialog(false));
        assertTrue(bill.getLog().get(bill.getLog().size() - 1).startsWith("hpdi_bizdatafailflag not opened"));
    }

    @Test
    void saveReturnsReasonPrefixedWithUserNameAndCloses() {
        FormView dialog = openDialog(true);
        dialog.getModel().setValue("approvedesc", "wrong amount");

        dialog.invokeOperation("dosave");

        // The reason is prefixed with the current user's name and a full-width colon: Li + ： +
        // wrong amount. The parent's log records the same map when the dialog closes.
        assertEquals(Map.of("approvedesc", "Li：wrong amount"), dialog.getReturnData());
        assertTrue(dialog.isClosed());
        assertTrue(bill.getLog().contains("closed hpdi_bizdatafailflag, returned {approvedesc=Li：wrong amount}"));
    }

    @Test
    void unknownUserLeavesTheNameEmpty() {
        // User 8 has no bos_user row, so the prefix is just the colon.
        RequestContext.get().setCurrUserId(8L);
        FormView dialog = openDialog(true);
        dialog.getModel().setValue("approvedesc", "wrong amount");

        dialog.invokeOperation("dosave");

        assertEquals(Map.of("approvedesc", "：wrong amount"), dialog.getReturnData());
    }
}
