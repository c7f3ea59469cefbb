/*
 * Tests the host form of the wide record list. The host picks a group, preselects that group's
 * items in the multi-select field mulbizitem, and builds the embedded record list with one column
 * per selected item. items reads the selected item ids, and itemColumns reads the two columns just
 * before calsalarydate, where the item columns are placed. The last test checks that a selection
 * of more than 200 items asks first, and that Cancel keeps the old selection and the old list.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.host;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.list;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class BizDataRecordHerizonPluginTest {

    private static List<Object> items(FormView host) {
        DynamicObjectCollection rows = host.getModel().getDataEntity().getDynamicObjectCollection("mulbizitem");
        // Each entry of the multi-select field keeps the chosen item under fbasedataid.
        return rows.stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    private static List<String> itemColumns(ListView list) {
        List<String> columns = list.getColumns();
        // The slice always has two columns and throws if calsalarydate has fewer than two columns
        // before it. It suits only tests that select exactly two items.
        return columns.subList(columns.indexOf("calsalarydate") - 2, columns.indexOf("calsalarydate"));
    }

    @Test
    void openedWithAGroupShowsItsRecordsWithThePreselectedItems() {
        FormView host = host(Map.of("bizitemgroup", "10"));

        assertEquals(10L, host.getModel().getDataEntity().getDynamicObject("bizitemgroup").getPkValue());
        // Opening with group 10 preselects items 101 and 102, and the list shows that group's
        // records 201 to 203.
        assertEquals(List.of(101L, 102L), items(host));
        ListView list = list(host);
        assertEquals("hpdi_bizdatarecord", list.getBillFormId());
        assertEquals(List.of("wt01", "wt02"), itemColumns(list));
        assertEquals(List.of(201L, 202L, 203L), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void groupLookupOffersAuditedCustomGroupsOfPermittedOrgsWithinTheDataRule() {
        assertEquals(List.of("Wide"), host(Map.of()).lookup("bizitemgroup"));
    }

    @Test
    void changingTheGroupPreselectsItsItemsAndChangingItemsReloadsTheList() {
        FormView host = host(Map.of());
        // Without a group the list has no rows.
        assertTrue(list(host).getRows().isEmpty());

        host.getModel().setValue("bizitemgroup", 10L);
        assertEquals(List.of(101L, 102L), items(host));
        // The item lookup offers all three items of the group, not only the preselected ones.
        assertEquals(List.of("Hours", "Shift", "Joined"), host.lookup("mulbizitem"));

        host.getModel().setValue("mulbizitem", new Object[] {103L, 101L});
        // The columns follow the order of selection, so choosing 103 and then 101 gives wt03 and
        // then wt01.
        assertEquals(List.of("wt03", "wt01"), itemColumns(list(host)));
    }

    @Test
    void moreThan200ItemsAskFirstAndCancelKeepsThePreviousSelection() {
        FormView host = host(Map.of("bizitemgroup", "10"));
        StringBuilder many = new StringBuilder("{\"hsbs_bizitem\": [");
        // The range 1001 to 1201 gives 201 items, one more than 200. A comma goes before every id
        // except the first.
        LongStream.rangeClosed(1001, 1201).forEach(id -> many.append(id > 1001 ? "," : "").append("{\"id\": ").append(id).append('}'));
        DataStore.load(many.append("]}").toString());
        ListView before = list(host);

        host.getModel().setValue("mulbizitem", LongStream.rangeClosed(1001, 1201).boxed().toArray());
        assertTrue(logged(host, "confirm OKCancel 查询的业务项目数量超过200"));
        // While the confirm is open the list is not rebuilt, and the same instance is still shown.
        assertSame(before, list(host));

        host.answerConfirm(MessageBoxResult.Cancel);
        // Cancel restores the selection from before the change, and the list stays as it was.
        assertEquals(List.of(101L, 102L), items(host));
        assertSame(before, list(host));
    }
}
