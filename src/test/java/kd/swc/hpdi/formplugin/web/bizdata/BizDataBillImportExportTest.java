/*
 * Tests importing into and exporting from bill 100, which rests on template 31 with one item B1
 * and one stored entry 101 for employee R71. The start form and its template download are covered,
 * along with the progress form polled through its bar, the header check of an uploaded sheet, and
 * plain export and export by import template. Tests check the export permission path and the
 * workflow path that skips it. Downloaded workbooks are read back through the attachment file
 * service and inspected cell by cell. Employee relations R71 and R72 are P1's primary and second
 * assignment, and R73 is P2's, ending before the period.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Upload;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BizDataBillImportExportTest {

    /**
     * Bill 100, opened fresh before each test after the store is reloaded.
     */
    private FormView bill;

    @BeforeEach
    void openBill() {
        DataStore.clear();
        DataStore.load("{\"bos_user\": [{\"id\": 1}], \"bos_org\": [{\"id\": 5}], \"haos_adminorghr\": [{\"id\": 6}],"
            + " \"perm_orggrant\": [{\"id\": 1, \"user\": 1, \"org\": 5, \"entity\": \"hpdi_bizdatabill\"}],"
            + " \"hsbs_calperiod\": [{\"id\": 7, \"startdate\": \"2026-12-01\", \"enddate\": \"2026-12-31\"}],"
            + " \"hsbs_datatype\": [{\"id\": 8, \"number\": \"1030_S\"}], \"bd_currency\": [{\"id\": 81, \"number\": \"CNY\", \"name\": \"元\", \"enable\": \"1\", \"status\": \"C\"}],"
            + " \"hsbs_bizitem\": [{\"id\": 21, \"number\": \"B1\", \"name\": \"加班\", \"datatype\": 8, \"enable\": \"1\", \"status\": \"C\", \"cycle\": \"0\", \"createorg\": 5}],"
            + " \"hsbs_bizobjruleconf\": [{\"id\": 41, \"number\": \"person.number\", \"name\": \"人员编号\", \"dbname\": \"person.number\"}],"
            + " \"hsbs_bizdataobjrule\": [{\"id\": 51, \"matchrule\": \"1\", \"isdefault\": true, \"entryentity\": [{\"id\": 52, \"bizobjruleconf\": 41, \"fillmode\": \"0\"}]}],"
            + " \"hsbs_bizitemgroup\": [{\"id\": 31, \"name\": \"T\", \"modeltype\": \"1\", \"enable\": \"1\", \"status\": \"C\", \"createorg\": 5, \"bizdataobjrule\": 51,"
            + " \"entryentity\": [{\"id\": 32, \"bizitem\": 21, \"usestatus\": \"1\", \"maxinputtime\": 1}]}],"
            + " \"hrpi_person\": [{\"id\": 61, \"number\": \"P1\", \"name\": \"张\"}, {\"id\": 62, \"number\": \"P2\", \"name\": \"李\"}],"
            + " \"hrpi_empposorgrel\": [" + rel(71, 61, "1", "9999-12-31") + ", " + rel(72, 61, "0", "9999-12-31") + ", " + rel(73, 62, "1", "2026-10-31") + "],"
            + " \"hpdi_bizdatabill\": [{\"id\": 100, \"billno\": \"B-1\", \"billname\": \"N\", \"billtype\": \"1\", \"org\": 5, \"adminorg\": 6, \"calperiod\": 7,"
            + " \"bizitemgroup\": 31, \"mulbizitem\": [21]}, {\"id\": 200, \"billno\": \"B-2\", \"bizitemgroup\": 31}],"
            + " \"hpdi_bizdatabillent\": [{\"id\": 101, \"bizdatabillid\": 100, \"empposorgrel\": 71,"
            + " \"entryentity\": [{\"id\": 111, \"bizitem\": 21, \"value\": \"8\", \"effectivedate\": \"2026-12-01\"}]}]}");
        RequestContext.get().setCurrUserId(1L);
        bill = open(100L, null);
    }

    private static FormView open(long pk, String source) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hpdi_bizdatabill");
        parameter.setPkId(pk);
        parameter.setCustomParam("SOURCE", source);
        return FormView.open(parameter, null);
    }

    private static String rel(int id, int person, String primary, String end) {
        // Builds one current employee relation at admin org 6 starting in 2020. Primary is "1" or
        // "0", and the end date decides whether it overlaps the bill's period.
        return "{\"id\": " + id + ", \"number\": \"R" + id + "\", \"person\": " + person + ", \"adminorg\": 6, \"isprimary\": \"" + primary
            + "\", \"datastatus\": \"1\", \"iscurrentversion\": \"1\", \"startdate\": \"2020-01-01\", \"enddate\": \"" + end + "\"}";
    }

    /** Ticks the progress form in front of the view until its bar stops; returns it. */
    private static FormView runProgress(FormView view) throws InterruptedException {
        FormView progress = view.getOpenChild();
        ProgressBar bar = progress.getControl("progressbarap");
        // The loop stops after 100 ticks, about five seconds, so a bar that never stops cannot
        // hang the test; the sleep gives the background task time between ticks.
        for (int i = 0; i < 100 && bar.isStarted(); i++) {
            Thread.sleep(50);
            bar.tick();
        }
        return progress;
    }

    /** The first sheet of the file the progress form downloaded. */
    private static Sheet downloaded(FormView progress) throws Exception {
        String line = progress.getLog().stream().filter(entry -> entry.startsWith("download ")).findFirst().get();
        // The path is cut between "path=" and the first "&", so the download line must carry an
        // "&" after the path.
        String path = line.substring(line.indexOf("path=") + 5, line.indexOf("&"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static String cell(Sheet sheet, int row, int column) {
        Row line = sheet.getRow(row);
        // Null stands for a missing row or cell; any cell read must be a string cell.
        return line == null || line.getCell(column) == null ? null : line.getCell(column).getStringCellValue();
    }

    @Test
    void importSavesTheChangedBillOpensTheStartFormAndClosingRefreshesTheBill() {
        // An unsaved header change is saved by the import operation before the start form opens.
        bill.getModel().setValue("billname", "N2");
        bill.invokeOperation("donothing_import");
        assertEquals("N2", DataStore.load("hpdi_bizdatabill", 100L).getString("billname"));
        FormView start = bill.getOpenChild();
        assertEquals("hpdi_bizbillimportstart", start.getFormShowParameter().getFormId());
        assertEquals(100L, start.getFormShowParameter().getCustomParams().get("bizDataBillId"));
        // The start form receives the bill id and whether the bill is cyclic, which is false here.
        assertEquals(Boolean.FALSE, start.getFormShowParameter().getCustomParams().get("isCycle"));

        start.close();
        // Closing the start form refreshes the bill.
        assertTrue(bill.getLog().contains("operation refresh"));
    }

    @Test
    void importOfABillWithoutItsHeaderFieldsIsRefused() {
        // With the bill name empty, no form opens and the tip lists the header fields that import
        // needs.
        bill.getModel().setValue("billname", null);
        bill.invokeOperation("donothing_import");
        assertNull(bill.getOpenChild());
        assertTrue(bill.getLog().contains("tip 请选择“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。"));
    }

    @Test
    void templateDownloadWritesOneRowPerPermittedEmployeeOfTheBillsOrgAndPeriod() throws Exception {
        bill.invokeOperation("donothing_import");
        FormView start = bill.getOpenChild();
        start.getModel().setValue("datatype", "allempdata");
        start.getControl("btndownload").click();
        FormView progress = runProgress(start);

        assertEquals("100", progress.<Label>getControl("progressnumlabel").getText());
        assertTrue(progress.getControl("panelfinish").isVisible());
        Sheet sheet = downloaded(progress);
        // Row 2 of the sheet holds field keys and row 3 their labels, with "*" on must-input
        // fields; data starts at row 4.
        assertEquals(List.of("person_number", "bizdate", "bizitem_name", "value"), List.of(cell(sheet, 2, 0), cell(sheet, 2, 1), cell(sheet, 2, 2), cell(sheet, 2, 3)));
        assertEquals("*人员编号", cell(sheet, 3, 0));
        // R72 is P1's second assignment, R73 ended before the bill's period
        assertEquals("P1", cell(sheet, 4, 0));
        assertNull(cell(sheet, 5, 0));
        // the currency number and name columns pick from the enabled currencies
        assertEquals(2, sheet.getDataValidations().size());
    }

    @Test
    void templateWithChildOrgsAlsoListsTheEmployeesOfPermittedChildOrgs() throws Exception {
        // Adds org 9 as a child of org 6 in the structure, grants it to user 1 for the entry
        // entity and places P2's relation 74 there.
        DataStore.load("{\"haos_adminorghr\": [{\"id\": 6, \"structnumber\": \"A\"}, {\"id\": 9, \"parentorg\": 6, \"structnumber\": \"A9\"}],"
            + " \"bos_org\": [{\"id\": 9}], \"perm_orggrant\": [{\"id\": 2, \"user\": 1, \"org\": 9, \"app\": \"0NXW1VOPH+QV\","
            + " \"entity\": \"hpdi_bizdatabillent\", \"permitem\": \"47156aff000000ac\"}], \"hbp_structproject\": [{\"id\": 91, \"number\": \"01\"}],"
            + " \"hbp_orgteamstruct\": [{\"id\": 92, \"orgteamhisid\": 9, \"structlongnumber\": \"A!A9\", \"datastatus\": \"1\", \"structproject\": 91,"
            + " \"iscurrentversion\": \"1\"}], \"hrpi_empposorgrel\": [" + rel(74, 62, "1", "9999-12-31").replace("\"adminorg\": 6", "\"adminorg\": 9") + "]}");
        bill.invokeOperation("donothing_import");
        FormView start = bill.getOpenChild();
        start.getModel().setValue("datatype", "allempdata");
        // Only with child orgs included does P2, now at org 9, join the download.
        start.getModel().setValue("includechild", true);
        start.getControl("btndownload").click();

        Sheet sheet = downloaded(runProgress(start));
        assertEquals(List.of("P1", "P2"), List.of(cell(sheet, 4, 0), cell(sheet, 5, 0)));
    }

    /**
     * Writes five rows, with the keys in row 2 and filler in the rest. The check then sees row 3
     * as labels and row 4 as the one data row, which matches "1行" in the message.
     */
    private static byte[] sheetWith(String... keys) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < 5; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < keys.length; c++) {
                    row.createCell(c).setCellValue(r == 2 ? keys[c] : "x" + r);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void uploadedSheetIsReadAndItsHeaderCheckedByTheBill() throws Exception {
        bill.invokeOperation("donothing_import");
        FormView start = bill.getOpenChild();
        String good = FileServiceFactory.getAttachmentFileService().upload("/test/good.xlsx",
            new ByteArrayInputStream(sheetWith("person_number", "bizitem_name", "value", "effectivedate")));
        start.<Upload>getControl("upload").upload(good);
        assertTrue(start.getLog().contains("success 导入模板校验通过，共读取1行数据。"));

        String bad = FileServiceFactory.getAttachmentFileService().upload("/test/bad.xlsx",
            new ByteArrayInputStream(sheetWith("person_number", "bizitem_name", "effectivedate")));
        start.<Upload>getControl("upload").upload(bad);
        assertTrue(start.getLog().contains("error 上传失败，导入模板格式错误。"));
    }

    @Test
    void progressFormShowsFailuresAndTheErrorLogLink() {
        // Task state is kept as a serialised config in the hpdi app cache under
        // ImpTplDownload_Task_ plus the task id; the progress form reads it on each tick.
        BizDataBillEntryImpConfig failed = new BizDataBillEntryImpConfig(null);
        failed.setStartTime(new Date());
        failed.setMessage("error");
        SWCAppCache.get("hpdi").put("ImpTplDownload_Task_t1", SerializationUtils.serializeToBase64(failed));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_bizbillimptpldownloading");
        parameter.setCustomParam("taskId", "t1");
        bill.showForm(parameter);
        FormView progress = bill.getOpenChild();
        progress.<ProgressBar>getControl("progressbarap").tick();
        // A message on the task shows the failure label; with no error log URL, the detail link
        // reports that the log is missing.
        assertEquals("下载异常，请联系系统管理员。", progress.<Label>getControl("labelap5").getText());
        progress.getControl("faildetailhyper").click();
        assertTrue(progress.getLog().contains("error 日志数据不存在"));

        failed.setMessage(null);
        // An ended task with failed rows and a log URL shows the detail link, which downloads that
        // file.
        failed.setDealEnd(true);
        failed.setFailRows(2);
        failed.setErrorLogFileUrl("/log/e.xlsx");
        SWCAppCache.get("hpdi").put("ImpTplDownload_Task_t1", SerializationUtils.serializeToBase64(failed));
        progress.<ProgressBar>getControl("progressbarap").start();
        progress.<ProgressBar>getControl("progressbarap").tick();
        assertTrue(progress.getControl("faildetailhyper").isVisible());
        progress.getControl("faildetailhyper").click();
        assertTrue(progress.getLog().contains("download /attachment/download.do?path=/log/e.xlsx"));
    }

    @Test
    void plainExportIsTaggedAndOpensTheExportSettings() {
        bill.invokeOperation("donothing_export");
        // The export operation tags the view with a permission item id before confirming.
        assertEquals("39LBPGW485E4", bill.getFormShowParameter().getCustomParam("donothing_export_PermissionItemId"));
        bill.answerConfirm(MessageBoxResult.Yes);
        FormView config = bill.getOpenChild();
        assertEquals("hpdi_bizdatabillentryexportconfig", config.getFormShowParameter().getFormId());
        // The export settings receive a total of "1", and the bill has one stored entry.
        assertEquals("1", config.getFormShowParameter().getCustomParam("EXPORT_TOTAL"));
        assertEquals("entryentity", config.getFormShowParameter().getCustomParam("entrykey"));
    }

    @Test
    void exportByTemplateWritesTheBillsEntriesInTheTemplateLayout() throws Exception {
        bill.invokeOperation("donothing_exportbytpl");
        // The confirm text gives the number of rows to be exported, here the one entry.
        assertTrue(bill.getLog().contains("confirm OKCancel 本次将导出1行数据，点击“确定”开始执行。"));
        bill.answerConfirm(MessageBoxResult.Yes);
        FormView progress = runProgress(bill);

        assertEquals("按导入模板导出", progress.<Label>getControl("title").getText());
        Sheet sheet = downloaded(progress);
        // Row 4 holds P1, the item name and the stored value, in the template's column order.
        assertEquals(List.of("P1", "加班", "8"), List.of(cell(sheet, 4, 0), cell(sheet, 4, 2), cell(sheet, 4, 3)));
        assertFalse(progress.getControl("faildetailhyper").isVisible());
    }

    @Test
    void exportRightsAreCheckedUnlessTheBillIsOpenedFromAWorkflow() {
        // Reloading grant 1 for user 9 leaves user 1 without the org grant, so confirming the
        // export throws.
        DataStore.load("{\"perm_orggrant\": [{\"id\": 1, \"user\": 9, \"org\": 5, \"entity\": \"hpdi_bizdatabill\"}]}");
        bill.invokeOperation("donothing_export");
        assertThrows(KDBizException.class, () -> bill.answerConfirm(MessageBoxResult.Yes));

        // A SOURCE of "WF" passes the right flags on the export operation, so export goes ahead
        // without the grant.
        FormView fromWorkflow = open(100L, "WF");
        fromWorkflow.invokeOperation("donothing_export");
        assertTrue(fromWorkflow.getLog().contains("operation donothing_export {ishasright=true, skipCheckDataPermission=true}"));
        fromWorkflow.answerConfirm(MessageBoxResult.Yes);
        assertEquals("hpdi_bizdatabillentryexportconfig", fromWorkflow.getOpenChild().getFormShowParameter().getFormId());
    }

    @Test
    void exportByTemplateOfABillWithoutEntriesSaysSo() {
        // Bill 200 has no entries, so export by template ends at the tip without asking.
        FormView empty = open(200L, null);
        empty.invokeOperation("donothing_exportbytpl");
        assertTrue(empty.getLog().contains("tip 暂无数据可以导出。"));
    }
}
