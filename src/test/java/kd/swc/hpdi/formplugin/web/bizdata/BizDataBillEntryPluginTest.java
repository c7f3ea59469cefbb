/*
 * Tests the business data bill form (hpdi_bizdatabill) and its entry grid against the JSON seed in
 * DATA. The grid's columns are built per template, one column per item for bill 101 on template 1
 * and bizitem/value columns for bill 102 on template 2. Tests cover how rows are loaded and paged,
 * how edited rows are read back from the app cache, and how filters reach the row count. They also
 * cover save trimming and refusals, the delete confirmation, and which lookups each row and user
 * may use. Tests check grid metadata, entry rows, the page cache and the view's log.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BizDataBillEntryPluginTest {

    /**
     * Rule 51 supplies the person_number and bizdate columns. Entry 112's bizdatastatus "2" is the
     * row given a status cell style. Record 131 and entries 121 to 123 fill the one-time items per
     * person for the lookup test. Only dimension 81 is granted to user 1.
     */
    private static final String DATA = """
        {"hsbs_datatype": [{"id": 1, "number": "1010_S"}, {"id": 2, "number": "1050_S"}, {"id": 3, "number": "1030_S"}],
         "hsbs_bizitem": [{"id": 11, "number": "B001", "name": "OT", "datatype": 1, "enable": "1", "status": "C", "cycle": "0"},
           {"id": 12, "number": "B002", "name": "Hired", "datatype": 2, "earliestdate": "2026-01-01", "enable": "1", "status": "C"},
           {"id": 13, "number": "B003", "name": "Day", "datatype": 2, "enable": "1", "status": "C", "cycle": "1"},
           {"id": 14, "number": "B004", "name": "Off", "datatype": 3, "enable": "0", "status": "C"}],
         "hsbs_bizobjruleconf": [{"id": 41, "number": "person.number", "name": "No."}, {"id": 43, "number": "bizdate"}],
         "hsbs_bizdataobjrule": [{"id": 51, "entryentity": [{"id": 1, "bizobjruleconf": 41, "fillmode": "0"},
           {"id": 2, "bizobjruleconf": 43, "fillmode": "0"}]}, {"id": 52, "isdefault": true}],
         "hsbs_bizitemgroup": [{"id": 1, "modeltype": "2", "bizdataobjrule": 51, "entryentity": [
             {"id": 1, "bizitem": 11, "usestatus": "1", "submitstartdate": "2026-12-01", "submitenddate": "2026-12-31"},
             {"id": 2, "bizitem": 12, "usestatus": "1", "submitstartdate": "2026-02-01"}, {"id": 3, "bizitem": 13, "usestatus": "1"}]},
           {"id": 2, "modeltype": "1", "bizdataobjrule": 51, "entryentity": [{"id": 4, "bizitem": 11, "usestatus": "1", "maxinputtime": 1},
             {"id": 5, "bizitem": 13, "usestatus": "1", "maxinputtime": 1}]},
           {"id": 3, "modeltype": "1", "entryentity": [{"id": 6, "bizitem": 14, "usestatus": "1"}]}],
         "hrpi_person": [{"id": 61, "number": "P001"}, {"id": 62, "number": "P002"}],
         "hrpi_empposorgrel": [{"id": 71, "person": 61}, {"id": 72, "person": 62}],
         "bos_org": [{"id": 301}], "bos_user": [{"id": 1}], "perm_orggrant": [{"id": 85, "user": 1, "org": 301, "entity": "hpdi_bizdatabill"}], "hsbs_calperiod": [{"id": 21}, {"id": 22}],
         "hpdi_bizdatabill": [{"id": 101, "bizitemgroup": 1, "mulbizitem": [11, 12, 13], "calperiod": 22, "bizdatacount": 2},
           {"id": 102, "bizitemgroup": 2, "mulbizitem": [11, 13], "calperiod": 21, "org": 301}],
         "hpdi_bizdatabillent": [
           {"id": 111, "bizdatabillid": 101, "empposorgrel": 71, "dataapprovestatus": "1", "bizdatacode": "C1",
             "entryentity": [{"id": 1, "bizitem": 11, "value": "8.5"}, {"id": 2, "bizitem": 12, "value": "2026-12-05"}]},
           {"id": 112, "bizdatabillid": 101, "empposorgrel": 72, "bizdatastatus": "2", "entryentity": [{"id": 3, "bizitem": 13, "value": "2026-12-09"}]},
           {"id": 121, "bizdatabillid": 102, "empposorgrel": 71, "entryentity": [{"id": 4, "bizitem": 11, "value": "100"}]},
           {"id": 122, "bizdatabillid": 102, "empposorgrel": 71, "entryentity": [{"id": 5, "bizitem": 13, "value": "fine"}]},
           {"id": 123, "bizdatabillid": 102, "empposorgrel": 72, "entryentity": [{"id": 6, "bizitem": 11, "value": "200"}]}],
         "hpdi_bizdata": [{"id": 131, "empposorgrel": 72, "bizitem": 11, "calperiod": 21}],
         "hsbs_bizdatadim": [{"id": 81, "name": "D1", "org": 301}, {"id": 82, "name": "D2", "org": 301}, {"id": 83, "name": "D3", "org": 9}],
         "perm_dimgrant": [{"id": 84, "user": 1, "app": "0NXW1VOPH+QV", "entity": "hpdi_bizdatabillent", "permitem": "47150e89000000ac",
           "bizdatadim": 81}],
         "bos_customparam": [{"id": 91, "number": "SWC_HPDI_BIZDATABILL_AUTOCALCSUMMARY", "value": "true"}]}
        """;

    @BeforeEach
    void load() {
        DataStore.clear();
        DataStore.load(DATA);
        RequestContext.get().setCurrUserId(1L);
        // The app cache is not part of the DataStore, so the changed-row set that the paging test
        // leaves for bill 101 is removed here; otherwise later tests on bill 101 would read its
        // edited row.
        SWCAppCache.get("hpdi_bizdatabill_entry_changed_101").remove("changed_entry_id_collection");
    }

    /**
     * A null pk opens a new bill; the given params are copied into the custom params the plugin
     * reads, such as bizItemGroupId.
     */
    private static FormView open(Long pk, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hpdi_bizdatabill");
        parameter.setPkId(pk);
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> columns(FormView bill) {
        return ((List<Map<String, Object>>) bill.getControlMetadata().get("entryentity").get("columns")).stream()
            .collect(Collectors.toMap(column -> (String) column.get("id"), column -> column, (a, b) -> a, java.util.LinkedHashMap::new));
    }

    private static DynamicObjectCollection rows(FormView bill) {
        return bill.getModel().getEntryEntity("entryentity");
    }

    @Test
    void billOnHorizontalTemplateGetsRuleItemAndFixedColumns() {
        FormView bill = open(101L, Map.of());

        Map<String, Map<String, Object>> columns = columns(bill);
        // Order: the hidden relation column, the two rule columns (person.number becomes
        // person_number), the dimension, one lower-cased column per item number, then
        // relationdata.
        assertEquals(List.of("empposorgrel", "person_number", "bizdate", "bizdatadim", "b001", "b002", "b003", "relationdata"),
            List.copyOf(columns.keySet()).subList(0, 8));
        assertEquals(Boolean.TRUE, columns.get("empposorgrel").get("hidden"));
        assertEquals(Boolean.TRUE, columns.get("bizdate").get("mustInput"));
        assertEquals("datetime", columns.get("b002").get("type"));
        // The min date comes from item 12's submit start date in template 1, not from the item's
        // own earliest date.
        assertEquals("2026-02-01", columns.get("b002").get("minDate"));
        assertEquals("datetime", columns.get("b003").get("type"));
        assertNull(columns.get("b003").get("minDate"), "an item without date limits keeps none");
        // The sum column is always placed last, after any other fixed columns.
        assertEquals("sumcol", List.copyOf(columns.keySet()).get(columns.size() - 1));
        EntryGrid grid = bill.getControl("entryentity");
        assertInstanceOf(BizDataBillEntryGrid.class, grid);
        // The grid control's items follow the same keys and order as the column metadata.
        assertEquals(List.copyOf(columns.keySet()), grid.getItems().stream().map(item -> item.getKey()).collect(Collectors.toList()));
        // Each item column is also added as a property of the entry row type, so rows can hold its
        // value.
        assertNotNull(rows(bill).getDynamicObjectType().getProperty("b001"));
        assertEquals(Boolean.TRUE, grid.getColumnProperties().get("person_number.isFixed"));
    }

    @Test
    void billOnOtherTemplateGetsItemAndValueColumns() {
        // Template 2 has no per-item columns; the item and a text value of up to 255 characters go
        // in their own columns.
        Map<String, Map<String, Object>> columns = columns(open(102L, Map.of()));

        assertEquals(Boolean.TRUE, columns.get("bizitem").get("mustInput"));
        assertEquals(255, columns.get("value").get("maxLength"));
        assertFalse(columns.containsKey("b001"));
    }

    @Test
    void missingTemplateOrDeletedBillIsRefused() {
        // Template 99 is not in the seed, so a new bill on it is refused; a pk with no stored bill
        // gets a separate message.
        KDBizException noTemplate = assertThrows(KDBizException.class, () -> open(null, Map.of("bizItemGroupId", 99L)));
        assertEquals("当前业务数据模板数据缺失，请重新选择模板并创建提报单。", noTemplate.getMessage());
        KDBizException deleted = assertThrows(KDBizException.class, () -> open(999L, Map.of()));
        assertEquals("数据不存在，可能已删除，请刷新列表重试。", deleted.getMessage());
    }

    @Test
    void horizontalGridShowsOneRowPerEntryWithItemValuesAndStyles() {
        FormView bill = open(101L, Map.of());

        DynamicObjectCollection rows = rows(bill);
        // Bill 101 has entries 111 and 112, one row each; their item values are spread into the
        // item columns.
        assertEquals(2, rows.size());
        assertEquals(new BigDecimal("8.5").toString(), rows.get(0).getString("b001"));
        assertNotNull(rows.get(0).getDate("b002"));
        // The stored bizdatacode C1 is shown as originalbizdatacode.
        assertEquals("C1", rows.get(0).getString("originalbizdatacode"));
        assertEquals("P002", rows.get(1).getString("person_number"));
        assertNotNull(rows.get(1).getDate("b003"));
        // Only entry 112, whose status is "2", gets the status font style; entry 111 has none.
        assertTrue(bill.getLog().contains("client setCellStyle entryentity[1].bizdatastatus fc=#FD6C6A"));
        assertFalse(bill.getLog().contains("client setCellStyle entryentity[0].bizdatastatus fc=#FD6C6A"));
        assertTrue(bill.getLog().contains("client callback calSummary"));
    }

    @Test
    void verticalGridShowsOneRowPerItemValueAndNoSum() {
        FormView bill = open(102L, Map.of());

        // Bill 102's three entries become three rows in stored order, each carrying its one item
        // value.
        assertEquals(List.of("100", "fine", "200"), rows(bill).stream().map(row -> row.getString("value")).collect(Collectors.toList()));
        assertEquals(13L, rows(bill).get(1).getLong("bizitem.id"));
        assertFalse(bill.getLog().contains("client callback calSummary"));
    }

    @Test
    void pagingFilteringAndChangedRowsFromTheAppCache() throws Exception {
        FormView bill = open(101L, Map.of());
        EntryGrid grid = bill.getControl("entryentity");
        // With one row per page, page 2 holds only entry 112.
        grid.setPageRow(1);

        bill.pageEntryGrid("entryentity", 2);
        assertEquals(112L, rows(bill).get(0).getPkValue());
        assertEquals("2", bill.getPageCache().get("pageindex"));
        // The style line for entry index 1 is logged twice, once when the bill opens and once on
        // page 2. On page 2, 112 is the only row shown, yet the line keeps its index from the
        // opening.
        assertEquals(2, bill.getLog().stream().filter("client setCellStyle entryentity[1].bizdatastatus fc=#FD6C6A"::equals).count());

        DynamicObject changed = rows(bill).get(0);
        changed.set("b001", "edited");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An edited row is kept in the app cache as a Java-serialised, gzipped, Base64 string
        // under its entry id. The id set under changed_entry_id_collection says which entries to
        // read from there.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(changed);
        }
        SWCAppCache.get("hpdi_bizdatabill_entry_changed_101").put("changed_entry_id_collection", new HashSet<>(Set.of(112L)));
        SWCAppCache.get("hpdi_bizdatabill_entry_changed_101").put("112", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        grid.setPageRow(50);
        // The filter on the rule column person_number keeps only P002's entry 112, and its value
        // comes from the cached edit rather than from the store.
        bill.getModel().getEntryQueryParam("entryentity").getFilterItems().add(new EntryFilterItemInfo("person_number", "eq", "P002"));
        bill.pageEntryGrid("entryentity", 1);

        assertEquals(1, rows(bill).size());
        assertEquals("edited", rows(bill).get(0).getString("b001"));
    }

    @Test
    void aFilterOnABaseDataColumnAppliesToTheCountAndThePage() {
        // Entries 141 and 142 differ only by currency, a base data column filtered by name.
        DataStore.load("{\"bd_currency\": [{\"id\": 31, \"name\": \"USD\"}, {\"id\": 32, \"name\": \"CNY\"}],"
            + " \"hpdi_bizdatabill\": [{\"id\": 103, \"bizitemgroup\": 1, \"mulbizitem\": [11], \"calperiod\": 22}],"
            + " \"hpdi_bizdatabillent\": [{\"id\": 141, \"bizdatabillid\": 103, \"empposorgrel\": 72, \"currency\": 31},"
            + " {\"id\": 142, \"bizdatabillid\": 103, \"empposorgrel\": 71, \"currency\": 32}]}");
        FormView bill = open(103L, Map.of());
        bill.getModel().getEntryQueryParam("entryentity").getFilterItems().add(new EntryFilterItemInfo("currency", "eq", "CNY"));
        bill.pageEntryGrid("entryentity", 1);
        assertEquals(List.of(142L), rows(bill).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The count helper gives 1, so the CNY filter reaches the row count as well as the page.
        assertEquals(1, BizDataBillEntryGridHelper.getRowCountCore(bill));
    }

    @Test
    void saveTrimsItemsToTheStoredOnesAndPassesDeletionsAndItemKeys() {
        FormView bill = open(101L, Map.of());
        // Item 14 is not in template 1; after save the bill keeps only its three stored items.
        bill.getModel().setValue("mulbizitem", "11,12,13,14");

        bill.invokeOperation("save");

        assertEquals(List.of(11L, 12L, 13L), bill.getModel().getDataEntity().getDynamicObjectCollection("mulbizitem").stream()
            .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList()));
        String operation = bill.getLog().stream().filter(line -> line.startsWith("operation save")).findFirst().orElseThrow();
        // The save operation's log line carries every item column key.
        assertTrue(operation.contains("b001") && operation.contains("b002") && operation.contains("b003"), operation);
    }

    @Test
    void savedCellsShowWhenThePageIsTurnedBackInEitherLayout() {
        FormView horizontal = open(101L, Map.of());
        // Setting a value with a row index edits that row, here entry 112.
        horizontal.getModel().setValue("b001", "9", 1);
        horizontal.getModel().setValue("remark", "late", 1);
        horizontal.invokeOperation("save");
        horizontal.pageEntryGrid("entryentity", 1);
        // Turning back to page 1 reloads rows, and the saved cells show instead of the earlier
        // values.
        assertEquals("9", rows(horizontal).get(1).getString("b001"));
        assertEquals("late", rows(horizontal).get(1).getString("remark"));

        FormView vertical = open(102L, Map.of());
        vertical.getModel().setValue("value", "150", 0);
        vertical.invokeOperation("save");
        vertical.pageEntryGrid("entryentity", 1);
        assertEquals(List.of("150", "fine", "200"), rows(vertical).stream().map(row -> row.getString("value")).collect(Collectors.toList()));
    }

    @Test
    void newBillWithoutUsableItemIsRefused() {
        // Template 3's only item 14 is disabled, so save fails and no bill 103 appears in the
        // store.
        FormView bill = open(null, Map.of("bizItemGroupId", 3L));
        bill.getModel().setValue("bizitemgroup", 3L);

        assertFalse(bill.invokeOperation("save").isSuccess());
        assertTrue(bill.getLog().contains("error 业务数据模板不可用，或未查询到可用的业务项目，请检查。"));
        assertNull(DataStore.load("hpdi_bizdatabill", 103L));
    }

    @Test
    void deleteAsksAndDeletesTheSelectedStoredEntries() {
        FormView bill = open(101L, Map.of("showway", "hstc"));
        // With no row selected, delete stops at an error before any confirm.
        bill.invokeOperation("donothing_deleteentry");
        assertTrue(bill.getLog().contains("error 请选择要删除的数据。"));

        bill.<EntryGrid>getControl("entryentity").selectRows(1);
        bill.invokeOperation("donothing_deleteentry");
        assertTrue(bill.getLog().contains("confirm OKCancel 选中的1条记录删除后将无法恢复，是否继续？"));
        // Cancel keeps entry 112 and ends with a modify operation.
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertNotNull(DataStore.load("hpdi_bizdatabillent", 112L));
        assertEquals("operation modify", bill.getLog().get(bill.getLog().size() - 1));

        bill.invokeOperation("donothing_deleteentry");
        bill.answerConfirm(MessageBoxResult.Yes);
        // Yes deletes only the selected entry 112 and clears the ids held in the page cache.
        assertNull(DataStore.load("hpdi_bizdatabillent", 112L));
        assertNotNull(DataStore.load("hpdi_bizdatabillent", 111L));
        assertNull(bill.getPageCache().get("deleteentryids"));
    }

    @Test
    void lookupsOfferOnlyWhatTheRowAndTheUserMayTake() {
        FormView bill = open(102L, Map.of());

        // Row 0 is person 71, whose entry 122 already uses item 13 at one input, so only item 11
        // is left. Row 2 is person 72, whose item 11 is used by entry 123 and by record 131 for
        // period 21, so only item 13 is left.
        assertEquals(List.of("OT"), bill.lookup("bizitem", 0), "the cyclic item is full for the first person");
        assertEquals(List.of("Day"), bill.lookup("bizitem", 2), "the second person's submitted item is full");
        // D2 belongs to the bill's org but is not granted, and D3 belongs to another org.
        assertEquals(List.of("D1"), bill.lookup("bizdatadim", 0));
        bill.lookup("currency", 0);
        assertTrue(bill.getLog().get(bill.getLog().size() - 1).startsWith("lookup currency (single)"));
    }
}
