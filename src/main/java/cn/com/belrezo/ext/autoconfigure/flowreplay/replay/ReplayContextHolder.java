/*
 * Holds one JVM-wide replay session in static volatile fields. start builds the ReplayContext,
 * copies the host whitelist and mask lists, sets the mocked clock and publishes ReplayStartEvent.
 * end clears the flag, resets the clock offset and publishes ReplayEndEvent. Between the two,
 * replay code asks it whether a host may be called and whether an API, trace or step diff is
 * masked, and it moves the mocked time forward. start and end are synchronized, and each throws
 * FlowReplayException when called twice in a row.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.talrevex.boot.utils.MainApplicationContextHolder;
import cn.com.talrevex.wolf.utils.DateUtils;
import cn.com.talrevex.catmonitor.CatInstance;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayFileComponent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayConfigDto;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayEndEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayStartEvent;

import com.alibaba.fastjson.JSONObject;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * @see ReplayMockSupport
 */
public class ReplayContextHolder {

    /**
     * Appended to the configured whitelist in start, so local hosts always pass canHostPass during
     * a replay.
     */
    private static final List<String> DEFAULT_HOST_WHITELIST = Arrays.asList("127.0.0.1", "localhost");

    private ReplayContextHolder() {
    }

    private static volatile boolean replaying = false;
    private static volatile ReplayContext replayContext;
    private static volatile List<String> ipWhitelist;
    /**
     * 系统调用的时间将变为这个时间, 可用于顺序处理各个用例
     * defaultValue==0
     * {@link #start}中初始化为录制的startTime
     */
    private static volatile long mockSysTime;
    /**
     * 录制开始的时间
     */
    private static volatile long recordStartTime;
    private static volatile JSONObject debugInfo;
    private static volatile List<String> maskedApis;
    private static volatile List<String> maskedTraceIds;
    private static volatile Map<String, Set<StepDiffColumn>> maskedStepDiffColumnMap;

    /**
     * True only once start has set both the flag and the context; end clears just the flag, so the
     * context stays readable afterwards.
     */
    public static boolean isReplaying() {
        return replaying && replayContext != null;
    }

    public static synchronized void start(ReplayConfigDto replayConfig) {
        if (replaying) {
            throw new FlowReplayException("回归操作已经开始_请勿重复开始");
        }
        // Created before replaying is set, so isReplaying cannot report true while the context is
        // still null.
        replayContext = new ReplayContext(replayConfig);
        CatInstance.disable();
        replaying = true;
        ipWhitelist = replayConfig.getIpWhitelist();
        // Adds the loopback hosts to the list returned by the config, so once started the
        // whitelist is never empty and canHostPass passes only listed hosts.
        ipWhitelist.addAll(DEFAULT_HOST_WHITELIST);
        maskedApis = replayConfig.getMaskedApis();
        maskedTraceIds = replayConfig.getMaskedTraceIds();
        maskedStepDiffColumnMap = replayConfig.getMaskedStepDiffColumnMap();
        replayContext.start();
        recordStartTime = replayConfig.getStartTime();
        mockSysTime = replayConfig.getStartTime();
        // Shifts the mocked clock by the gap between the recorded start time and the context's
        // start time; ReplayMockSupport adds this offset to every currentTimeMillis call.
        ReplayMockSupport.setOffsetMillis(mockSysTime - replayContext.getStartTime());
        debugInfo = new JSONObject();
        // Read after the offset is set, so when the clock mock is installed this records the
        // shifted time.
        debugInfo.put("mockSysTime", DateUtils.getSecondStr(System.currentTimeMillis()));
        debugInfo.put("jvmArgs", ManagementFactory.getRuntimeMXBean().getInputArguments());
        FlowReplayFileComponent.initDir();
        // Published last, so listeners such as the trace loader and replayer find the context and
        // masks already in place.
        MainApplicationContextHolder.getApplicationContext().publishEvent(new ReplayStartEvent());
    }

    public static String debugInfo() {
        if (debugInfo != null) {
            return debugInfo.toJSONString();
        }
        return null;
    }

    /**
     * Passes every host while no whitelist has been set, for example before the first start.
     */
    public static boolean canHostPass(String host) {
        if (CollectionUtils.isEmpty(ipWhitelist)) {
            return true;
        }
        return ipWhitelist.contains(host);
    }

    public static boolean isMaskedApi(String apiName) {
        List<String> maskedApisTemp = ReplayContextHolder.maskedApis;
        if (CollectionUtils.isEmpty(maskedApisTemp)) {
            return false;
        }
        return maskedApisTemp.contains(apiName);
    }

    public static boolean isMaskedTraceIds(String traceId) {
        List<String> maskedTraceIdsTemp = ReplayContextHolder.maskedTraceIds;
        if (CollectionUtils.isEmpty(maskedTraceIdsTemp)) {
            return false;
        }
        return maskedTraceIdsTemp.contains(traceId);
    }

    public static boolean isMaskedStepDiffColumn(StepDiffColumn currentDiffColumn) {
        Map<String, Set<StepDiffColumn>> maskedStepDiffColumnMapTemp = ReplayContextHolder.maskedStepDiffColumnMap;
        if (maskedStepDiffColumnMapTemp == null || maskedStepDiffColumnMapTemp.isEmpty()) {
            return false;
        }

        // Masks are grouped by trace id, so a column counts as masked only if it is listed under
        // its own trace.
        Set<StepDiffColumn> maskedStepDiffColumns = maskedStepDiffColumnMapTemp.get(currentDiffColumn.getTraceId());
        return maskedStepDiffColumns != null && maskedStepDiffColumns.contains(currentDiffColumn);
    }

    /**
     * Example: with recordStartTime 1,000,000 and 5 seconds the result is 1,005,000. The product
     * uses int arithmetic and peaks at 32,767,000 for a short, so it cannot overflow.
     */
    public static long calculateTraceTimestamp(short secondsAfterStart) {
        return ReplayContextHolder.recordStartTime + secondsAfterStart * 1000;
    }

    /**
     * True when the trace time is less than 60 s ahead of mockSysTime, including any earlier time.
     * With mockSysTime 1,000,000, a trace at 1,050,000 is valid and one at 1,070,000 is not.
     */
    public static boolean isMockSysTimeValid(long traceTimestamp) {
        return traceTimestamp - mockSysTime < 60000;
    }

    /**
     * Moves the clock only when the trace lies 60 s or more ahead, so the mocked time steps
     * forward and never back; the offset is recomputed the same way as in start.
     */
    public static synchronized void setMockSysTime(long traceTimestamp) {
        if (isMockSysTimeValid(traceTimestamp)) {
            return;
        }
        mockSysTime = traceTimestamp;
        ReplayMockSupport.setOffsetMillis(mockSysTime - replayContext.getStartTime());
    }

    public static synchronized void end() {
        if (!replaying) {
            throw new FlowReplayException("回归操作已经结束_请勿重复结束");
        }
        replaying = false;
        // An offset of 0 makes the mocked clock read real time again.
        ReplayMockSupport.setOffsetMillis(0);
        replayContext.end();
        MainApplicationContextHolder.getApplicationContext().publishEvent(new ReplayEndEvent());
    }

    /**
     * Marks loading and replaying as finished on the context before ending, so loops waiting on
     * those states can stop; used when the loader or a replayer thread fails.
     */
    public static void forceEnd() {
        replayContext.tracesLoadFinish();
        replayContext.replayersDone();
        end();
    }

    public static ReplayContext getReplayContext() {
        return replayContext;
    }

}
