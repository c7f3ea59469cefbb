/*
 * Exercises the hpdi_dynamicentry form, which builds its entry grid at open time from the JSON
 * column list passed as fieldParamMaps and fills it from the entryData rows. Each test opens the
 * form through open with the fixed COLUMNS and its own row JSON. Before each test, loadUsers
 * resets the in-memory DataStore to two bos_user records that the BASEDATA column resolves
 * against. The tests cover column and property creation, frozen columns, row filling with date
 * parsing and base-data lookup, cell colours with paging, and a date that fails to parse.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.business.dynamicentry.SWCDynamicEntryGrid;

class DynamicEntryPluginsTest {

    /**
     * Five columns: name is the only fixed one, Submitter is given in mixed case and is expected
     * back as submitter, and the COMBO column carries one option pair.
     */
    private static final String COLUMNS = "[{'key':'name','columnType':'TEXT','isFixed':true},{'key':'bizdate','columnType':'DATETIME'},"
        + "{'key':'amount','columnType':'AMOUNT'},{'key':'Submitter','columnType':'BASEDATA','baseEntityId':'bos_user'},"
        + "{'key':'status','columnType':'COMBO','pairs':[{'key':'1','value':'待审'}]}]";

    /**
     * The store is cleared first so records from one test never reach another; users 1 and 2 are
     * the only ones, which lets a known id (2) be told apart from an unknown one (9).
     */
    @BeforeEach
    void loadUsers() {
        DataStore.clear();
        DataStore.load("{\"bos_user\": [{\"id\": 1, \"name\": \"张三\"}, {\"id\": 2, \"name\": \"李四\"}]}");
    }

    /**
     * A null rows value sets entryData to null, which gives a form with columns but no rows.
     */
    private static FormView open(String rows) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_dynamicentry");
        parameter.setCustomParam("fieldParamMaps", COLUMNS);
        parameter.setCustomParam("entryData", rows);
        return FormView.open(parameter, null);
    }

    @Test
    void columnsOfTheParameterBecomeTheGridsColumnsAndEntryProperties() {
        FormView view = open(null);

        SWCDynamicEntryGrid grid = assertInstanceOf(SWCDynamicEntryGrid.class, view.getControl("entryentity"));
        assertEquals(List.of(grid), view.<Container>getControl("flexpanelap").getItems());
        assertEquals(List.of("name", "bizdate", "amount", "submitter", "status"),
            grid.getItems().stream().map(column -> column.getKey()).collect(Collectors.toList()));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertInstanceOf(DateTimeProp.class, rows.getDynamicObjectType().getProperty("bizdate"));
        assertEquals("bos_user", ((BasedataProp) rows.getDynamicObjectType().getProperty("submitter")).getBaseEntityId());
        // Column 0 is name; its lock lists every status from new to audit, so the fixed text
        // column stays read-only in all of them.
        List<Map<String, Object>> columns = (List<Map<String, Object>>) view.getControlMetadata().get("entryentity").get("columns");
        assertEquals("new,edit,view,submit,audit", columns.get(0).get("lock"));
        assertEquals(List.of(Map.of("value", "1", "caption", "待审")), columns.get(4).get("items"));
    }

    @Test
    void fixedColumnsAreFrozen() {
        EntryGrid grid = open(null).getControl("entryentity");

        assertEquals(Map.of("name.isFixed", true), grid.getColumnProperties());
    }

    @Test
    void rowsFillTheEntryWithDatesAndLoadedBaseData() {
        // Three rows: a full one, one whose Submitter id 9 matches no user and so stays null, and
        // an empty object that still becomes a row.
        FormView view = open("[{'data':{'name':'王五','bizdate':'2026-12-01','Submitter':2}},{'data':{'Submitter':9}},{}]");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertInstanceOf(Date.class, rows.get(0).get("bizdate"));
        assertEquals("李四", rows.get(0).getDynamicObject("submitter").getString("name"));
        assertNull(rows.get(1).get("submitter"));
    }

    @Test
    void cellsTheRowsNameGetTheirColourAndTheGridDoesNotPage() {
        // The colour key Amount is given in another case than the column amount and still lands on
        // row index 1; once rows are filled, the grid stops paging.
        EntryGrid grid = open("[{'data':{'name':'王五'}},{'data':{'name':'赵六'},'renderColor':{'Amount':'#FF0000'}}]").getControl("entryentity");

        assertFalse(grid.isSplitPage());
        assertTrue(grid.toString().endsWith("cell colours [1.amount=#FF0000]"));
    }

    @Test
    void anEmptyRowListAddsNoRowsAndLeavesPaging() {
        // An empty array adds no rows and leaves paging on, unlike the filled case above.
        FormView view = open("[]");

        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(view.<EntryGrid>getControl("entryentity").isSplitPage());
    }

    @Test
    void aDateThatDoesNotParseStopsTheFill() {
        // A day.month.year value does not parse, and the failure propagates out of open instead of
        // leaving the cell empty.
        assertThrows(RuntimeException.class, () -> open("[{'data':{'bizdate':'01.12.2026'}}]"));
    }
}
