/*
 * Tests that clicking a count link in the two business-data statistics lists opens a lookup of the
 * calculation relations that used the clicked row. The setup loads one fixed store that chains
 * statistics rows to hsas data, relation rows, payroll tasks and salary items. clickLink opens a
 * list, clicks a field in a row and returns the child view it opened, and ids reduces that view's
 * rows to primary keys. The tests then check which relation entity was chosen, which rows it
 * shows, its extra columns and cells, and its buttons.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class BizDataQueryCountListTest {

    @BeforeEach
    void loadRecordsAndTheirUse() {
        // Clearing first means each test sees only the rows loaded below and no edits from an
        // earlier test.
        DataStore.clear();
        // Both relation entities reuse these three rows. Rows 40 and 41 point at nonrecurring rows
        // 30 and 31, which both belong to hsas record 20. Row 42 points at 99.
        String rel = "{\"id\": 40, \"bizdataid\": 30, \"caltask\": 50, \"calpersonid\": 60, \"bizitem\": 2, \"actualcomsume\": \"1\"},"
            + " {\"id\": 41, \"bizdataid\": 31, \"caltask\": 51, \"calpersonid\": 61, \"bizitem\": 2, \"actualcomsume\": \"0\"},"
            + " {\"id\": 42, \"bizdataid\": 99, \"caltask\": 50, \"calpersonid\": 60, \"bizitem\": 2, \"actualcomsume\": \"1\"}";
        // The chains used by the tests: record 10 (R1) matches hsas record 20, and record 11
        // (R-none) matches nothing. Datum 12 (C1, item 1 with cycle "1") matches recurring 98.
        // Datum 13 (N1, item 2 with cycle "0") matches nonrecurring 99. The replace turns 99 into
        // 98 for hsas_calbsnocntrel, so its row 42 points at the recurring row instead.
        DataStore.load("{\"hsbs_bizitem\": [{\"id\": 1, \"name\": \"I1\", \"cycle\": \"1\"}, {\"id\": 2, \"name\": \"I2\", \"cycle\": \"0\"}],"
            + " \"hpdi_bizdatarecord\": [{\"id\": 10, \"bizdatacode\": \"R1\"}, {\"id\": 11, \"bizdatacode\": \"R-none\"}],"
            + " \"hpdi_bizdata\": [{\"id\": 12, \"bizdatacode\": \"C1\", \"bizitem\": 1}, {\"id\": 13, \"bizdatacode\": \"N1\", \"bizitem\": 2}],"
            + " \"hsas_bizdatarecord\": [{\"id\": 20, \"identifynumber\": \"R1\"}],"
            + " \"hsas_recurbizdata\": [{\"id\": 98, \"identifynumber\": \"C1\", \"bizitem\": 1}],"
            + " \"hsas_nonrecurbizdata\": [{\"id\": 30, \"bizitem\": 2, \"bizdatarecord\": 20}, {\"id\": 31, \"bizitem\": 2, \"bizdatarecord\": 20},"
            + " {\"id\": 99, \"identifynumber\": \"N1\", \"bizitem\": 2}],"
            + " \"hsas_calnonbizdatarel\": [" + rel + "], \"hsas_calbsnocntrel\": [" + rel.replace("99", "98") + "],"
            + " \"hsas_payrollscene\": [{\"id\": 55, \"aftercaltype\": \"1\"}, {\"id\": 56, \"aftercaltype\": \"0\"}],"
            + " \"hsas_calpayrolltask\": [{\"id\": 50, \"payrollscenev\": 55}, {\"id\": 51, \"payrollscenev\": 56}],"
            + " \"hsas_calperson\": [{\"id\": 60, \"calresultid\": 70}],"
            + " \"hsas_caltable\": [{\"id\": 70, \"calpersonid\": 60, \"hsas_calslbsrelentry\": [{\"id\": 71, \"bsitem\": 2, \"slitem\": 80},"
            + " {\"id\": 72, \"bsitem\": 2, \"slitem\": 81}, {\"id\": 73, \"bsitem\": 1, \"slitem\": 82}]}],"
            + " \"hsbs_salaryitem\": [{\"id\": 80, \"name\": \"S1\"}, {\"id\": 81, \"name\": \"S2\"}, {\"id\": 82, \"name\": \"S3\"}]}");
    }

    /** Opens the statistics list over the entity and clicks a link of a row; returns the lookup it opened, or null. */
    private static ListView clickLink(String form, String entity, String field, int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(form);
        parameter.setBillFormId(entity);
        ListView list = (ListView) FormView.open(parameter, null);
        // The row argument is a zero-based index into the list's rows. The click may open no
        // child, and in that case getOpenChild gives null, which the second test relies on.
        list.hyperLinkClick(field, row);
        return (ListView) list.getOpenChild();
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void recordLinkOpensTheUseOfItsNonRecurringRowsAsAModalLookup() {
        // Row 0 is record R1, which leads to hsas record 20, then to nonrecurring rows 30 and 31,
        // then to relation rows 40 and 41.
        ListView lookup = clickLink("hpdi_bizdatarecordcount", "hpdi_bizdatarecord", "usagecount", 0);

        ListShowParameter parameter = (ListShowParameter) lookup.getFormShowParameter();
        // The lookup is opened through bos_listf7 in lookup mode, and the relation entity is
        // carried as its bill form.
        assertEquals("bos_listf7", parameter.getFormId());
        assertEquals("hsas_calnonbizdatarel", parameter.getBillFormId());
        assertEquals("bizDataRecord", parameter.getCustomParam("pageType"));
        assertTrue(parameter.isLookUp());
        assertEquals(List.of(40L, 41L), ids(lookup));
    }

    @Test
    void otherListPicksTheRelationByFieldAndCycleAndOpensNothingWithoutAHsasRecord() {
        // Row 0 of hpdi_bizdata is C1, whose item 1 has cycle "1". The nocounttimes link therefore
        // goes to hsas_calbsnocntrel, where only row 42 references recurring row 98.
        ListView cyclic = clickLink("hpdi_bizdatacount", "hpdi_bizdata", "nocounttimes", 0);
        assertEquals("hsas_calbsnocntrel", cyclic.getBillFormId());
        assertEquals(List.of(42L), ids(cyclic));
        // This list passes no pageType, unlike the record list.
        assertNull(cyclic.getFormShowParameter().getCustomParam("pageType"));

        // Row 1 is N1, whose item 2 has cycle "0". Its usagecount goes to hsas_calnonbizdatarel,
        // where row 42 references nonrecurring row 99.
        ListView nonCyclic = clickLink("hpdi_bizdatacount", "hpdi_bizdata", "usagecount", 1);
        assertEquals("hsas_calnonbizdatarel", nonCyclic.getBillFormId());
        assertEquals(List.of(42L), ids(nonCyclic));

        // Row 1 is R-none, which has no hsas_bizdatarecord with that identifynumber, so the click
        // opens nothing.
        assertNull(clickLink("hpdi_bizdatarecordcount", "hpdi_bizdatarecord", "usagecount", 1));
    }

    @Test
    void lookupShowsAfterCalTypeAndTheSalaryItemsThatConsumedTheRecord() {
        ListView lookup = clickLink("hpdi_bizdatarecordcount", "hpdi_bizdatarecord", "usagecount", 0);

        assertTrue(lookup.getControl("billlistap") instanceof HPDICalBizDataRelEntityTypeBillList);
        // The last two columns are added only for this page type. The next lines look up their
        // values through the task's payroll scene and the person's calculation table.
        assertEquals(List.of("caltask.number", "caltask.name", "bizitem.name", "calpersonid", "aftercaltype", "actualcomsume", "salaryitem"),
            lookup.getColumns());
        // Row 0 is relation 40. Its task 50 uses scene 55, which has aftercaltype "1", and that
        // value is shown as this label.
        assertEquals("薪资发放", lookup.getCell(0, "aftercaltype"));
        // Relation 40 has person 60, whose calresultid is 70. Entries 71 and 72 of calculation
        // table 70 have bsitem 2, which is the relation's bizitem, so they give S1 and S2. Entry
        // 73 has bsitem 1 and is left out. The names are joined with "、" in no fixed order, so the
        // test compares them as a set.
        assertEquals(Set.of("S1", "S2"), Set.of(String.valueOf(lookup.getCell(0, "salaryitem")).split("、")));
        assertEquals("非薪资发放", lookup.getCell(1, "aftercaltype"));
        // Relation 41 uses task 51, whose scene 56 has aftercaltype "0". Its person 61 has no
        // hsas_calperson row, so no salary item is found.
        assertNull(lookup.getCell(1, "salaryitem"));

        ListView withoutPageType = clickLink("hpdi_bizdatacount", "hpdi_bizdata", "usagecount", 1);
        // Without pageType the lookup keeps its plain columns.
        assertFalse(withoutPageType.getColumns().contains("caltask.name"));
    }

    @Test
    void okAndCancelAreHiddenAndTheCloseButtonClosesTheLookup() {
        ListView lookup = clickLink("hpdi_bizdatarecordcount", "hpdi_bizdatarecord", "usagecount", 0);

        // The confirm buttons are hidden, and btiknow is the only way out.
        assertFalse(lookup.getControl("btnok").isVisible());
        assertFalse(lookup.getControl("btcancel").isVisible());
        lookup.getControl("btiknow").click();
        assertTrue(lookup.isClosed());
    }
}
