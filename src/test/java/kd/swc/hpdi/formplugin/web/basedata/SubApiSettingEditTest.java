/*
 * Drives the hpdi_subapiset edit form against DATA, which is reloaded before every test: message
 * subscribers, API deployments of type 1 (described by XML) and type 2 (with input and output
 * entries), and three settings. Each test opens the form as new, existing or copy through open,
 * changes fields through the model and answers confirmations. Results are read from the entry
 * rows, the API tree, control states and the view's log, whose last line holds the latest message,
 * confirmation or operation. The tests cover subscriber lookup and fill, tree and search
 * navigation, header fields mirrored into the current row, field-key checks, the add, copy and
 * delete API buttons, enabling, and locks.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SubApiSettingEditTest {

    /**
     * Two output params, both of entity person; the form turns them into the keys person.name and
     * person.number, with the dot changed to an underscore in the map keys.
     */
    private static final String XML = "<api><output><param key='name' name='Name' type='text' entity='person'/>"
        + "<param key='number' name='No' type='text' entity='person'/></output></api>";
    /**
     * Subscriber 12 is inactive and 13 subscribes object 9, so the lookup drops both; API 23 is
     * disabled and has no subscriber; setting 40 is disabled beside the enabled 30 under
     * subscriber 10, and preset 50 is alone under subscriber 11.
     */
    private static final String DATA = """
        {"hrcs_msgpublisher": [{"id": 1, "name": "Pub"}],
         "bos_entityobject": [{"id": "107010"}, {"id": "9"}, {"id": "hsas_personhr", "name": "Person"}],
         "hrcs_msgsubscriber": [
          {"id": 10, "number": "S1", "name": "Pay", "msgpublisher": 1, "subscribebd": "107010", "substatus": "1"},
          {"id": 11, "number": "S2", "name": "Tax", "msgpublisher": 1, "subscribebd": "107010", "substatus": "1"},
          {"id": 12, "number": "S3", "name": "Off", "subscribebd": "107010", "substatus": "0"},
          {"id": 13, "number": "S4", "name": "Other", "subscribebd": "9", "substatus": "1"}],
         "hrcs_apideploy": [
          {"id": 20, "name": "Std API", "type": "1", "enable": "1", "msgsubscriber": 10, "xmldesc": "%s",
           "entryfield1": [{"isparam1": true, "enablefield1": true, "apifieldkey1": "pid"},
            {"isparam1": true, "enablefield1": false, "apifieldkey1": "off"}]},
          {"id": 21, "name": "Pay API", "type": "2", "enable": "1", "msgsubscriber": 10,
           "inputentryentity": [{"inputfieldkey": "period"}],
           "outputentryentity": [{"outputfieldkey": "salary"}, {"outputfieldkey": "dept_id"}]},
          {"id": 22, "name": "Tax API", "type": "2", "enable": "1", "msgsubscriber": 11},
          {"id": 23, "name": "Old API", "type": "2", "enable": "0"}],
         "hpdi_subapiset": [
          {"id": 30, "name": "Set A", "enable": "1", "msgsubscriber": 10, "entryentity": [
           {"id": 31, "apideploy": 20, "outputsubentryentity": [{"apifieldkey": "k", "mapfieldkey": "a.b"}]},
           {"id": 32, "apideploy": 21, "isconvertobject": true, "targetobject": "hsas_personhr",
            "inputsubentryentity": [{"fieldkey": "period", "fieldsource": "x"}]}]},
          {"id": 40, "name": "Set B", "enable": "0", "msgsubscriber": 10},
          {"id": 50, "name": "Preset", "issyspreset": true, "msgsubscriber": 11}]}
        """.formatted(XML);

    @BeforeEach
    void load() {
        DataStore.clear();
        DataStore.load(DATA);
    }

    /**
     * copy sets the iscopy parameter, which the lock test expects to unlock number and subscriber
     * again.
     */
    private static FormView open(Long pk, boolean copy) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hpdi_subapiset");
        parameter.setPkId(pk);
        if (copy) {
            parameter.setCustomParam("iscopy", Boolean.TRUE);
        }
        return FormView.open(parameter, null);
    }

    /**
     * Reads one field from each row, taking the name when the value is base data and the raw value
     * otherwise, so API columns compare by API name.
     */
    private static List<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(row -> row.get(field) instanceof DynamicObject
            ? ((DynamicObject) row.get(field)).getString("name") : row.get(field)).collect(Collectors.toList());
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    private static String last(FormView view) {
        return view.getLog().get(view.getLog().size() - 1);
    }

    @Test
    void subscriberLookupOffersOnlyActiveSubscribersOfTheSetting() {
        // Only Pay and Tax are active subscribers of object 107010.
        assertEquals(List.of("Pay", "Tax"), open(null, false).lookup("msgsubscriber"));
    }

    @Test
    void pickingSubscriberFillsPublisherAndOneRowPerApiWithItsParameters() {
        FormView view = open(null, false);
        // Subscriber 10 brings publisher 1 and its two APIs, Std API of type 1 and Pay API of type
        // 2, each as one entry row.
        view.getModel().setValue("msgsubscriber", 10L);

        assertEquals(1L, view.getModel().getDataEntity().getLong("msgpublisher.id"));
        assertEquals(List.of("Std API", "Pay API"), column(rows(view), "apideploy"));
        DynamicObject std = rows(view).get(0);
        assertEquals(List.of("person.name", "person.number"), column(std.getDynamicObjectCollection("outputsubentryentity"), "apifieldkey"));
        assertEquals(List.of("person_name", "person_number"), column(std.getDynamicObjectCollection("outputsubentryentity"), "mapfieldkey"));
        // Of Std API's entry fields only pid, which has both isparam1 and enablefield1 set,
        // becomes an input; off is not enabled and is left out.
        assertEquals(List.of("pid"), column(std.getDynamicObjectCollection("inputsubentryentity"), "fieldkey"));
        DynamicObject custom = rows(view).get(1);
        assertEquals(List.of("period"), column(custom.getDynamicObjectCollection("inputsubentryentity"), "fieldkey"));
        // The output key dept_id is mapped to dept while salary stays as it is, so a map key is
        // not always a plain copy of the output key.
        assertEquals(List.of("salary", "dept"), column(custom.getDynamicObjectCollection("outputsubentryentity"), "mapfieldkey"));
    }

    @Test
    void changingSubscriberAsksFirstCancelRestoresYesOrAnEmptyOneDropsTheOldRows() {
        FormView view = open(null, false);
        view.getModel().setValue("msgsubscriber", 10L);
        // A second subscriber is not applied at once: the form first asks OK or Cancel.
        view.getModel().setValue("msgsubscriber", 11L);
        assertTrue(last(view).startsWith("confirm OKCancel"));

        view.answerConfirm(MessageBoxResult.Cancel);
        // Cancel puts subscriber 10 back and keeps both of its rows.
        assertEquals(10L, view.getModel().getDataEntity().getLong("msgsubscriber.id"));
        assertEquals(2, rows(view).size());

        view.getModel().setValue("msgsubscriber", 11L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("Tax API"), column(rows(view), "apideploy"));

        // Clearing the subscriber and answering Yes removes every row but leaves the publisher as
        // it was.
        view.getModel().setValue("msgsubscriber", null);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, rows(view).size());
        assertEquals(1L, view.getModel().getDataEntity().getLong("msgpublisher.id"));
    }

    @Test
    void treeLeafClickMakesItsRowCurrentAndMirrorsItIntoTheHeader() {
        FormView view = open(30L, false);
        TreeView tree = view.getControl("treeviewap");
        assertEquals(List.of("Std API", "Pay API"), tree.getNodes().stream().map(node -> node.getText()).collect(Collectors.toList()));

        // The nodes follow setting 30's entry rows in order; clicking the second one makes row 1
        // current and copies its conversion flag, target object and input sub-entries into the
        // header, where entityname and mapbasedata turn hidden and targetobj enabled.
        tree.treeNodeClick(null, tree.getNodes().get(1).getId());

        assertEquals(1, view.getModel().getEntryCurrentRowIndex("entryentity"));
        assertTrue(view.getModel().getDataEntity().getBoolean("isconvertobj"));
        assertEquals("hsas_personhr", view.getModel().getDataEntity().getString("targetobj.id"));
        assertFalse(view.getControl("entityname").isVisible());
        assertFalse(view.getControl("mapbasedata").isVisible());
        assertTrue(view.getControl("targetobj").isEnable());
        assertEquals(List.of("period"), column(view.getModel().getEntryEntity("inputsubentryentity"), "fieldkey"));
    }

    @Test
    void searchStepsThroughMatchingLeavesThenTellsThereAreNoMore() {
        FormView view = open(30L, false);
        Search search = view.getControl("searchap");
        // Repeating the same text moves to the next matching leaf, starting at row 0; after the
        // last match a tip is logged instead. A new text, Pay, starts the search over and lands on
        // row 1, and empty text finds nothing.
        search.enter("API");
        assertEquals(0, view.getModel().getEntryCurrentRowIndex("entryentity"));
        search.enter("API");
        assertEquals(1, view.getModel().getEntryCurrentRowIndex("entryentity"));
        search.enter("API");
        assertEquals("tip 没有更多搜索结果。", last(view));
        search.enter("Pay");
        assertEquals(1, view.getModel().getEntryCurrentRowIndex("entryentity"));
        search.enter("");
        assertEquals("tip 没有更多搜索结果。", last(view));
    }

    @Test
    void headerFlagAndTargetAreWrittenIntoTheCurrentRowAndFlagOffClearsTarget() {
        FormView view = open(null, false);
        view.getModel().setValue("msgsubscriber", 10L);
        // The header flag and target are written into current row 0; turning the flag off clears
        // the target in both the row and the header.
        view.getModel().setValue("isconvertobj", true);
        view.getModel().setValue("targetobj", "hsas_personhr");
        assertEquals("hsas_personhr", rows(view).get(0).getString("targetobject.id"));
        assertTrue(view.getControl("targetobj").isEnable());

        view.getModel().setValue("isconvertobj", false);

        assertFalse(rows(view).get(0).getBoolean("isconvertobject"));
        assertNull(rows(view).get(0).get("targetobject"));
        assertNull(view.getModel().getDataEntity().get("targetobj"));
    }

    @Test
    void badTargetFieldKeyIsRefusedAndTheOldValueComesBack() {
        FormView view = open(null, false);
        view.getModel().setValue("msgsubscriber", 10L);
        // An empty key, a key with a leading digit and a key with a hyphen are each refused with
        // an error naming the value, and the cell keeps person_name; a key of letters, a digit and
        // an underscore is accepted.
        for (String bad : new String[] {"", "1abc", "a-b"}) {
            view.getModel().setValue("mapfieldkey", bad);
            assertTrue(last(view).startsWith("error 对应字段标识“" + bad + "”"));
            assertEquals("person_name", view.getModel().getEntryEntity("outputsubentryentity").get(0).get("mapfieldkey"));
        }
        view.getModel().setValue("mapfieldkey", "a_1");
        assertEquals("a_1", view.getModel().getEntryEntity("outputsubentryentity").get(0).get("mapfieldkey"));
    }

    @Test
    void badOldKeyIsClearedAndLaterChangesStillReachThePlugin() {
        FormView view = open(30L, false);
        // Row 0's stored key a.b would itself fail the check, and after the refused 1x the cell
        // ends up null rather than a.b.
        view.getModel().setValue("mapfieldkey", "1x");
        assertNull(view.getModel().getEntryEntity("outputsubentryentity").get(0).get("mapfieldkey"));

        // The plugin still reacts afterwards: the flag reaches row 0, and a second bad key logs a
        // second error.
        view.getModel().setValue("isconvertobj", true);
        assertTrue(rows(view).get(0).getBoolean("isconvertobject"));

        view.getModel().setValue("mapfieldkey", "2y");
        assertEquals(2, view.getLog().stream().filter(line -> line.startsWith("error")).count());
    }

    @Test
    void mapBaseDataChangeWithNoRowRefreshesTheOutputGrid() {
        FormView view = open(30L, false);
        int logged = view.getLog().size();
        // Before any tree click the change logs nothing; after row 1 is picked, the same change
        // refreshes the output sub-entry grid.
        view.getModel().setValue("mapbasedata", "hsas_personhr");
        assertEquals(logged, view.getLog().size());
        TreeView tree = view.getControl("treeviewap");
        tree.treeNodeClick(null, tree.getNodes().get(1).getId());

        view.getModel().setValue("mapbasedata", "hsas_personhr");

        assertEquals("updateView outputsubentryentity", last(view));
    }

    @Test
    void addApiListsEnabledApisNotYetPresentAndAddsThePickedOnes() {
        FormView view = open(null, false);
        view.getModel().setValue("msgsubscriber", 11L);
        // Subscriber 11 already has Tax API, so the picker offers only the other enabled APIs, Std
        // API and Pay API, and leaves out the disabled Old API.
        view.<Control>getControl("addapi").click();
        ListView list = (ListView) view.getOpenChild();
        assertEquals(List.of("Std API", "Pay API"), column(list.getRows(), "name"));

        list.selectRows(1);
        list.returnSelectedRows();

        // Picking index 1 appends Pay API, whose output keys are copied into apifieldkey
        // unchanged.
        assertEquals(List.of("Tax API", "Pay API"), column(rows(view), "apideploy"));
        assertEquals(List.of("salary", "dept_id"), column(rows(view).get(1).getDynamicObjectCollection("outputsubentryentity"), "apifieldkey"));
    }

    @Test
    void copyApiCopiesThePickedEntryRowsWithTheirSubEntries() {
        FormView view = open(null, false);
        view.getModel().setValue("msgsubscriber", 11L);
        // The picker offers two existing entry rows; picking the second copies row 32 together
        // with its conversion flag and its input source x.
        view.<Control>getControl("copyapi").click();
        ListView list = (ListView) view.getOpenChild();
        assertEquals(2, list.getRows().size());

        list.selectRows(1);
        list.returnSelectedRows();

        assertEquals(List.of("Tax API", "Pay API"), column(rows(view), "apideploy"));
        assertTrue(rows(view).get(1).getBoolean("isconvertobject"));
        assertEquals(List.of("x"), column(rows(view).get(1).getDynamicObjectCollection("inputsubentryentity"), "fieldsource"));
    }

    @Test
    void deleteApiDeletesTheCurrentRowOnlyAfterYes() {
        FormView view = open(30L, false);
        // Delete acts on current row 0, Std API; Cancel keeps both rows, and only Yes removes the
        // row and its tree node.
        view.<Control>getControl("deleteapi").click();
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(2, rows(view).size());

        view.<Control>getControl("deleteapi").click();
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(List.of("Pay API"), column(rows(view), "apideploy"));
        assertEquals(1, view.<TreeView>getControl("treeviewap").getNodes().size());
    }

    @Test
    void enableWithAnotherEnabledSettingOfTheSubscriberAsksThenEnablesWithItsIds() {
        FormView view = open(40L, false);
        // Setting 40 shares subscriber 10 with the enabled setting 30, so enable is cancelled and
        // a confirmation is asked first; Yes reruns it as a background operation that passes 30 in
        // deleteEnabledDataIds.
        view.invokeOperation("enable");
        assertEquals("operation enable cancelled", last(view));

        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("operation enable {IS_BACKGROUND_INVOKE_ENABLE_OP=TRUE, deleteEnabledDataIds=[30]}", last(view));
        // Preset 50's subscriber 11 has no other enabled setting, so enable runs at once with no
        // extra options.
        FormView alone = open(50L, false);
        alone.invokeOperation("enable");
        assertEquals("operation enable", last(alone));
    }

    @Test
    void numberAndSubscriberLockFollowNewExistingCopyAndPreset() {
        // A new form leaves the subscriber editable, an existing one locks number and subscriber,
        // a copy unlocks both again, and a preset opens in VIEW status.
        assertTrue(open(null, false).getControl("msgsubscriber").isEnable());
        FormView existing = open(30L, false);
        assertFalse(existing.getControl("number").isEnable());
        assertFalse(existing.getControl("msgsubscriber").isEnable());
        FormView copy = open(30L, true);
        assertTrue(copy.getControl("number").isEnable());
        assertTrue(copy.getControl("msgsubscriber").isEnable());
        assertEquals(OperationStatus.VIEW, open(50L, false).getFormShowParameter().getStatus());
    }
}
