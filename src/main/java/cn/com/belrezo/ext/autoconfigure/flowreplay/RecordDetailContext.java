/*
 * Records, for each span, the call stack at the moment setSpanStackTrace runs, keeping only frames
 * from whitelisted package prefixes. The text is stored under traceId and then spanId in
 * concurrent maps. getAndRemoveTraceSpanStackFrames hands back a trace's spans and drops the
 * trace, so a trace that is never collected keeps its entry.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 记录详细信息上下文
 */
public class RecordDetailContext {
    /**
     * 堆栈前缀白名单
     */
    private final List<String> stackFramesPrefixWhitelist;

    /**
     * (traceId, (spanId, 堆栈信息))
     */
    private final Map<String, Map<String, String>> traceSpanStackFramesMap;

    /**
     * Each prefix gets a trailing "." so that "cn.com.foo" matches cn.com.foo.X but not
     * cn.com.foobar.X. A null list throws NullPointerException.
     */
    public RecordDetailContext(List<String> stackFramesPrefixWhitelist) {
        List<String> stackFramesPrefixWhitelistTemp = new ArrayList<>(stackFramesPrefixWhitelist.size());
        for (String prefix : stackFramesPrefixWhitelist) {
            if (prefix.endsWith(".")) {
                stackFramesPrefixWhitelistTemp.add(prefix);
            } else {
                stackFramesPrefixWhitelistTemp.add(prefix + ".");
            }
        }
        this.stackFramesPrefixWhitelist = stackFramesPrefixWhitelistTemp;
        this.traceSpanStackFramesMap = new ConcurrentHashMap<>();
    }

    /**
     * 设置span堆栈信息
     * @param span
     */
    public void setSpanStackTrace(FlowReplaySpan span) {
        String[] stackFrames = ExceptionUtils.getStackFrames(new Exception());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stackFrames.length; i++) {
            // Element 0 of the split stack trace is the header line "java.lang.Exception", not a
            // frame.
            if (i == 0) {
                continue;
            }
            String frame = stackFrames[i];
            if (isPrefixWhitelistStackFrame(frame)) {
                sb.append(frame).append("\n");
            }
        }

        Map<String, String> spanStackFramesMap = traceSpanStackFramesMap.computeIfAbsent(span.getTraceId(), k -> new ConcurrentHashMap<>());
        // computeIfAbsent keeps the first stack recorded for a spanId, so later calls for the same
        // span change nothing.
        spanStackFramesMap.computeIfAbsent(span.getSpanId(), k-> sb.toString());
    }

    /**
     * (spanId, 堆栈信息)
     *
     * @param traceId
     * @return
     */
    public Map<String, String> getAndRemoveTraceSpanStackFrames(String traceId) {
        Map<String, String> spanStackFramesMap = traceSpanStackFramesMap.get(traceId);
        traceSpanStackFramesMap.remove(traceId);
        // An unknown traceId yields an empty map rather than null.
        return spanStackFramesMap != null ? spanStackFramesMap : Collections.emptyMap();
    }

    private boolean isPrefixWhitelistStackFrame(String frame) {
        // Lines that are not "\tat " frames pass through unfiltered. With an empty whitelist, only
        // such lines are kept.
        if(!frame.startsWith("\tat ")){
            return true;
        }
        if (CollectionUtils.isEmpty(stackFramesPrefixWhitelist)) {
            return false;
        }
        for (String prefix : stackFramesPrefixWhitelist) {
            // contains, not startsWith, is used because every frame line begins with "\tat ".
            if (frame.contains(prefix)) {
                return true;
            }
        }
        return false;
    }
}
