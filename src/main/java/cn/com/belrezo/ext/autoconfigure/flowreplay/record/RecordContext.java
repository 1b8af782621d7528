/*
 * Holds the settings and live state of one recording session: the use-case set, time and size
 * limits, start and end timestamps, a bounded queue of captured traces, and a finished flag and
 * result. Request recorders add traces with offerTrace, and pollTrace drains them. isTimeToEnd
 * measures elapsed time from the startTime that start() sets. Timestamps, size, flag and result
 * are volatile so that writes made on one thread are seen on others. The queue is a thread-safe
 * LinkedBlockingQueue.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.RecordDetailContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint.RecordConfigDto;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordContext {

    private static final Logger log = LoggerFactory.getLogger(RecordContext.class);
    /**
     * Capacity of traceQueue; once 500 traces are waiting, offerTrace drops new ones instead of
     * blocking.
     */
    private static final int TRACE_QUEUE_SIZE = 500;

    /**
     * 录制配置
     */
    private final Long usecaseSetId;
    private final Integer maxMinutes;//录制最大分钟数
    private volatile Long startTime;
    private volatile Long endTime;
    private final Integer maxFileSize;//文件最大大小
    private volatile long currentFileSize;//当前缓存的累计文件大小
    private LinkedBlockingQueue<FlowReplayTrace> traceQueue = new LinkedBlockingQueue<>(TRACE_QUEUE_SIZE);//录制结果队列

    /**
     * 录制结果
     */
    private volatile boolean recordFinished = false;
    private volatile RecordResult recordResult;//录制结束结果

    /**
     * 录制详情上下文
     */
    private final RecordDetailContext recordDetailContext;

    /**
     * A null or illegal config is rejected with FlowReplayException. startTime stays null until
     * start() is called, so isTimeToEnd reports true before that.
     */
    public RecordContext(RecordConfigDto recordConfig) {
        if (recordConfig == null || !recordConfig.isLegal()) {
            throw new FlowReplayException("录制配置为空or录制参数不合法");
        }
        this.usecaseSetId = recordConfig.getUsecaseSetId();
        this.maxMinutes = recordConfig.getMaxMinutes();
        this.startTime = null;
        this.endTime = null;
        this.maxFileSize = recordConfig.getMaxFileSize();
        this.currentFileSize = 0;
        this.recordResult = null;
        this.recordDetailContext = new RecordDetailContext(recordConfig.getStackFramesPrefixWhitelist());
    }

    public RecordDetailContext getRecordDetailContext() {
        return recordDetailContext;
    }

    /**
     * 是否达到最大录制时间长度限制
     *
     * @return true 达到最大录制时间
     */
    public boolean isTimeToEnd() {
        // A missing start time or limit counts as expired, so recording stops rather than running
        // unbounded.
        if (startTime == null || maxMinutes == null) {
            log.error("录制开始时间为空or最大录制分钟数为空_返回需要结束录制");
            return true;//失败就结束录制
        }
        // For example, with maxMinutes 30 the end is startTime + 1,800,000 ms. The session ends
        // only once the current time is strictly past that value.
        long expectEndTime = startTime + maxMinutes * 60 * 1000;
        return expectEndTime < System.currentTimeMillis();
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    public void end() {
        this.endTime = System.currentTimeMillis();
    }

    public void setRecordResult(RecordResult recordResult) {
        this.recordResult = recordResult;
    }

    public Long getUsecaseSetId() {
        return usecaseSetId;
    }

    public Integer getMaxFileSize() {
        return maxFileSize;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public RecordResult getRecordResult() {
        return recordResult;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void offerTrace(FlowReplayTrace trace) {
        // offer discards the trace and returns false when 500 traces are already queued; that
        // return value is ignored here.
        traceQueue.offer(trace);
    }

    public FlowReplayTrace pollTrace() throws InterruptedException {
        // Waits up to two seconds for a trace and returns null if none arrives in that time.
        return traceQueue.poll(2, TimeUnit.SECONDS);
    }

    public boolean isTraceQueueEmpty() {
        // Same as isEmpty on the queue; it reflects only this instant, since other threads may
        // offer concurrently.
        return traceQueue.size() < 1;
    }


    /**
     * Only sets the flag; it neither stops later offers nor clears queued traces.
     */
    public void recordFinished() {
        this.recordFinished = true;
    }

    public boolean isRecordFinished() {
        return this.recordFinished;
    }
}
