/*
 * Reads an uploaded spreadsheet from the attachment file service and streams its rows into a
 * shared config. Rows from fixHeadHeight - 1 up to headEndHeight become header rows. Later rows
 * are numbered and queued for a consumer. The task runs as a Callable on another thread, so call
 * installs a copy of the caller's request context first and clears it afterwards. resolveEnd is
 * set only when the reader finishes without an exception, which lets a consumer tell a failed
 * parse from a complete one.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 解析excel，将数据放入dataQueues
 */
@SdkDeprecated
public class BizDataBillEntryImpResolveTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(BizDataBillEntryImpResolveTask.class);

    private final String SWC_HSBP_FORMPLUGIN = "swc-hsbp-formplugin";
    private RequestContext ctx;
    private BizDataBillEntryImpConfig conf;

    @SdkDeprecated
    public BizDataBillEntryImpResolveTask(RequestContext ctx, BizDataBillEntryImpConfig conf) {
        this.ctx = ctx;
        this.conf = conf;
    }

    @Override
    public Object call() throws Exception {
        try {
            // The worker thread has no request context of its own, so it needs a copy of the
            // submitter's before any file service call.
            RequestContext.copyAndSet(this.ctx);
            resolve();
            return null;
        } catch (Exception e) {
            log.error(e);
            // resolve catches its own failures, so only errors raised outside its try block, such
            // as a missing height parameter, reach here. They surface to whoever holds the Future.
            throw new RuntimeException(e);
        } finally {
            // Clears the context so a pooled thread does not carry it into its next task.
            RequestContext.set(null);
        }
    }

    private void resolve() {
        // A missing url becomes the text "null" rather than failing here. The two height values
        // below are unboxed, so if either is absent or not an Integer, the task stops before any
        // file is opened.
        String url = String.valueOf(conf.getParam().get("url"));
        int headEndHeight = (int) conf.getParam().get("headEndHeight");
        int fixHeadHeight = (int) conf.getParam().get("fixHeadHeight");

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = null;

        try {
            conf.setResolveBegin(true);
            in = service.getInputStream(url);
            new ExcelReader().read(in, new SheetHandler() {

                @Override
                public void handleRow(ParsedRow row) {
                    // 跳过固定头部之前的行
                    if (row.getRowNum() < (fixHeadHeight - 1)) {
                        return;
                    }
                    // With headEndHeight 3, rows 2 and 3 in the example above go into dataHead,
                    // and data starts at row 4.
                    if (row.getRowNum() <= headEndHeight) {// 表头范围
                        conf.getDataHead().add(row.getData());
                    }
                    // 数据开始的行号
                    else {
                        // 解析出一行数据就总数就+1
                        conf.setResolveRows(conf.getResolveRows() + 1);
                        // 当解析进度大于总数后，代表了文件暂时不带行数，需要修改下总行数，为了进度条的效果
                        if (conf.getTotalRows() < conf.getResolveRows()) {
                            // Raises the total when the reader reported no count, or a smaller
                            // one, so the progress ratio never exceeds the rows actually seen.
                            conf.setTotalRows(conf.getResolveRows());
                        }
                        Map<Integer, String> data = row.getData();
                        if (data != null) {
                            // 把序号存入行中，序号从0开始,保存行号的key为-99
                            data.put(-99, String.valueOf(((row.getRowNum()) - (headEndHeight + 1))));
                            conf.getDataQueues().add(data);
                        }
                    }

                    // 队列达到暂停阈值时，暂停读取，等待后台消费
                    if (conf.getDataQueues().size() >= BizDataBillEntryImpConfig.STOP_RESOLVE_SIZE) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            log.error(e);
                            // Keeps the interrupt and stops reading, so the task ends as a failed parse.
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(e);
                        }
                    }
                }

                @Override
                public void setRowCount(int rowCount) {
                    super.setRowCount(rowCount);
                    // Converts the sheet's row count into data rows. For example, a count of 1004
                    // with headEndHeight 3 gives 1000. Rows read beyond this estimate raise it
                    // again in handleRow.
                    conf.setTotalRows(rowCount - (headEndHeight + 1));
                }

            });
            // Reached only after the whole sheet was read. On failure the flag stays false.
            conf.setResolveEnd(true);
        } catch (Exception e) {
            // Parse errors are logged here and not rethrown. The caller's Future completes
            // normally, with resolveEnd still false.
            log.error(ResManager.loadKDString("上传失败，导入模板格式错误。", "DynamicEntryImportStartEdit_14", SWC_HSBP_FORMPLUGIN));
            log.error(e);
        } finally {
            try {
                // The stream is opened inside the try, so it can still be null here if
                // getInputStream failed.
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

}
