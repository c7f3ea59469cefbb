/*
 * Tests the business-data template choice dialog (form hpdi_bizdatachoicetpl). Each test opens it
 * as a child of a user form, with custom params, over an in-memory DataStore seeded before each
 * test. Tests drive the dialog's model and its ok operation, then check the return data, control
 * visibility, close state and the view's log lines. The seed settles every expectation: user 1
 * holds an org grant only on org 5 and a data rule excluding item B3. Template 32 holds items 21
 * and 23 in use and item 22 not in use, and template 31 holds only item 22, which is disabled.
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
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

class BizDataBillChoiceTplPluginTest {

    /**
     * Opener view for every dialog; showForm calls and their log lines land here, and getOpenChild
     * hands back the dialog.
     */
    private FormView parent;

    @BeforeEach
    void data() {
        // Clearing first makes each test see only this seed, whatever an earlier test changed in
        // the store.
        DataStore.clear();
        DataStore.load("{\"bos_user\": [{\"id\": 1}], \"hsbs_bizdataobjrule\": [{\"id\": 41, \"isdefault\": true}], \"hsbs_datatype\": [{\"id\": 1, \"number\": \"1010_S\"}], \"bos_org\": [{\"id\": 5, \"name\": \"O5\"}, {\"id\": 6, \"name\": \"O6\"}],"
            + " \"perm_orggrant\": [{\"id\": 1, \"user\": 1, \"org\": 5, \"app\": \"0NXW1VOPH+QV\", \"entity\": \"hpdi_bizdatabill\", \"permitem\": \"47150e89000000ac\"}],"
            + " \"perm_datarule\": [{\"id\": 1, \"user\": 1, \"app\": \"0NXW1VOPH+QV\", \"entity\": \"hpdi_bizdatabillent\", \"permitem\": \"47150e89000000ac\","
            + " \"field\": \"bizitem.number\", \"compare\": \"!=\", \"value\": \"B3\"}],"
            + " \"hsbs_bizitem\": [{\"id\": 21, \"number\": \"B1\", \"name\": \"I1\", \"datatype\": 1, \"enable\": \"1\", \"status\": \"C\", \"cycle\": \"0\"},"
            + " {\"id\": 22, \"number\": \"B2\", \"name\": \"I2\", \"enable\": \"0\", \"status\": \"C\", \"cycle\": \"1\"},"
            + " {\"id\": 23, \"number\": \"B3\", \"name\": \"I3\", \"enable\": \"1\", \"status\": \"C\", \"cycle\": \"1\"}],"
            + " \"hsbs_bizitemgroup\": [{\"id\": 31, \"name\": \"T1\", \"modeltype\": \"1\", \"enable\": \"1\", \"status\": \"C\", \"createorg\": 5,"
            + " \"entryentity\": [{\"id\": 1, \"bizitem\": 22, \"usestatus\": \"1\"}]},"
            + " {\"id\": 32, \"name\": \"T2\", \"modeltype\": \"2\", \"enable\": \"1\", \"status\": \"C\", \"createorg\": 6,"
            + " \"entryentity\": [{\"id\": 2, \"bizitem\": 21, \"usestatus\": \"1\"}, {\"id\": 3, \"bizitem\": 23, \"usestatus\": \"1\"},"
            + " {\"id\": 4, \"bizitem\": 22, \"usestatus\": \"0\"}]}]}");
        // User 1 matches the user of the org grant and the data rule rows, so both apply to the
        // dialog.
        RequestContext.get().setCurrUserId(1L);
        BaseShowParameter opener = new BaseShowParameter();
        opener.setFormId("bos_user");
        parent = FormView.open(opener, null);
    }

    /**
     * Params come as alternating key/value pairs; an odd count makes params[i + 1] throw, and a
     * non-String key fails the cast.
     */
    private FormView dialog(Object... params) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hpdi_bizdatachoicetpl");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        // The flag goes on the parameter before showForm, so it travels with the show call.
        SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
        parent.showForm(parameter);
        // showForm on the parent opens the dialog as its child, and that child is returned.
        return parent.getOpenChild();
    }

    @Test
    void pickedItemsOfALoopTemplateGoBackToTheParent() {
        FormView dialog = dialog("bizitemgroup", 32L, "billtype", "1");
        // The org comes out as 5, the only org granted to user 1, and not template 32's create org
        // 6.
        assertEquals(5L, dialog.getModel().getDataEntity().getLong("org.id"));
        assertTrue(dialog.getControl("submissionflex").isVisible());
        assertFalse(dialog.getControl("bizitems").isVisible());

        // Scope "2" switches to picking items by hand; item 23 is then returned as picked,
        // although the data rule drops it when all items are taken in the next test.
        dialog.getModel().setValue("submissionscope", "2");
        dialog.getModel().setValue("bizitems", "23");
        dialog.invokeOperation("ok");

        assertEquals(Map.of("bizItemGroupId", 32L, "billtype", "1", "orgId", 5L, "mulBizItemIds", List.of(23L)), dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void allItemsOfALoopTemplateAreNarrowedByTheDataRule() {
        FormView dialog = dialog("bizitemgroup", 32L, "billtype", "1");
        dialog.invokeOperation("ok");
        // 22 is not in use in the template, 23 is outside the user's data rule
        assertEquals(List.of(21L), ((Map<?, ?>) dialog.getReturnData()).get("mulBizItemIds"));
    }

    @Test
    void fromTheSharedServiceMenuOkOpensTheBillOnTheOpener() {
        // With appid "hstc", ok closes the dialog and shows the bill form on the opener instead of
        // only returning data.
        FormView dialog = dialog("bizitemgroup", 32L, "billtype", "1", "appid", "hstc");
        dialog.invokeOperation("ok");
        assertTrue(dialog.isClosed());
        assertTrue(parent.getLog().stream().anyMatch(line -> line.startsWith("showForm hpdi_bizdatabill")
            && line.contains("bizItemGroupId=32") && line.contains("mulBizItemIds=[21]")), parent.getLog().toString());
    }

    @Test
    void changingTheOrgClearsTheTemplateAndClearingItIsRefused() {
        FormView dialog = dialog("bizitemgroup", 31L, "billtype", "1");
        // Template 31 was created under org 5, so moving to org 6 empties it.
        dialog.getModel().setValue("org", 6L);
        assertEquals(null, dialog.getModel().getDataEntity().get("bizitemgroup"));

        // Clearing the org is refused: the value goes back to 6, the view is updated and the tip
        // is logged.
        dialog.getModel().setValue("org", null);
        assertEquals(6L, dialog.getModel().getDataEntity().getLong("org.id"));
        assertTrue(dialog.getLog().containsAll(List.of("updateView org", "tip “算发薪管理组织”不允许清空。")));
    }

    @Test
    void lookupsAreNarrowedByOrgAndTemplateAndNeedThem() {
        FormView dialog = dialog("billtype", "1");
        // With no template chosen yet, the item lookup is cancelled.
        dialog.lookup("bizitems");
        assertTrue(dialog.getLog().contains("lookup bizitems cancelled"));
        dialog.getModel().setValue("org", 6L);
        // Only T2 is created under org 6.
        assertEquals(List.of("T2"), dialog.lookup("bizitemgroup"));
        dialog.getModel().setValue("bizitemgroup", 32L);
        // Of template 32's items, 22 is not in use and 23 fails the data rule B3 check, leaving
        // I1.
        assertEquals(List.of("I1"), dialog.lookup("bizitems"));

        // Writing to the data entity directly, rather than through setValue, leaves org empty
        // without the refusal seen above, so the lookup runs with no org.
        dialog.getModel().getDataEntity().set("org", null);
        assertEquals(List.of(), dialog.lookup("bizitemgroup"));
        assertTrue(dialog.getLog().contains("tip 请选择“算发薪管理组织”。"));
    }

    @Test
    void okIsRefusedWithoutTemplateOrLoopItemAndWithoutUsableItems() {
        // Bill type "2" with no template is stopped by a tip before anything else is checked.
        FormView dialog = dialog("billtype", "2");
        dialog.invokeOperation("ok");
        assertTrue(dialog.getLog().contains("tip 请先选择业务数据模板。"));

        // With template 31 and bill type "2" the operation is cancelled and the dialog stays open.
        dialog.getModel().setValue("bizitemgroup", 31L);
        dialog.invokeOperation("ok");
        assertTrue(dialog.getLog().contains("operation ok cancelled"));
        assertFalse(dialog.isClosed());

        // A second dialog on the same parent with bill type "1" reaches the usable-item check,
        // which fails because template 31's only item 22 is disabled.
        FormView addDialog = dialog("bizitemgroup", 31L, "billtype", "1");
        addDialog.invokeOperation("ok");
        assertTrue(addDialog.getLog().contains("error 业务数据模板无可用的业务项目（数据状态=已审核，使用状态=可用）或不在您权限范围内。"));
        assertFalse(addDialog.isClosed());
    }
}
