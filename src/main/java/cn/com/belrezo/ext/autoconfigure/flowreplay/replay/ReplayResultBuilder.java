/*
 * Turns each replayed case into an ordered summary map, and once the run ends, folds all summaries
 * into a ReplayResult. The result writer thread calls buildTraceSummary once per case as results
 * arrive. It calls build once with the collected summaries and the result file it has finished
 * writing. For successful cases the summary also compares the recorded main-span response with the
 * replayed response bytes, parsing them as JSON where fastjson can.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayFileComponent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RemoteServiceFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpringMvcFlowReplaySpan;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * 生成单个用例结果的摘要, 以及回归结束后的回归结果
 */
public class ReplayResultBuilder {

    private static final Logger log = LoggerFactory.getLogger(ReplayResultBuilder.class);

    /**
     * 只在结束时上传用到, 延迟到那时再取
     */
    @Lazy
    @Resource
    private FlowReplayFileComponent flowReplayFileComponent;

    /**
     * 摘要: traceId, 接口, 是否成功, 错误, 参数不一致的step, 响应不一致的列
     */
    public Map<String, Object> buildTraceSummary(ReplayTraceResult traceResult) {
        // LinkedHashMap keeps insertion order, so every JSON line written for a case starts with
        // traceId.
        Map<String, Object> summary = new LinkedHashMap<>();
        FlowReplaySpan mainSpan = traceResult.getTrace().getMainSpan();
        summary.put("traceId", traceResult.getTrace().getTraceId());
        // Only Spring MVC main spans carry a matched URI pattern. Other main span types produce a
        // summary with no api key.
        if (mainSpan instanceof SpringMvcFlowReplaySpan) {
            summary.put("api", ((SpringMvcFlowReplaySpan) mainSpan).getSpringBestMatchingUri());
        }
        summary.put("success", traceResult.isSuccess());
        // Only failResult sets an error type, so successful cases have no errorCode or errorMsg
        // keys.
        if (traceResult.getErrorMsgType() != null) {
            summary.put("errorCode", traceResult.getErrorMsgType().code());
            summary.put("errorMsg", traceResult.getErrorMsgType().desc());
        }
        summary.put("stepDiffColumns", traceResult.getStepDiffColumns());
        // Response diffs are computed only for successful cases, since failures carry no replay
        // value. For Spring MVC both sides start as bytes and are parsed. For remote service calls
        // the recorded return value is already an object and only the replay side is parsed.
        if (traceResult.isSuccess() && mainSpan instanceof SpringMvcFlowReplaySpan) {
            byte[] recordResponse = ((SpringMvcFlowReplaySpan) mainSpan).getResponseBody();
            summary.put("responseDiffColumns", ParamComparator.compareObject(parseBody(recordResponse),
                    parseBody(traceResult.getReplayResultValue())).getDiffItems());
        } else if (traceResult.isSuccess() && mainSpan instanceof RemoteServiceFlowReplaySpan) {
            Object recordReturnValue = ((RemoteServiceFlowReplaySpan) mainSpan).getReturnValue();
            summary.put("responseDiffColumns", ParamComparator.compareObject(recordReturnValue,
                    parseBody(traceResult.getReplayResultValue())).getDiffItems());
        }
        return summary;
    }

    /**
     * Returns null for null input. Text that fastjson can parse becomes its JSON object, array or
     * value, so for example {"a":1} is compared as a map. Text that fastjson rejects is compared
     * as the raw UTF-8 string.
     */
    private static Object parseBody(byte[] body) {
        if (body == null) {
            return null;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /**
     * Counts each summary as success or failure from its success value. A success whose step or
     * response diff collection is non-empty also counts toward diffCount. Example: three summaries
     * (success with no diffs, success with one response diff, failure) give total 3, success 2,
     * diff 1, fail 1.
     */
    public ReplayResult build(ReplayContext context, File resultFile, List<Map<String, Object>> traceSummaries) {
        ReplayResult result = new ReplayResult();
        result.setReportId(context.getReportId());
        result.setStartTime(context.getStartTime());
        result.setEndTime(System.currentTimeMillis());
        result.setTotalCount(traceSummaries.size());
        for (Map<String, Object> summary : traceSummaries) {
            // Boolean.TRUE.equals treats a missing or null success value as a failure rather than
            // throwing.
            if (Boolean.TRUE.equals(summary.get("success"))) {
                result.setSuccessCount(result.getSuccessCount() + 1);
                // CollectionUtils.isEmpty treats null as empty, so a missing diff key counts as no
                // diff.
                if (!CollectionUtils.isEmpty((java.util.Collection) summary.get("stepDiffColumns"))
                        || !CollectionUtils.isEmpty((java.util.Collection) summary.get("responseDiffColumns"))) {
                    result.setDiffCount(result.getDiffCount() + 1);
                }
            } else {
                result.setFailCount(result.getFailCount() + 1);
            }
        }
        result.setTraceResults(traceSummaries);
        // An upload failure is only logged, and resultUrl stays null. The counts and summaries are
        // still returned so the run's outcome is not lost.
        try {
            result.setResultUrl(flowReplayFileComponent.upload(resultFile.getPath()));
        } catch (Exception e) {
            log.error("引流回归_结果文件上传失败_reportId_{}", context.getReportId(), e);
        }
        return result;
    }
}
