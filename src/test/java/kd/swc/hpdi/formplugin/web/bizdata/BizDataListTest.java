/*
 * Tests the business-data lists hpdi_bizdata, hpdi_circlebizdata and hpdi_notcirclebizdata against
 * an in-memory store refilled before each test. User 1 is current and is granted only org 1 for
 * hpdi_bizdatabill. open passes custom params as key/value pairs, and inside opens the list as a
 * child of a plain page. Tests check which rows, columns, filter defaults and lookup candidates
 * appear, and what hyperlinks open. They also check how abandon, push to salary, rollback and
 * modify confirm, refuse or run, reading outcomes from the view's log. Mutex locks on rows 11–14
 * are released after every test.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;

class BizDataListTest {

    /**
     * Shared fragment for every permission row the tests add: each one is for user 1 under the
     * same app and permission item.
     */
    private static final String GRANT = "\"user\": 1, \"app\": \"0NXW1VOPH+QV\", \"permitem\": \"47150e89000000ac\"";

    @BeforeEach
    void store() {
        DataStore.clear();
        // Rows 11–14 make up the default list: 15 is in org 2 and 16 has bizdatarecord 1. Row 14
        // reaches person Wang only through relation 3, which is not the current version, and it
        // has no apply number. Only C11 has an operation-history row.
        DataStore.load("{\"bos_user\": [{\"id\": 1}, {\"id\": 2}], \"bos_org\": [{\"id\": 1}, {\"id\": 2}],"
            + " \"perm_orggrant\": [{\"id\": 1, " + GRANT + ", \"org\": 1, \"entity\": \"hpdi_bizdatabill\"}],"
            + " \"hrpi_person\": [{\"id\": 1, \"name\": \"Wang\", \"iscurrentversion\": \"1\"}, {\"id\": 2, \"name\": \"Zhao\", \"iscurrentversion\": \"1\"}],"
            + " \"hrpi_empposorgrel\": [{\"id\": 1, \"person\": 1, \"iscurrentversion\": \"1\"}, {\"id\": 2, \"person\": 2, \"iscurrentversion\": \"1\"},"
            + " {\"id\": 3, \"person\": 1, \"iscurrentversion\": \"0\"}],"
            + " \"hsbs_bizitem\": [{\"id\": 1, \"cycle\": \"0\"}, {\"id\": 2, \"cycle\": \"1\"}],"
            + " \"hsbs_bizdataobjrule\": [{\"id\": 51}], \"hsbs_bizitemgroup\": [{\"id\": 1, \"name\": \"G1\", \"modeltype\": \"1\", \"createorg\": 1,"
            + " \"bizdataobjrule\": 51, \"entryentity\": [{\"id\": 1, \"bizitem\": 1, \"usestatus\": \"1\"}]},"
            + " {\"id\": 2, \"name\": \"G2\", \"modeltype\": \"2\", \"createorg\": 1}, {\"id\": 3, \"name\": \"G3\", \"modeltype\": \"1\", \"createorg\": 2}],"
            + " \"hsbs_bizdatadim\": [{\"id\": 1, \"name\": \"D1\"}, {\"id\": 2, \"name\": \"D2\"}],"
            + " \"hpdi_bizdata\": ["
            + "{\"id\": 11, \"bizdatacode\": \"C11\", \"billtype\": \"1\", \"bizdatastatus\": \"1\", \"empposorgrel\": 1, \"bizitem\": 1, \"bizitemgroup\": 1, \"applyno\": \"B1\", \"creator\": 1, \"submitdate\": \"2026-01-05\", \"org\": 1, \"bizdatarecord\": 0},"
            + "{\"id\": 12, \"bizdatacode\": \"C12\", \"billtype\": \"1\", \"bizdatastatus\": \"4\", \"empposorgrel\": 2, \"bizitem\": 2, \"applyno\": \"B2\", \"creator\": 2, \"org\": 1, \"bizdatarecord\": 0},"
            + "{\"id\": 13, \"bizdatacode\": \"C13\", \"billtype\": \"1\", \"bizdatastatus\": \"3\", \"empposorgrel\": 2, \"bizitem\": 2, \"applyno\": \"B3\", \"creator\": 1, \"org\": 1, \"bizdatarecord\": 0},"
            + "{\"id\": 14, \"bizdatacode\": \"C14\", \"billtype\": \"2\", \"bizdatastatus\": \"7\", \"empposorgrel\": 3, \"bizitem\": 2, \"creator\": 1, \"org\": 1, \"bizdatarecord\": 0},"
            + "{\"id\": 15, \"bizdatacode\": \"C15\", \"billtype\": \"1\", \"bizdatastatus\": \"1\", \"empposorgrel\": 1, \"org\": 2, \"bizdatarecord\": 0},"
            + "{\"id\": 16, \"bizdatacode\": \"C16\", \"billtype\": \"1\", \"bizdatastatus\": \"1\", \"empposorgrel\": 1, \"org\": 1, \"bizdatarecord\": 1}],"
            + " \"hpdi_bizdatabill\": [{\"id\": 21, \"billno\": \"B1\", \"org\": 1, \"bizitemgroup\": 1}, {\"id\": 22, \"billno\": \"B2\", \"org\": 2}],"
            + " \"hpdi_bizdataoperatehis\": [{\"id\": 31, \"currentbizdatacode\": \"C11\"}]}");
        // User 1 created every row except 12, whose creator is user 2.
        RequestContext.get().setCurrUserId(1L);
    }

    @AfterEach
    void releaseLocks() {
        // Releases donothing_update locks on rows 11–14 that requireMutex or the modify operation
        // may have taken during a test.
        new BizDataUpdateHelper().releaseMutex("hpdi_bizdata", List.of(11L, 12L, 13L, 14L), "donothing_update");
    }

    private static ListView open(String form, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(form);
        // params alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and
        // a non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(parameter, null);
    }

    private static List<String> codes(ListView list) {
        // Rows are compared by bizdatacode, which differs for every row in the store.
        return list.getRows().stream().map(row -> row.getString("bizdatacode")).collect(Collectors.toList());
    }

    private static String last(FormView view, int back) {
        // back counts from the end: 1 is the newest entry and 2 the one before it. 2 is used where
        // an operation logs a further line after the one under test.
        return view.getLog().get(view.getLog().size() - back);
    }

    @Test
    void personColumnsAreFixedAndTheNonCyclicListHidesExpiryDate() {
        ListView notCircle = open("hpdi_notcirclebizdata");
        // The first column reports itself as fixed. hpdi_notcirclebizdata drops expirydate, while
        // hpdi_bizdata keeps it.
        assertTrue(notCircle.getListColumns().get(0).toString().endsWith("(fixed)"));
        assertFalse(notCircle.getColumns().contains("expirydate"));
        assertTrue(open("hpdi_bizdata").getColumns().contains("expirydate"));
    }

    @Test
    void rowsAreLimitedByRecordFlagOrgDataRuleSearchAndSharedServiceMenu() {
        assertEquals(List.of("C11", "C12", "C13", "C14"), codes(open("hpdi_bizdata")));
        ListView list = open("hpdi_bizdata");
        // Searching Wang keeps C11 but not C14, whose relation 3 to Wang is not current.
        list.search("empposorgrel.person.name", "Wang");
        assertEquals(List.of("C11"), codes(list));
        // With appid hstc and sourceSSCMenu true, only rows created by the current user 1 remain,
        // which drops C12.
        assertEquals(List.of("C11", "C13", "C14"), codes(open("hpdi_bizdata", "appid", "hstc", "sourceSSCMenu", "true")));
        // The data rule excludes statuses 3 and 4, which removes C13 and C12. The rule takes
        // effect for the next list opened.
        DataStore.load("{\"perm_datarule\": [{\"id\": 41, " + GRANT + ", \"entity\": \"hpdi_bizdata\", \"field\": \"bizdatastatus\","
            + " \"compare\": \"not in\", \"value\": \"3,4\"}]}");
        assertEquals(List.of("C11", "C14"), codes(open("hpdi_bizdata")));
    }

    @Test
    void filterDefaultsComeFromTheCondition() {
        // The condition's status, group name and submit-date range become filter defaults, in that
        // column order. Only C11 has status 1, group G1 and a submit date inside the range.
        ListView list = open("hpdi_bizdata", "condition", Map.of("bizdatastatus", 1, "bizitemgroup", "G1",
            "submitdate", List.of("2026-01-01", "2026-01-31")));
        assertEquals("[submitdate = [2026-01-01, 2026-01-31], bizdatastatus = [1], bizitemgroup.name = [G1], bizdatadim.name = []]",
            list.getFilterColumns().toString());
        assertEquals(List.of("C11"), codes(list));
    }

    @Test
    void groupAndDimensionLookupsOfferOnlyPermittedCandidates() {
        ListView list = open("hpdi_bizdata");
        // Only G1 is offered, in both the filter candidates and the id lookup. G3 was created by
        // org 2, and G2, though in org 1, is also left out.
        assertEquals(List.of("G1"), list.getFilterCandidates().get("bizitemgroup.name"));
        assertEquals(List.of("G1"), list.lookup("bizitemgroup.id", 0));
        // Every dimension is offered until a dimension grant exists. After the grant for dimension
        // 2, the same open list offers only D2, so the lookup reads grants each time it runs.
        assertEquals(List.of("D1", "D2"), list.lookup("bizdatadim.name", 0));
        DataStore.load("{\"perm_dimgrant\": [{\"id\": 42, " + GRANT + ", \"entity\": \"hpdi_bizdata\", \"bizdatadim\": 2}]}");
        assertEquals(List.of("D2"), list.lookup("bizdatadim.name", 0));
    }

    /** The list opened inside a plain page, with this isCloseBizDataBillShowF7. */
    private static ListView inside(FormView parent, String flag) {
        // With flag "0", closing the list also closes the parent page; with "1" the parent stays
        // open.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hpdi_bizdata");
        parameter.setCustomParam("isCloseBizDataBillShowF7", flag);
        parent.showForm(parameter);
        return (ListView) parent.getOpenChild();
    }

    private static FormView page() {
        FormShowParameter parameter = new FormShowParameter();
        // Opened without a parent; user 1 holds no grant on this form until a test loads one.
        parameter.setFormId("hpdi_bizdataoperatetip");
        return FormView.open(parameter, null);
    }

    @Test
    void closingTheListClosesItsParentUnlessOpenedAsLookup() {
        // Both flags are tried on fresh pages. Either way the list shows the four default rows
        // before it is closed.
        for (String flag : new String[] {"0", "1"}) {
            FormView parent = page();
            ListView list = inside(parent, flag);
            assertEquals(4, list.getRows().size());
            list.close();
            assertEquals("0".equals(flag), parent.isClosed());
        }
    }

    @Test
    void rowsWithOperationHistoryShowA() {
        ListView list = open("hpdi_bizdata");
        // Row 0 is C11, which has an operation-history row, so relationrecord shows A. Row 1 is
        // C12, which has none, so it shows null.
        assertEquals("A", list.getCell(0, "relationrecord"));
        assertNull(list.getCell(1, "relationrecord"));
    }

    @Test
    void applyNoLinkOpensTheBillReadOnlyAndRefusesAMissingBillOrAnOrgWithoutPermission() {
        ListView list = open("hpdi_bizdata");
        // Row 0's apply number B1 is bill 21 in org 1, which opens in VIEW status. Row 1's B2 is
        // bill 22 in org 2, which user 1 may not read, and row 2's B3 matches no bill. Both of
        // those clicks log an error.
        list.hyperLinkClick("applyno", 0);
        BaseShowParameter bill = (BaseShowParameter) list.getOpenChild().getFormShowParameter();
        assertEquals(List.of("hpdi_bizdatabill", 21L, OperationStatus.VIEW), List.of(bill.getFormId(), bill.getPkId(), bill.getStatus()));
        list.hyperLinkClick("applyno", 1);
        assertEquals("error 您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", last(list, 1));
        list.hyperLinkClick("applyno", 2);
        assertEquals("error 关联单据不存在", last(list, 1));
    }

    @Test
    void relationRecordLinkOpensTheRecordListOfThatCode() {
        ListView list = open("hpdi_bizdata");
        // The record list receives the clicked row's code as its condition.
        list.hyperLinkClick("relationrecord", 0);
        FormShowParameter records = list.getOpenChild().getFormShowParameter();
        assertEquals("hpdi_bizdatarecordlist", records.getFormId());
        assertEquals(Map.of("bizdatacode", "C11"), records.getCustomParam("condition"));
    }

    @Test
    void viewingOperationRecordsOpensTheLogForTheSelectedOrCurrentRows() {
        ListView list = open("hpdi_bizdata");
        // Selected rows 0 and 2 give codes C11 and C13. The showForm entry is second from the end
        // because another line is logged after it.
        list.selectRows(0, 2);
        list.invokeOperation("donothing_viewoprecord");
        assertEquals("showForm bos_list of hpdi_bizdataoperatelog {parentBillFormId=hpdi_bizdata, bizDataCodes=[C11, C13]}", last(list, 2));
        list.selectRows(1);
        // With row 1 selected, the row-level operation lists only C12.
        list.invokeOperation("listrow_viewoprecord");
        assertEquals("showForm bos_list of hpdi_bizdataoperatelog {parentBillFormId=hpdi_bizdata, bizDataCodes=[C12]}", last(list, 2));
    }

    @Test
    void dealDescriptionOpensTheTipForm() {
        ListView list = open("hpdi_bizdata");
        list.invokeOperation("dealdesc");
        assertEquals("hpdi_bizdataoperatetip", list.getOpenChild().getFormShowParameter().getFormId());
    }

    @Test
    void abandonAsksThenRunsAndRefusesWrongStatusOrLockedRows() {
        ListView list = open("hpdi_bizdata");
        // Rows 0 and 1 have statuses 1 and 4, and abandon accepts both. After Yes it runs as
        // doabandon in batches of 500 and reports success.
        list.selectRows(0, 1);
        list.invokeOperation("abandon");
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getLog().containsAll(List.of("operation doabandon {batchop_batchsize=500}", "success 废弃成功。")));
        // Row 2 has status 3, which abandon refuses with a tip.
        list.selectRows(2);
        list.invokeOperation("abandon");
        assertEquals("tip 仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。", last(list, 2));
        // Once row 11 is locked for donothing_update, abandon refuses it with a tip naming its ID.
        new BizDataUpdateHelper().requireMutex("hpdi_bizdata", List.of(11L), "donothing_update");
        list.selectRows(0);
        list.invokeOperation("abandon");
        assertTrue(last(list, 2).startsWith("tip 数据（ID：11）"));
    }

    @Test
    void pushToSalaryConfirmsCyclicItemsAndRefusesEmptyOrWrongStatus() {
        ListView list = open("hpdi_bizdata");
        // With no selection, an error is logged before any status check.
        list.invokeOperation("calsalary");
        assertEquals("error 请选择“业务数据”。", last(list, 2));
        // Row 2, with status 3, is refused.
        list.selectRows(2);
        list.invokeOperation("calsalary");
        assertTrue(last(list, 2).startsWith("error 仅支持"));
        // Row 3 (C14, status 7) is confirmed by a message box. Answering Yes runs calsalary with
        // after_confirm_callback=yes.
        list.selectRows(3);
        list.invokeOperation("calsalary");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("operation calsalary {after_confirm_callback=yes, batchop_batchsize=500}", last(list, 2));
        // Row 1 (C12) instead opens a confirm form that receives the selected ids. Returning
        // hpdi_bizdatacalsalary and then closing that form runs the same operation.
        list.selectRows(1);
        list.invokeOperation("calsalary");
        FormView confirm = list.getOpenChild();
        assertEquals(List.of(12L), confirm.getFormShowParameter().getCustomParam("ids"));
        confirm.returnDataToParent("hpdi_bizdatacalsalary");
        confirm.close();
        assertEquals("operation calsalary {after_confirm_callback=yes, batchop_batchsize=500}", last(list, 2));
    }

    @Test
    void rollbackAcceptsOnlyPushedRowsAfterAConfirm() {
        ListView list = open("hpdi_circlebizdata");
        // Selecting rows 0 and 2 together is refused with a tip. Row 2 alone passes: after Yes,
        // the operation line with its billFormId is third from the end and the success message
        // second.
        list.selectRows(0, 2);
        list.invokeOperation("circlerollback");
        assertEquals("tip 只能撤回业务数据状态为“已推送算薪”的数据。", last(list, 2));
        list.selectRows(2);
        list.invokeOperation("nocirclerollback");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("operation nocirclerollback {after_confirm_callback=yes, billFormId=hpdi_circlebizdata, batchop_batchsize=500}",
            last(list, 3));
        assertEquals("success 撤回成功。", last(list, 2));
    }

    @Test
    void abandonPushAndRollbackChangeTheStatusTheRefreshedListShows() {
        ListView list = open("hpdi_bizdata");
        list.selectRows(0);
        list.invokeOperation("abandon");
        list.answerConfirm(MessageBoxResult.Yes);
        list.selectRows(3);
        list.invokeOperation("calsalary");
        list.answerConfirm(MessageBoxResult.Yes);
        list.selectRows(2);
        list.invokeOperation("circlerollback");
        list.answerConfirm(MessageBoxResult.Yes);
        // Abandon turned row 0 from 1 to 5, push turned row 3 from 7 to 3, and rollback turned row
        // 2 from 3 to 7. Row 1 keeps 4, and the refreshed list shows all four.
        assertEquals(List.of("5", "4", "7", "3"), List.of(list.getCell(0, "bizdatastatus"), list.getCell(1, "bizdatastatus"),
            list.getCell(2, "bizdatastatus"), list.getCell(3, "bizdatastatus")));
        list.selectRows(0);
        // Row 0 now has status 5, so abandoning it again is refused.
        list.invokeOperation("abandon");
        assertEquals("tip 仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。", last(list, 2));
    }

    @Test
    void modifyLocksTheRowsOpensTheVerticalPageAndRefusesWhatItMayNotModify() {
        // update_count caps how many rows one modify may take, here 2, so three selected rows are
        // refused.
        ListView list = open("hpdi_bizdata", "update_count", 2);
        list.selectRows(0, 1, 3);
        list.invokeOperation("donothing_update");
        assertEquals("tip 一次仅支持修改不超过2条数据。", last(list, 2));
        // Rows 0 and 2 include status 3, which modify refuses.
        list.selectRows(0, 2);
        list.invokeOperation("donothing_update");
        assertTrue(last(list, 2).startsWith("tip 仅支持对业务数据状态"));
        // Rows 0 and 1 pass. The vertical modify page opens with the bill form id, the VERTICAL
        // type and the selected ids, and row 12 is then locked.
        list.selectRows(0, 1);
        list.invokeOperation("donothing_update");
        assertEquals("hpdi_verbizdatamodify", list.getOpenChild().getFormShowParameter().getFormId());
        assertEquals(Map.of("BILL_FORM_ID", "hpdi_bizdata", "BIZ_DATA_TYPE", "VERTICAL", "SELECT_DATA_IDS", List.of(11L, 12L)),
            list.getOpenChild().getFormShowParameter().getCustomParam("BIZ_DATA_INFO"));
        assertFalse(new BizDataUpdateHelper().checkMutex("hpdi_bizdata", List.of(12L)).isEmpty());
        // A second list sees row 12's lock and refuses to modify it.
        ListView second = open("hpdi_bizdata");
        second.selectRows(1);
        second.invokeOperation("donothing_update");
        assertTrue(last(second, 2).startsWith("tip 数据（ID：12）"));
        // Closing the modify page runs refresh on the list that opened it.
        list.getOpenChild().close();
        assertEquals("operation refresh {batchop_batchsize=500}", last(list, 1));
    }

    @Test
    void operationsRunInsideAPageOnlyWhileTheUserHoldsItsRights() {
        ListView list = inside(page(), "0");
        // Inside the page, rights are checked against the page's form. Without an org grant on
        // hpdi_bizdataoperatetip even refresh throws KDBizException, and loading that grant lets
        // it run.
        assertThrows(KDBizException.class, () -> list.invokeOperation("refresh"));
        DataStore.load("{\"perm_orggrant\": [{\"id\": 43, " + GRANT + ", \"org\": 1, \"entity\": \"hpdi_bizdataoperatetip\"}]}");
        list.invokeOperation("refresh");
        assertEquals("operation refresh {batchop_batchsize=500}", last(list, 1));
    }
}
