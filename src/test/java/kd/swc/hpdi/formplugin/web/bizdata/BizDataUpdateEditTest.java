/*
 * Tests the vertical and horizontal batch modify pages. A page is opened with a BIZ_DATA_INFO
 * parameter that names the source entity, the layout type, the selected ids and, for the
 * horizontal layout, the item ids. Each test reloads DATA and then drives the page through the
 * helpers: open, row, edit and lastLog. lastLog reads the newest log entry, where validation
 * errors, save results and confirms appear. The tests cover loading, per-cell and per-row
 * validation, saving with ok, cancel, the close confirm, release of the row lock, and the lookups.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** The modify pages hpdi_verbizdatamodify and hpdi_horbizdatamodify. */
class BizDataUpdateEditTest {

    /**
     * Item 21 limits currency to 1 and 2 and has an earliest date. Item 22 has a scale limit of 1,
     * and item 23 a length limit of 4. Group 31 has currencyfilltype "1" and group 32 has "2".
     * Rows 41 to 43 serve the vertical page. Rows 51 and 52 belong to record 50 and row 61 to
     * record 60, which serve the horizontal page.
     */
    private static final String DATA = """
        {"bd_currency": [{"id": 1, "name": "CNY", "amtprecision": 2}, {"id": 2, "name": "JPY", "amtprecision": 0},
           {"id": 3, "name": "USD", "amtprecision": 2}],
         "hsbs_calfrequency": [{"id": 11, "name": "M"}],
         "hsbs_datatype": [{"id": 1010}, {"id": 1020}, {"id": 1030}],
         "hsbs_bizitem": [
           {"id": 21, "number": "B001", "name": "Pay", "datatype": 1020, "currency": [1, 2], "earliestdate": "2026-01-01"},
           {"id": 22, "number": "B002", "name": "Hours", "datatype": 1010, "scalelimit": 1},
           {"id": 23, "number": "B003", "name": "Note", "datatype": 1030, "datalength": 4}],
         "hsbs_bizitemgroup": [
           {"id": 31, "currencyfilltype": "1", "entryentity": [{"id": 1, "bizitem": 21}, {"id": 2, "bizitem": 22}, {"id": 3, "bizitem": 23}]},
           {"id": 32, "currencyfilltype": "2", "entryentity": [{"id": 4, "bizitem": 21}]}],
         "hpdi_bizdata": [
           {"id": 41, "bizdatacode": "C41", "bizitemgroup": 31, "bizitem": 21, "value": "100.50", "currency": 1, "effectivedate": "2026-01-01", "expirydate": "2026-06-30"},
           {"id": 42, "bizdatacode": "C42", "bizitemgroup": 31, "bizitem": 22, "value": "8.5", "effectivedate": "2026-01-01"},
           {"id": 43, "bizdatacode": "C43", "bizitemgroup": 32, "bizitem": 21, "value": "60", "currency": 1, "effectivedate": "2026-02-01"},
           {"id": 51, "bizdatacode": "C51", "bizitemgroup": 31, "bizitem": 21, "value": "200", "currency": 1, "bizdatarecord": 50},
           {"id": 52, "bizdatacode": "C52", "bizitemgroup": 31, "bizitem": 22, "value": "3.5", "currency": 1, "bizdatarecord": 50},
           {"id": 61, "bizdatacode": "C61", "bizitemgroup": 31, "bizitem": 21, "value": "300", "currency": 1, "bizdatarecord": 60}]}
        """;

    @BeforeEach
    void load() {
        DataStore.clear();
        DataStore.load(DATA);
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open(String formId, String billFormId, String type, List<Long> ids, List<Long> items) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        // Map.of rejects null values, so the vertical page is given an empty item list rather than
        // null.
        parameter.setCustomParam("BIZ_DATA_INFO", Map.of("BILL_FORM_ID", billFormId, "BIZ_DATA_TYPE", type, "SELECT_DATA_IDS", ids, "itemIdList", items));
        return FormView.open(parameter, null);
    }

    private static FormView vertical() {
        // Selects rows 41 to 43 directly from hpdi_bizdata. Row 43 is in group 32 while the other
        // two are in group 31.
        return open("hpdi_verbizdatamodify", "hpdi_bizdata", "VERTICAL", List.of(41L, 42L, 43L), List.of());
    }

    private static FormView horizontal() {
        // Selects records 50 and 60. Items 21 to 23 become one column each.
        return open("hpdi_horbizdatamodify", "hpdi_bizdatarecord", "HORIZONTAL", List.of(50L, 60L), List.of(21L, 22L, 23L));
    }

    private static DynamicObject row(FormView view, int index) {
        return view.getModel().getEntryRowEntity("entryentity", index);
    }

    private static String lastLog(FormView view) {
        // This throws if nothing has been logged yet, so it is only called after an action that
        // logs.
        return view.getLog().get(view.getLog().size() - 1);
    }

