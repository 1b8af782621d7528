/*
 * Holds the shared state of one replay run, identified by a report id: a bounded queue of traces
 * and a bounded queue of per-trace results, each with a volatile flag that the producing side sets
 * when it is done. Putting blocks once a queue holds 500 items, while polling waits two seconds
 * and returns null on timeout. A null from a poll therefore does not end a stream; the matching
 * flag and empty check do. start and end stamp wall-clock times, and end also discards whatever is
 * left in both queues.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.RecordDetailContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayConfigDto;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReplayContext {

    private final static Logger log = LoggerFactory.getLogger(ReplayContext.class);

    /**
     * Capacity of each queue; once a queue is full, put blocks until a consumer takes an element.
     */
    private final static int TRACE_QUEUE_SIZE = 500, RESULT_QUEUE_SIZE = 500;

    @Getter
    private final Long reportId;

    @Getter
    private final String usecaseSetUrl;

    @Getter
    private final Integer replayThreadPoolSize;

    /**
     * 回归开始结束时间
     */
    @Getter
    private volatile Long startTime, endTime;

    /**
     * 用例traces
     */
    private LinkedBlockingQueue<FlowReplayTrace> traceQueue;

    /**
     * 用例加载完毕flag
     */
    private volatile boolean tracesLoadFinished;

    /**
     * 用例执行结果队列
     */
    private LinkedBlockingQueue<ReplayTraceResult> resultQueue;

    /**
     * 回归执行结束flag
     */
    private volatile boolean replayersDone;

    @Getter
    @Setter
    private volatile ReplayResult replayResult;

    @Getter
    private final RecordDetailContext replayDetailContext;

    public ReplayContext(ReplayConfigDto replayConfig) {
        // A null config, or one whose isLegal is false, raises FlowReplayException before any
        // field is assigned.
        if (replayConfig == null || !replayConfig.isLegal()) {
            throw new FlowReplayException("回归配置为空or参数不合法");
        }
        this.reportId = replayConfig.getReportId();
        this.usecaseSetUrl = replayConfig.getUsecaseSetUrl();
        this.traceQueue = new LinkedBlockingQueue<>(TRACE_QUEUE_SIZE);
        this.resultQueue = new LinkedBlockingQueue<>(RESULT_QUEUE_SIZE);
        this.tracesLoadFinished = false;
        this.replayersDone = false;
        this.startTime = null;
        this.endTime = null;
        this.replayResult = null;
        this.replayThreadPoolSize = replayConfig.getReplayThreadPoolSize();
        // The detail context is built from the config's stack-frame prefix whitelist.
        this.replayDetailContext = new RecordDetailContext(replayConfig.getStackFramesPrefixWhitelist());
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    public void end() {
        this.endTime = System.currentTimeMillis();
        // Clearing drops any trace or result not yet consumed, so end should be called only after
        // consumers are finished with both queues.
        this.traceQueue.clear();
        this.resultQueue.clear();
    }

    /**
     * 回归traces
     */
    public void putTrace(FlowReplayTrace trace) throws InterruptedException {
        traceQueue.put(trace);
    }

    public FlowReplayTrace pollTrace() throws InterruptedException {
        // Returns null when nothing arrives within two seconds, so callers must handle null.
        return traceQueue.poll(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    public boolean isTraceQueueEmpty() {
        // A snapshot only: another thread can add an item right after this check.
        return this.traceQueue.size() < 1;
    }

    public void tracesLoadFinish() {
        // The volatile write makes the flag visible to polling threads without locking.
        this.tracesLoadFinished = true;
        log.debug("引流回归_用例集加载结束_reportId_{}", reportId);
    }

    public boolean isTracesLoadFinished() {
        return this.tracesLoadFinished;
    }

    /**
     * 回归逐个流结果
     */
    public void putResult(ReplayTraceResult result) throws InterruptedException {
        resultQueue.put(result);
    }

    public ReplayTraceResult pollResult() throws InterruptedException {
        return resultQueue.poll(2, TimeUnit.SECONDS);
    }

    public boolean isResultQueueEmpty() {
        return this.resultQueue.size() < 1;
    }

    public void replayersDone() {
        // Together with an empty result queue, this flag shows that no more results will arrive.
        this.replayersDone = true;
        log.debug("引流回归_回归器回归结束_reportId_{}", reportId);
    }

    public boolean isReplayersDone() {
        return this.replayersDone;
    }

}
