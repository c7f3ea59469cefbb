/*
 * Tests the toolbar operations of the wide record list for group 10: abandon, push to salary,
 * no-loop rollback, batch modify and operation records. It also tests the filter defaults taken
 * from the host's condition and the dimension lookup. Each test selects rows by index and invokes
 * an operation. It then checks the list's log through logged, where tips, errors, confirms, the
 * operations run and the forms shown are recorded. In the shared data row 0 (201) can be
 * abandoned, pushed and modified, row 1 (202) can be rolled back but not pushed, and row 2 is
 * refused by batch modify.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.host;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.list;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;

class BizDataRecordListTest {

    private static ListView wideList() {
        return list(host(Map.of("bizitemgroup", "10")));
    }

    @Test
    void abandonAsksThenAbandonsAndRefreshes() {
        ListView list = wideList();
        list.selectRows(0);
        list.invokeOperation("abandon");
        // Abandon only asks at first. It does not run until the answer is given.
        assertTrue(logged(list, "confirm OKCancel"));

        list.answerConfirm(MessageBoxResult.Yes);
        // A Yes answer runs doabandon, reports success and refreshes the list.
        assertTrue(logged(list, "operation doabandon"));
        assertTrue(logged(list, "success 废弃成功"));
        assertTrue(logged(list, "operation refresh"));
    }

    @Test
    void abandonIsRefusedForAnotherStatusOrALockedRow() {
        ListView list = wideList();
        list.selectRows(1);
        list.invokeOperation("abandon");
        assertTrue(logged(list, "tip 仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。"));
        assertTrue(logged(list, "operation abandon cancelled"));
        // A refused row stops the operation before any confirm is shown.
        assertFalse(logged(list, "confirm"));

        // Holding the lock on 201 makes a valid abandon on row 0 fail. The finally block releases
        // the lock so it cannot leak into other tests.
        new BizDataUpdateHelper().requireMutex("hpdi_bizdatarecord", List.of(201L), "donothing_update");
        try {
            list.selectRows(0);
            // Clearing the log stops the earlier refusal of row 1 from satisfying the checks
            // below.
            list.getLog().clear();
            list.invokeOperation("abandon");
            assertTrue(logged(list, "正在被其他用户修改"));
            assertTrue(logged(list, "operation abandon cancelled"));
        } finally {
            new BizDataUpdateHelper().releaseMutex("hpdi_bizdatarecord", List.of(201L), "donothing_update");
        }
    }

    @Test
    void pushToSalaryNeedsASelectionInAPushableStatus() {
        ListView list = wideList();
        list.invokeOperation("calsalary");
        // With nothing selected, push is refused before any status is checked.
        assertTrue(logged(list, "error 请选择“业务数据”。"));
        list.selectRows(0, 1);
        list.invokeOperation("calsalary");
        // Row 1 is not in a pushable status, so the pair is refused as a whole.
        assertTrue(logged(list, "error 仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行推送算薪处理。"));

        list.selectRows(0);
        list.invokeOperation("calsalary");
        assertTrue(logged(list, "operation calsalary"));
        assertTrue(logged(list, "operation refresh"));
    }

    @Test
    void noLoopRollbackAsksForPushedDataThenRunsConfirmed() {
        ListView list = wideList();
        list.selectRows(0);
        list.invokeOperation("nocirclerollback");
        assertTrue(logged(list, "tip 只能撤回业务数据状态为“已推送算薪”的数据。"));

        list.selectRows(1);
        list.invokeOperation("nocirclerollback");
        // Only row 1 is in the pushed status. Row 0 was refused above with a tip.
        assertTrue(logged(list, "confirm OKCancel 撤回后数据将无法用于薪资计算，是否继续？"));
        list.answerConfirm(MessageBoxResult.Yes);
        // After Yes the operation runs again with after_confirm_callback=yes and the billFormId.
        assertTrue(logged(list, "operation nocirclerollback {after_confirm_callback=yes, billFormId=hpdi_bizdatarecord}"));
        assertTrue(logged(list, "success 撤回成功。"));
    }

    @Test
    void abandonPushAndRollbackChangeTheStatusTheRefreshedListShows() {
        ListView list = wideList();
        list.selectRows(0);
        list.invokeOperation("abandon");
        list.answerConfirm(MessageBoxResult.Yes);
        list.selectRows(2);
        list.invokeOperation("calsalary");
        list.selectRows(1);
        list.invokeOperation("nocirclerollback");
        list.answerConfirm(MessageBoxResult.Yes);

        // Row 0 was abandoned, row 1 rolled back and row 2 pushed. The refreshed list shows status
        // values 5, 7 and 3 for them, in that order.
        assertEquals(List.of("5", "7", "3"), List.of(list.getCell(0, "bizdatastatus"), list.getCell(1, "bizdatastatus"),
            list.getCell(2, "bizdatastatus")));
    }

    @Test
    void batchModifyChecksTheRowsTakesTheLockAndOpensTheModifyPage() {
        ListView list = wideList();
        // update_count caps how many rows one batch modify may take. Here it is 1, so the two-row
        // selection is refused.
        list.getFormShowParameter().setCustomParam("update_count", 1);
        list.selectRows(0, 1);
        list.invokeOperation("donothing_update");
        assertTrue(logged(list, "tip 一次仅支持修改不超过1条数据。"));
        list.selectRows(2);
        list.invokeOperation("donothing_update");
        assertTrue(logged(list, "tip 仅支持对业务数据状态为"));

        list.selectRows(0);
        list.invokeOperation("donothing_update");
        // The modify page gets the same BIZ_DATA_INFO that the horizontal modify page reads. Its
        // items are the group's preselected items 101 and 102.
        assertTrue(logged(list, "showForm hpdi_horbizdatamodify {BIZ_DATA_INFO={BILL_FORM_ID=hpdi_bizdatarecord, BIZ_DATA_TYPE=HORIZONTAL,"
            + " SELECT_DATA_IDS=[201], itemIdList=[101, 102]}, bizItemGroupId=10}"));
        // The lock taken for the modify page is still held after the page opens, so the test has
        // to release it itself.
        assertFalse(new BizDataUpdateHelper().checkMutex("hpdi_bizdatarecord", List.of(201L)).isEmpty());
        new BizDataUpdateHelper().releaseMutex("hpdi_bizdatarecord", List.of(201L), "donothing_update");
    }

    @Test
    void operationRecordsOpenForTheSelectedCodesOnlyWithAGroup() {
        ListView list = wideList();
        list.selectRows(0, 1);
        list.invokeOperation("donothing_viewoprecord");
        // The codes C1 and C2 of the two selected rows are passed with the group.
        assertTrue(logged(list, "showForm bos_list of hpdi_bizdataoperatelog {parentBillFormId=hpdi_bizdatarecord, bizItemGroupId=10,"
            + " bizDataCodes=[C1, C2]}"));

        ListView noGroup = list(host(Map.of()));
        noGroup.invokeOperation("donothing_viewoprecord");
        // The list without a group refuses the operation with a tip.
        assertTrue(logged(noGroup, "tip 请选择“业务数据模板”。"));
    }

    @Test
    void conditionGivesTheFilterDefaults() throws Exception {
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> condition = new java.util.HashMap<>(Map.of("submitdate", List.of(day.parse("2026-03-01"), day.parse("2026-03-03"))));
        // The submitdate range from the condition and the status "3" from the host become the
        // filter defaults. Only 202 meets both.
        ListView list = list(host(Map.of("bizitemgroup", "10", "condition", condition, "bizdatastatus", "3")));

        assertEquals(List.of(202L), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void dimensionLookupOffersOnlyGrantedDimensions() {
        assertEquals(List.of("Attend"), wideList().lookup("bizdatadim.name"));
    }
}