    private static void edit(FormView view, int row, String field, Object value) {
        // setValue writes to the current entry row, so the row must be selected first.
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        view.getModel().setValue(field, value);
    }

    @Test
    void verticalPageShowsTheSelectedDataWithCurrencyOpenOnlyForAmountItemsOfFreeGroups() {
        FormView view = vertical();

        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("C41", row(view, 0).getString("bizdatacode"));
        assertEquals("100.50", row(view, 0).getString("value"));
        assertEquals(1L, row(view, 0).getLong("currency.id"));
        assertEquals("2026-01-01", SWCDateTimeUtils.format(row(view, 0).getDate("effectivedate")));
        // The header shows group 31 even though row 43 is in group 32.
        assertEquals(31L, view.getModel().getDataEntity().getLong("bizitemgroup.id"));
        assertTrue(view.isEnable("currency", 0));
        // Row 1 holds item 22, which has no currencies. Row 2 holds item 21, but it is in group
        // 32, which has fill type "2", so currency stays closed there too.
        assertFalse(view.isEnable("currency", 1));
        assertFalse(view.isEnable("currency", 2));
    }

    @Test
    void horizontalPageShowsOneRowPerRecordAndOneColumnPerItem() {
        FormView view = horizontal();

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Item columns are keyed by the lower-cased item number, so B001 becomes b001. Record 50
        // fills b001 from row 51 and b002 from row 52, and record 60 has only b001.
        assertEquals("200", row(view, 0).getString("b001"));
        assertEquals("3.5", row(view, 0).getString("b002"));
        assertEquals("300", row(view, 1).getString("b001"));
        assertTrue(view.isEnable("currency", 0) && view.isEnable("currency", 1));
    }

    @Test
    void editedCellsAreCheckedAgainstTheirItem() {
        FormView view = vertical();
        edit(view, 0, "value", "abc");
        // Each edit is checked as soon as it is set, and the newest message names the item by its
        // name.
        assertEquals("error “Pay”的值须为数字。", lastLog(view));
        edit(view, 0, "value", "1.234");
        // The value 1.234 has 3 decimals, but CNY allows 2.
        assertEquals("error 金额的小数位数超过币别“CNY”的精度2位。", lastLog(view));
        edit(view, 1, "value", "8.55");
        // Item 22 has a scale limit of 1, so 8.55 with two decimals is refused.
        assertEquals("error “Hours”最多保留1位小数。", lastLog(view));
        edit(view, 0, "effectivedate", "2025-12-01");
        assertTrue(lastLog(view).startsWith("error 生效日期须在业务项目“Pay”的最早日期2026-01-01"));
        edit(view, 0, "expirydate", "2025-11-01");
        // 2025-11-01 is earlier than either effective date the row could hold at this point,
        // whether 2026-01-01 or the rejected 2025-12-01.
        assertEquals("error 失效日期不能早于生效日期。", lastLog(view));

        FormView circle = open("hpdi_verbizdatamodify", "hpdi_circlebizdata", "VERTICAL", List.of(41L), List.of());
        // On the cyclic entity the field is updateexpirydate. Here 2025-12-31 falls before row
        // 41's effective date of 2026-01-01.
        edit(circle, 0, "updateexpirydate", "2025-12-31");
        assertEquals("error 修改失效日期不能早于生效日期。", lastLog(circle));

        FormView hor = horizontal();
        edit(hor, 0, "b003", "too long");
        // "too long" has 8 characters, and item 23 allows 4.
        assertEquals("error “Note”的长度不能超过4。", lastLog(hor));
    }

    @Test
    void okSavesTheRowsWithBaseDataIdsAndDates() {
        FormView view = vertical();
        edit(view, 0, "value", "120");
        // Currency is set by id and is saved as a base-data reference, which is checked through
        // currency.id. The value 120 has no decimals, so JPY's precision of 0 is met.
        edit(view, 0, "currency", 2L);
        edit(view, 0, "effectivedate", "2026-02-01");

        view.<Toolbar>getControl("toolbarap").itemClick("ok");

        DynamicObject saved = DataStore.load("hpdi_bizdata", 41L);
        assertEquals("120", saved.getString("value"));
        assertEquals(2L, saved.getLong("currency.id"));
        assertEquals("2026-02-01", SWCDateTimeUtils.format(saved.getDate("effectivedate")));
        assertEquals("ok", view.getReturnData());
        assertEquals("success 保存成功。", lastLog(view));
        // ok saves the rows and sets the return data, but it leaves the page open.
        assertFalse(view.isClosed());
    }

