/*
 * Tests how the export plugin sets the precision of numeric item cells when the wide record list
 * is exported. HRListExporter.export runs the export and returns rows of cell values, whose
 * positions match list.getColumns(). The plugin collects precision while the data is queried and
 * applies it in beforeWriteData. When no record is queried, it changes nothing.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.host;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.host.DataStore;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.HRListExporter;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;

class BizDataRecordHRExportPluginTest {

    @Test
    void exportWritesEachNumericItemWithItsScaleLimit() {
        ListView list = list(host(Map.of("bizitemgroup", "10")));

        List<List<Object>> rows = HRListExporter.export(list);

        // The wt01 cell arrives as a NumberPrecision with precision 2, so the value 8.5 prints as
        // 8.50.
        NumberPrecision hours = (NumberPrecision) rows.get(0).get(list.getColumns().indexOf("wt01"));
        assertEquals(2, hours.getPrecision());
        assertEquals("8.50", hours.toString());
    }

    @Test
    void aScaledItemAfterTheGroupsFirstKeepsItsScaleLimit() {
        ListView list = list(host(Map.of("bizitemgroup", "10")));
        // the group's entries reordered after the list opened: the scaled item is no longer the first
        DataStore.load(("{'hsbs_bizitemgroup': [{'id': 10, 'name': 'Wide', 'number': 'G-WIDE', 'modeltype': '2', 'status': 'C', 'createorg': 1,"
            + " 'entryentity': [{'id': 2, 'bizitem': 102, 'usestatus': '1'}, {'id': 1, 'bizitem': 101, 'usestatus': '1'}]}]}").replace('\'', '"'));

        // The list keeps its columns, and the export rereads the group. 8.50 shows that the
        // precision is matched to item 101 rather than to the first entry of the group.
        List<List<Object>> rows = HRListExporter.export(list);

        assertEquals("8.50", rows.get(0).get(list.getColumns().indexOf("wt01")).toString());
    }

    @Test
    void withNoRecordQueriedTheCellsStayAsTheyAre() {
        // The host is opened only so the store and context are set up. The plugin itself is called
        // directly below.
        host(Map.of("bizitemgroup", "10"));
        BizDataRecordHRExportPlugin plugin = new BizDataRecordHRExportPlugin();
        AfterQueryDataEventArgs query = new AfterQueryDataEventArgs(new ArrayList<>(), null);
        plugin.afterQueryData(query);
        // An empty query result leaves the custom params unset.
        assertNull(query.getCustomParams());

        NumberPrecision cell = new NumberPrecision(10, null, true, new BigDecimal("8.5"));
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(List.of(new KeyValue("wt01", "Hours")), List.of(List.of(cell)),
            new java.util.concurrent.ConcurrentHashMap<>()));
        // Without queried records no precision is known, so the cell keeps the 10 it was built
        // with.
        assertEquals(10, cell.getPrecision());
    }
}
