/*
 * Checks the summary verify bill form plug-in by opening stored bills through the host and reading
 * controls, the page cache, the operate option and the view log. Each test starts from three
 * stored bills, and open always passes notSaveBillFromIds "7,8" so the save and submit tests can
 * check that it comes back in the option. The field test shows the task arrange class, or for a
 * bill without one the collaboration custom parameter, choosing between two pairs of fields. The
 * save test fills the page cache with sub card page entries before saving and decodes what reaches
 * the option. The last test drives afterDoOperation both directly and through a real operation.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;

/** The summary verify bill. */
class SummaryVerifyBillViewEditTest {

    @BeforeEach
    void store() {
        // Bill 1 names the task rule class, bill 2 another class, and bill 3 has no class but a
        // remark, which the save test reads through a sub card page.
        DataStore.clear();
        DataStore.load("{\"hpdi_summaryverifybill\": [{\"id\": 1, \"taskarrangeclass\": \"hpdi_taskrule\"},"
            + " {\"id\": 2, \"taskarrangeclass\": \"hsas_task\"}, {\"id\": 3, \"remark\": \"r3\"}]}");
    }

    private static FormView open(long pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hpdi_summaryverifybill");
        parameter.setPkId(pk);
        parameter.setCustomParam("notSaveBillFromIds", "7,8");
        return FormView.open(parameter, null);
    }

    /**
     * An empty CSV column reaches setting as null, so no custom parameter is stored. Bill 3 has no
     * class, and there the setting decides: "true" shows the task rule fields, none shows the
     * others.
     */
    @ParameterizedTest
    @CsvSource({"1,,true", "2,,false", "3,true,true", "3,,false"})
    void taskArrangeClassOrTheCollaborationSettingChoosesTheShownFields(long pk, String setting, boolean taskRule) {
        if (setting != null) {
            // Loaded before the form opens, so the parameter is already in the store when the
            // plug-in starts.
            DataStore.load("{\"bos_customparam\": [{\"id\": 9, \"number\": \"hpdi_collactrfunctional\", \"value\": \"" + setting + "\"}]}");
        }
        FormView view = open(pk);

        // The two pairs are checked against opposite expectations, so in every case one pair shows
        // and the other is hidden.
        assertEquals(taskRule, view.getControl("org").isVisible());
        assertEquals(taskRule, view.getControl("multaskcenter").isVisible());
        assertEquals(!taskRule, view.getControl("morg").isVisible());
        assertEquals(!taskRule, view.getControl("mulcollatask").isVisible());
    }

    @Test
    void closeTipsHidesTheTips() {
        FormView view = open(1);
        view.getControl("closetips").click();
        assertFalse(view.getControl("flextips").isVisible());
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveCarriesTheSubCardPageValues() {
        // The sub page must be open first, since the cache entry below names it by its page id.
        FormView subPage = open(3);
        FormView view = open(1);
        // Under app key hsas, the first entry points at the open sub page with card type 1 and
        // trigger 9; the second has no card type and a page id that no open view has.
        view.getPageCache().put("CACHE_SUB_CARD_PAGE_ID", "{\"hsas\": [{\"bizObjectId\": \"hsas_salaryfile\", \"cardType\": \"1\","
            + " \"triggerCollaId\": \"9\", \"pageId\": \"" + subPage.getPageId() + "\"}, {\"bizObjectId\": \"hsas_salaryfile\","
            + " \"triggerCollaId\": \"10\", \"pageId\": \"closed-or-unknown\"}]}");
        OperateOption option = OperateOption.create();

        view.invokeOperation("Save", option);

        assertEquals("7,8", option.getVariableValue("notSaveBillFromIds"));
        Map<Long, Map<Long, Map<String, Object>>> values =
            (Map<Long, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("billFieldValues"));
        // The values are keyed by the opened bill's id, then by trigger id; 9 comes from the first
        // cache entry.
        Map<String, Object> card = values.get(1L).get(9L);
        // A map whose only key is 9 shows that the second entry, trigger 10, contributed nothing.
        assertEquals(Map.of(9L, card), values.get(1L));
        // appNumber comes from the cache's key, and objectNumber from the entry's bizObjectId.
        assertEquals("hsas", card.get("appNumber"));
        assertEquals("hsas_salaryfile", card.get("objectNumber"));
        // r3 is the remark of bill 3, the record the sub page shows.
        assertTrue(((List<Map<String, Object>>) card.get("objectValues")).contains(Map.of("fieldNumber", "remark", "fieldValue", "r3")));
        // Only the field number is checked among the exe params, not its value.
        assertTrue(((List<Map<String, Object>>) card.get("exeParams")).stream().anyMatch(value -> "taskarrangeclass".equals(value.get("fieldNumber"))));
    }

    @Test
    void withoutSubCardPagesOnlyTheIdsAreCarried() {
        OperateOption option = OperateOption.create();
        // Submit, not save, with nothing in the sub card cache.
        open(1).invokeOperation("submit", option);
        assertEquals("7,8", option.getVariableValue("notSaveBillFromIds"));
        // The field values variable is left out entirely, not set empty.
        assertFalse(option.containsVariable("billFieldValues"));
    }

    @Test
    void onlyASuccessfulBillOperationDropsTheRuleResultAndRefreshes() {
        FormView view = open(1);
        view.getPageCache().put("CACHE_RULE_ENGINE_RESULT", "x");
        // A second plug-in instance bound to the same view lets a failed result be passed in by
        // hand; the operation further down then goes through the host.
        SummaryVerifyBillViewEdit plugin = new SummaryVerifyBillViewEdit();
        plugin.setView(view);
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);

        // With success false, the cached rule result stays.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("audit", OperateOption.create()), failed));
        assertEquals("x", view.getPageCache().get("CACHE_RULE_ENGINE_RESULT"));

        // Run through the view, where the audit succeeds, the cache entry is removed and a refresh
        // operation is logged.
        view.invokeOperation("audit");
        assertNull(view.getPageCache().get("CACHE_RULE_ENGINE_RESULT"));
        assertTrue(view.getLog().stream().anyMatch(line -> line.startsWith("operation refresh")));
    }
}