    @Test
    void okOnTheCyclicListSavesTheUpdateExpiryDateAsTheExpiryDate() {
        FormView circle = open("hpdi_verbizdatamodify", "hpdi_circlebizdata", "VERTICAL", List.of(41L), List.of());
        edit(circle, 0, "updateexpirydate", "2026-03-31");

        circle.<Toolbar>getControl("toolbarap").itemClick("ok");

        assertEquals("success 保存成功。", lastLog(circle));
        // The cyclic page copies updateexpirydate into the stored expirydate.
        assertEquals("2026-03-31", SWCDateTimeUtils.format(DataStore.load("hpdi_bizdata", 41L).getDate("expirydate")));
    }

    @Test
    void okWithABadRowShowsItsErrorsAndSavesNothing() {
        FormView view = horizontal();
        edit(view, 0, "b001", "250");
        edit(view, 1, "b001", "1.5");
        edit(view, 1, "currency", 2L);

        view.<Toolbar>getControl("toolbarap").itemClick("ok");

        // Row 1 is record 60, which holds datum C61. The value 1.5 does not fit JPY's precision of
        // 0. The row's error is prefixed with the datum code, and the whole save is refused, so
        // row 0's 250 is not written either.
        assertEquals("error C61：金额的小数位数超过币别“JPY”的精度0位。", lastLog(view));
        assertEquals("200", DataStore.load("hpdi_bizdata", 51L).getString("value"));
        assertEquals(null, view.getReturnData());
    }

    @Test
    void horizontalOkWritesEachItemColumnBackToItsData() {
        FormView view = horizontal();
        edit(view, 0, "b002", "4.5");

        view.<Toolbar>getControl("toolbarap").itemClick("ok");

        assertEquals("4.5", DataStore.load("hpdi_bizdata", 52L).getString("value"));
        // Only row 52 stands behind column b002, so row 51 keeps its value.
        assertEquals("200", DataStore.load("hpdi_bizdata", 51L).getString("value"));
    }

    @Test
    void cancelReturnsCancelAndCloses() {
        FormView view = vertical();

        view.<Toolbar>getControl("toolbarap").itemClick("cancel");

        assertEquals("cancel", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void closingWithUnsavedEditsAsksFirst() {
        FormView view = vertical();
        edit(view, 0, "value", "101");

        view.close();
        assertFalse(view.isClosed());
        // A close with unsaved edits first shows a confirm with buttons 6 and 7. Only the Yes
        // answer finishes the close.
        assertTrue(view.getLog().contains("confirm buttons {6=直接退出, 7=返回编辑}"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());

        FormView untouched = vertical();
        untouched.close();
        assertTrue(untouched.isClosed());
    }

    @Test
    void releasingThePageFreesTheLockOnItsRows() {
        BizDataUpdateHelper lock = new BizDataUpdateHelper();
        // The test takes the lock itself, the way the record list does before it opens this page.
        // The page's own request for the same rows must then fail.
        assertTrue(lock.requireMutex("hpdi_bizdata", List.of(41L, 42L), "donothing_update"));
        FormView view = open("hpdi_verbizdatamodify", "hpdi_bizdata", "VERTICAL", List.of(41L, 42L), List.of());
        assertFalse(lock.requireMutex("hpdi_bizdata", List.of(42L), "donothing_update"));

        // Closing the page releases the lock on its rows, so the next request succeeds.
        view.close();

        assertTrue(lock.requireMutex("hpdi_bizdata", List.of(41L, 42L), "donothing_update"));
        // The lock is released here so it does not outlast the test.
        lock.releaseMutex("hpdi_bizdata", List.of(41L, 42L), "donothing_update");
    }

    @Test
    void lookupsAreSingleSelectAndCurrencyOffersOnlyTheItemsCurrencies() {
        FormView view = vertical();
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);

        // Row 0 holds item 21, so the currency lookup is filtered to its currencies 1 and 2, and
        // USD is left out. It allows a single selection.
        assertEquals(List.of("CNY", "JPY"), view.lookup("currency", 0));
        assertTrue(lastLog(view).startsWith("lookup currency (single) [id in [1, 2]]"));
        assertEquals(List.of("M"), view.lookup("calfrequency", 0));
        assertTrue(lastLog(view).startsWith("lookup calfrequency (single)"));
    }

    @Test
    void changingTheCurrencyRechecksTheAmountsDecimals() {
        FormView view = vertical();
        edit(view, 0, "currency", 2L);
        // Changing the currency rechecks the row's existing amount. 100.50 has two decimals, but
        // JPY allows 0. The message gives the row as 1-based and the field by its key.
        assertEquals("error 第1行“value”：金额的小数位数超过币别“JPY”的精度0位。", lastLog(view));

        FormView hor = horizontal();
        edit(hor, 0, "b001", "200.5");
        edit(hor, 0, "currency", 2L);
        // On the horizontal page the message names the column by the item number B001 rather than
        // by the field key.
        assertEquals("error 第1行“B001”：金额的小数位数超过币别“JPY”的精度0位。", lastLog(hor));
    }
}
