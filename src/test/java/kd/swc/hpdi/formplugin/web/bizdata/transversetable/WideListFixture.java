/*
 * Builds one in-memory data set for the wide-list tests and opens the list's host form over it as
 * user 1. DATA is the JSON text loaded into DataStore. host clears the store, loads DATA, sets the
 * current user and opens the form with the caller's custom parameters. list takes the child list
 * from a view that host returned, and logged searches any view's log.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** A group of three items of different data types, records for persons in two groups, and user 1's grants. */
final class WideListFixture {

    /**
     * A shared app and permission item pair, spliced into the org grant, the data rule and the
     * dimension grant so all three carry the same pair.
     */
    private static final String A = "'app': '0NXW1VOPH+QV', 'permitem': '47150e89000000ac'";

    /**
     * Single quotes are swapped for double quotes at the end, so the whole text becomes JSON. User
     * 1 is granted org 1 on the bill entity, a rule on records keeping item groups whose number is
     * not G-HIDE, and dimension 1 only. Item group 10 (org 1, status C, modeltype 2) lists items
     * 101 to 103, one per data type, with no usestatus on item 103's entry. Groups 11 to 14 vary
     * in turn by org 2, the G-HIDE number, status A and modeltype 1. Records 201 to 203 belong to
     * group 10; only 201 has dimension 1, and its value rows cover all three items. Record 203's
     * applyno BX matches no bill.
     */
    static final String DATA = ("{'bos_user': [{'id': 1, 'name': 'U'}], 'bos_org': [{'id': 1, 'name': 'East'}, {'id': 2, 'name': 'South'}],"
        + " 'perm_orggrant': [{'id': 1, 'user': 1, 'org': 1, 'entity': 'hpdi_bizdatabill', " + A + "}],"
        + " 'perm_datarule': [{'id': 1, 'user': 1, 'entity': 'hpdi_bizdatarecord', " + A
        + ", 'field': 'bizitemgroup.number', 'compare': '!=', 'value': 'G-HIDE'}],"
        + " 'perm_dimgrant': [{'id': 1, 'user': 1, 'entity': 'hpdi_bizdatarecord', " + A + ", 'bizdatadim': 1}],"
        + " 'hsbs_bizdatadim': [{'id': 1, 'name': 'Attend'}, {'id': 2, 'name': 'Pay'}],"
        + " 'hsbs_datatype': [{'id': 1, 'number': '1010_S', 'storagetype': '1010_S'}, {'id': 2, 'number': '1030_S', 'storagetype': '1030_S'}, {'id': 3, 'number': '1050_S', 'storagetype': '1050_S'}],"
        + " 'hsbs_bizitem': [{'id': 101, 'number': 'WT01', 'name': 'Hours', 'datatype': 1, 'scalelimit': 2},"
        + " {'id': 102, 'number': 'WT02', 'name': 'Shift', 'datatype': 2}, {'id': 103, 'number': 'WT03', 'name': 'Joined', 'datatype': 3}],"
        + " 'hsbs_bizitemgroup': [{'id': 10, 'name': 'Wide', 'number': 'G-WIDE', 'modeltype': '2', 'status': 'C', 'createorg': 1,"
        + " 'entryentity': [{'id': 1, 'bizitem': 101, 'usestatus': '1'}, {'id': 2, 'bizitem': 102, 'usestatus': '1'}, {'id': 3, 'bizitem': 103}]},"
        + " {'id': 11, 'name': 'South', 'modeltype': '2', 'status': 'C', 'createorg': 2},"
        + " {'id': 12, 'name': 'Hidden', 'number': 'G-HIDE', 'modeltype': '2', 'status': 'C', 'createorg': 1},"
        + " {'id': 13, 'name': 'Draft', 'modeltype': '2', 'status': 'A', 'createorg': 1}, {'id': 14, 'name': 'Vertical', 'modeltype': '1', 'status': 'C', 'createorg': 1}],"
        + " 'hpdi_bizdatarecord': [{'id': 201, 'bizdatacode': 'C1', 'bizitemgroup': 10, 'bizdatadim': 1, 'applyno': 'B1', 'billtype': '1', 'bizdatastatus': '1', 'submitdate': '2026-03-02'},"
        + " {'id': 202, 'bizdatacode': 'C2', 'bizitemgroup': 10, 'applyno': 'B2', 'billtype': '1', 'bizdatastatus': '3', 'submitdate': '2026-03-03'},"
        + " {'id': 203, 'bizdatacode': 'C3', 'bizitemgroup': 10, 'applyno': 'BX', 'billtype': '2', 'bizdatastatus': '7', 'submitdate': '2026-03-04'},"
        + " {'id': 204, 'bizdatacode': 'C4', 'bizitemgroup': 11, 'bizdatastatus': '1'}],"
        + " 'hpdi_bizdata': [{'id': 301, 'bizdatarecord': 201, 'bizitem': 101, 'value': '8.5', 'bizdatastatus': '1'},"
        + " {'id': 302, 'bizdatarecord': 201, 'bizitem': 102, 'value': 'Night', 'bizdatastatus': '1'},"
        + " {'id': 303, 'bizdatarecord': 201, 'bizitem': 103, 'value': '2026-01-05', 'bizdatastatus': '1'},"
        + " {'id': 304, 'bizdatarecord': 202, 'bizitem': 101, 'value': '12', 'bizdatastatus': '3'}],"
        + " 'hsbs_bizdataobjrule': [{'id': 501, 'isdefault': true}],"
        + " 'hpdi_bizdatabill': [{'id': 401, 'billno': 'B1', 'org': 1, 'bizitemgroup': 10, 'mulbizitem': [101, 102]}, {'id': 402, 'billno': 'B2', 'org': 2}]}").replace('\'', '"');

    private WideListFixture() {
    }

    /** Loads the data and opens the host form of the wide list as user 1, with these custom parameters. */
    static FormView host(Map<String, Object> params) {
        // Clearing first makes the store hold DATA alone, whatever an earlier test loaded.
        DataStore.clear();
        DataStore.load(DATA);
        // The id matches the user of every grant and rule in DATA.
        kd.bos.context.RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_bizdatarecordlist");
        // The caller's entries are added on top of the parameter's own custom parameters.
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter, null);
    }

    /** The wide list the host shows in its container. */
    static ListView list(FormView host) {
        // The cast assumes the child opened in this container is a list view.
        return (ListView) host.getOpenChildIn("bizitemlistpannel");
    }

    /**
     * True when any log line contains the text anywhere, not only as the whole line.
     */
    static boolean logged(FormView view, String text) {
        return view.getLog().stream().anyMatch(line -> line.contains(text));
    }
}
