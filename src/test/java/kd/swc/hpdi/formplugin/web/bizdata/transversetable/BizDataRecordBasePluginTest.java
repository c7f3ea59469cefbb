/*
 * Tests the list of business data records that the wide list helper opens inside a host form. The
 * host receives custom params such as bizitemgroup and condition, and list gives the embedded
 * ListView. The tests check that rows are filtered by group or by rollback ids, that each selected
 * item becomes a typed column, what the applyno link does, and that the close operation closes the
 * list and its host.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.host;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.list;
import static kd.swc.hpdi.formplugin.web.bizdata.transversetable.WideListFixture.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BizDataRecordBasePluginTest {

    private static IListColumn column(ListView list, String key) {
        // findFirst().get() throws when no column has the key, so a missing column fails the test
        // right here.
        return list.getListColumns().stream().filter(column -> key.equals(column.getListFieldKey())).findFirst().get();
    }

    @Test
    void listShowsOnlyTheGroupsRecordsAndCachesItsFilters() {
        ListView list = list(host(Map.of("bizitemgroup", "10")));
        assertEquals(3, list.getRows().size());
        // The group filter is kept in the page cache under columnFilterList as text.
        assertTrue(list.getPageCache().get("columnFilterList").contains("bizitemgroup = 10"));

        ListShowParameter alone = new ListShowParameter();
        alone.setBillFormId("hpdi_bizdatarecord");
        // A list opened on its own, with no host, has no group and shows no rows.
        assertTrue(((ListView) FormView.open(alone, null)).getRows().isEmpty());
    }

    @Test
    void aRollbackPageListsTheIdsItsParentPassesInsteadOfTheGroup() {
        FormView host = host(Map.of("bizitemgroup", "10", "condition", new HashMap<>(Map.of("bizDataRecordIds", "[201,204]"))));
        ListView list = list(host);
        // The rollback flag is keyed by the list's page id plus "_rollbackpage" in the
        // bizdatagroupcacheid app cache. With the flag set, a refresh filters by the
        // bizDataRecordIds condition instead of the group.
        SWCAppCache.get("bizdatagroupcacheid").put(list.getPageId() + "_rollbackpage", "1");

        list.refresh();

        // Without the flag the group gives 201 to 203, so 204 shows that the ids replaced the
        // group filter.
        assertEquals(List.of(201L, 204L), list.getRows().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void eachSelectedItemIsAColumnTypedByItsDataTypeWithTheRecordsValues() {
        FormView host = host(Map.of("bizitemgroup", "10"));
        // The items must be chosen before the list is built, because each selected item adds a
        // column wt01, wt02 or wt03.
        host.getModel().setValue("mulbizitem", new Object[] {101L, 102L, 103L});
        ListView list = list(host);

        assertInstanceOf(DecimalListColumn.class, column(list, "wt01"));
        // An exact class comparison is used because a subclass of ListColumn, such as a decimal
        // column, must not pass.
        assertEquals(ListColumn.class, column(list, "wt02").getClass());
        assertEquals("Hours", column(list, "wt01").getCaption().getLocaleValue());
        DynamicObject row = list.getRows().get(0);
        assertEquals(new BigDecimal("8.5"), row.get("wt01"));
        assertEquals("Night", row.get("wt02"));
        assertInstanceOf(Date.class, row.get("wt03"));
        assertInstanceOf(BizDataEntityTypeBillList.class, list.getControl("billlistap"));
    }

    @Test
    void applyNoLinkOpensTheBillReadOnlyOrSaysWhyNot() {
        ListView list = list(host(Map.of("bizitemgroup", "10")));

        // Row 1's bill is outside the user's data rule, and row 2 has no bill. Both clicks only
        // log an error.
        list.hyperLinkClick("applyno", 1);
        assertTrue(logged(list, "error 您没有“查询”“业务数据提报”的数据权限规则"));
        list.hyperLinkClick("applyno", 2);
        assertTrue(logged(list, "error 关联单据不存在"));
        list.hyperLinkClick("applyno", 0);
        // Row 0 opens bill 401 of hpdi_bizdatabill as a child form in view status.
        BaseShowParameter bill = (BaseShowParameter) list.getOpenChild().getFormShowParameter();
        assertEquals("hpdi_bizdatabill", bill.getFormId());
        assertEquals(401L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    @Test
    void closeOperationClosesTheListAndItsHost() {
        FormView host = host(Map.of("bizitemgroup", "10"));
        ListView list = list(host);

        list.invokeOperation("donothing_close");

        assertTrue(list.isClosed());
        assertTrue(host.isClosed());
    }
}
