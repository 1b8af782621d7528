/*
 * Outcome of replaying one recorded case. It can only be built through two static factories and
 * has no setters. failResult stores an error type and detail but no replay value. successResult
 * stores the replayed response bytes but no error. Both keep the recorded trace, the replay-detail
 * trace and the set of step parameter diffs. ReplayResultBuilder reads these through the getters
 * to build a summary.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.util.Set;

/**
 * 单个用例的回归结果
 */
public class ReplayTraceResult {

    /**
     * Chooses the builder's branch: only when true are response diffs computed from
     * replayResultValue.
     */
    private boolean success;
    private FlowReplayTrace trace;
    private FlowReplayTrace replayDetailTrace;
    private FlowReplayErrorMsgTypeEnum errorMsgType;
    private String errorMsgDetail;
    /**
     * Set only by successResult. It stays null on failures, which is why the builder skips the
     * response comparison for them.
     */
    private byte[] replayResultValue;
    /**
     * 参数不一致的step
     */
    private Set<StepDiffColumn> stepDiffColumns;

    /**
     * Leaves replayResultValue null. The error type supplies the errorCode and errorMsg in the
     * summary, and the step diffs found before the failure are still kept.
     */
    public static ReplayTraceResult failResult(FlowReplayTrace trace, FlowReplayTrace replayDetailTrace,
                                               FlowReplayErrorMsgTypeEnum errorMsgType, String errorMsgDetail,
                                               Set<StepDiffColumn> stepDiffColumns) {
        ReplayTraceResult result = new ReplayTraceResult();
        result.success = false;
        result.trace = trace;
        result.replayDetailTrace = replayDetailTrace;
        result.errorMsgType = errorMsgType;
        result.errorMsgDetail = errorMsgDetail;
        result.stepDiffColumns = stepDiffColumns;
        return result;
    }

    /**
     * Leaves errorMsgType null, so the summary for this case gets no error keys.
     */
    public static ReplayTraceResult successResult(FlowReplayTrace trace, FlowReplayTrace replayDetailTrace,
                                                  byte[] replayResultValue, Set<StepDiffColumn> stepDiffColumns) {
        ReplayTraceResult result = new ReplayTraceResult();
        result.success = true;
        result.trace = trace;
        result.replayDetailTrace = replayDetailTrace;
        result.replayResultValue = replayResultValue;
        result.stepDiffColumns = stepDiffColumns;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public FlowReplayTrace getTrace() {
        return trace;
    }

    public FlowReplayTrace getReplayDetailTrace() {
        return replayDetailTrace;
    }

    public FlowReplayErrorMsgTypeEnum getErrorMsgType() {
        return errorMsgType;
    }

    public String getErrorMsgDetail() {
        return errorMsgDetail;
    }

    /**
     * Returns the stored array itself. Callers see and share the same bytes.
     */
    public byte[] getReplayResultValue() {
        return replayResultValue;
    }

    public Set<StepDiffColumn> getStepDiffColumns() {
        return stepDiffColumns;
    }
}
