/*
 * Holds the shared, serializable state of one bulk row import. A reading task fills the header
 * list and a bounded row queue, and counters record how many rows were read, waiting, processed
 * and failed. The flags resolveBegin, resolveEnd and dealEnd mark the stages of the run.
 * STOP_RESOLVE_SIZE is a pause threshold set below the queue's own capacity of 10000. A progress
 * form reads a serialized snapshot of this object and turns the counters into percentages through
 * getProgress and getErrFileProgress.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

public class BizDataBillEntryImpConfig implements Serializable {
    /**
     * Fixes the serialized form, because the progress form rebuilds this object from a Base64
     * snapshot rather than sharing the live instance.
     */
    private static final long serialVersionUID = -5794864523728826422L;

    /**
     * 任务进度缓存key格式
     */
    public static final String KEY_TASK_PROGRESS = "TaskProgress_{0}";


    /**
     * 批量导入数据量大小
     */
    public static final int BATCH_IMPORT_SIZE = 10000;

    /**
     * 批量保存到业务表中数据量大小
     */
    public static final int BATCH_SAVE_SIZE = 1000;
    /**
     * 达到该值时，程序读入队列会暂停
     */
    public static final int STOP_RESOLVE_SIZE = 9000;
    /**
     * 是否开始解析
     */
    private boolean resolveBegin = false;
    /**
     * 是否解析结束
     */
    private boolean resolveEnd = false;
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 表单头部key
     */
    private List<Map<Integer, String>> dataHead = new ArrayList<>(10);
    /**
     * 数据信息queue
     */
    private LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>(10000);
    /**
     * 运行参数对象
     */
    private Map<String, Object> param;
    /**
     * 定义开始时间
     */
    private Date startTime;
    /**
     * 定义结束时间
     */
    private Date endTime;
    /**
     * 总条数
     */
    private int totalRows = 0;
    /**
     * 定义读取行数
     */
    private int resolveRows = 0;
    /**
     * 定义等待处理数（包括处理中和未处理）
     */
    private int waitDealRows = 0;
    /**
     * 定义已发布数据队列中的数据处理条数
     */
    private int dealRows = 0;
    /**
     * 定义处理失败条数
     */
    private int failRows = 0;
    /**
     * 定义错误文件已处理的行数
     */
    private int dealRowsErrFile = 0;
    /**
     * 固定头部高度
     */
    private Integer fixHeadHeight = 3;
    /**
     * 进程是否结束
     */
    private boolean dealEnd = false;
    /**
     * 进度条handler
     */
    private ProgressHandler handler = new ProgressHandler(0, null);
    /**
     * 错误日志文件
     */
    private String errorLogFileUrl;
    /**
     * 返回的描述信息，可存储：error
     */
    private String message;
    /**
     * 模板最后一列的列index
     */
    private short lastCellNum = 0;

    @SdkDeprecated
    public BizDataBillEntryImpConfig(Map<String, Object> param) {
        // The resolve task reads the keys "url", "headEndHeight" and "fixHeadHeight" from this
        // map. The two height values must be Integers, because they are cast and unboxed.
        this.param = param;
    }


    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @SdkDeprecated
    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public void setDataHead(List<Map<Integer, String>> dataHead) {
        // Replaces the list reference. The resolve task calls the getter on every row, so a list
        // set here receives every header row added afterwards.
        this.dataHead = dataHead;
    }

    @SdkDeprecated
    public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }

    public void setDataQueues(LinkedBlockingQueue<Map<Integer, String>> dataQueues) {
        // The reader adds rows through the getter on each call, so swapping the queue mid-run
        // sends later rows to the new queue. The earlier rows stay in the old one.
        this.dataQueues = dataQueues;
    }

    @SdkDeprecated
    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    @SdkDeprecated
    public int getTotalRows() {
        return totalRows;
    }

    @SdkDeprecated
    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    @SdkDeprecated
    public int getDealRows() {
        return dealRows;
    }

    @SdkDeprecated
    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    @SdkDeprecated
    public int getFailRows() {
        return failRows;
    }

    @SdkDeprecated
    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    @SdkDeprecated
    public ProgressHandler getHandler() {
        return handler;
    }

    public void setHandler(ProgressHandler handler) {
        this.handler = handler;
    }

    public boolean isResolveBegin() {
        return resolveBegin;
    }

    public void setResolveBegin(boolean resolveBegin) {
        this.resolveBegin = resolveBegin;
    }

    @SdkDeprecated
    public boolean isResolveEnd() {
        return resolveEnd;
    }

    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    @SdkDeprecated
    public Integer getFixHeadHeight() {
        return fixHeadHeight;
    }

    public void setFixHeadHeight(Integer fixHeadHeight) {
        this.fixHeadHeight = fixHeadHeight;
    }

    @SdkDeprecated
    public String getErrorLogFileUrl() {
        return errorLogFileUrl;
    }

    @SdkDeprecated
    public void setErrorLogFileUrl(String errorLogFileUrl) {
        this.errorLogFileUrl = errorLogFileUrl;
    }

    @SdkDeprecated
    public Date getStartTime() {
        return startTime;
    }

    @SdkDeprecated
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @SdkDeprecated
    public Date getEndTime() {
        return endTime;
    }

    @SdkDeprecated
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @SdkDeprecated
    public int getResolveRows() {
        return resolveRows;
    }

    @SdkDeprecated
    public void setResolveRows(int resolveRows) {
        this.resolveRows = resolveRows;
    }

    @SdkDeprecated
    public boolean isDealEnd() {
        return dealEnd;
    }

    @SdkDeprecated
    public void setDealEnd(boolean dealEnd) {
        this.dealEnd = dealEnd;
    }

    @SdkDeprecated
    public int getWaitDealRows() {
        return waitDealRows;
    }

    @SdkDeprecated
    public void setWaitDealRows(int waitDealRows) {
        this.waitDealRows = waitDealRows;
    }

    public int getDealRowsErrFile() {
        return dealRowsErrFile;
    }

    public void setDealRowsErrFile(int dealRowsErrFile) {
        this.dealRowsErrFile = dealRowsErrFile;
    }

    public short getLastCellNum() {
        return lastCellNum;
    }

    public void setLastCellNum(short lastCellNum) {
        this.lastCellNum = lastCellNum;
    }

    /**
     * 获取进度百分比
     */
    @SdkDeprecated
    public int getProgress() {
        // dealEnd takes priority over every counter and is the only way this method returns 100.
        if (isDealEnd()) {
            return 100;
        }

        // Guards the division below while the total is still unknown, for example before the
        // reader has reported a row count.
        if (getTotalRows() == 0) {
            // 总行数为0时，进度为0
            return 0;
        }

        // Multiplying before dividing keeps integer precision, and the result truncates. For
        // example, 2 of 3 rows gives 200 / 3 = 66.
        int progress = 100 * getDealRows() / getTotalRows();

        // 处理结束前进度不为100
        if (progress >= 100 && !isDealEnd()) {
            // A count that reaches or passes the total, such as 10 of 10, is held at 99. This way
            // the bar only completes once dealEnd is set.
            progress = 99;
        }

        return progress;
    }

    /**
     * 获取错误文件进度百分比
     */
    public int getErrFileProgress() {
        // Error-file progress ends at 100 as soon as processing is flagged as finished.
        if (isDealEnd()) {
            return 100;
        }

        if (getResolveRows() == 0) {
            return 0;
        }

        // Measured against rows read rather than the total, with no 99 cap. For example, 250 of
        // 1000 read rows gives 25.
        int progress = 100 * getDealRowsErrFile() / getResolveRows();

        return progress;
    }

    public String getMessage() {
        return message;
    }

    @SdkDeprecated
    public void setMessage(String message) {
        this.message = message;
    }

}
