/*
 * Serializable data holder, with Lombok accessors, for one finished replay: its counts, timing,
 * uploaded file name and per-case summaries, as filled in by ReplayResultBuilder.build.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 一次回归的结果: 计数, 结果文件, 每个用例的摘要
 */
@Data
public class ReplayResult implements Serializable {

    private static final long serialVersionUID = 3391829006254716271L;

    private Long reportId;
    private Long startTime;
    /**
     * Epoch millis taken when the result is built. startTime is copied from the replay context.
     */
    private Long endTime;
    /**
     * totalCount equals successCount plus failCount, and diffCount is a subset of successCount.
     */
    private int totalCount;
    private int successCount;
    private int failCount;
    /**
     * 成功但有step参数不一致或响应不一致的用例数
     */
    private int diffCount;
    /**
     * 上传后的结果文件名, 上传失败时为null
     */
    private String resultUrl;
    /**
     * Each map is one case summary with keys such as traceId, api, success, errorCode,
     * stepDiffColumns and responseDiffColumns.
     */
    private List<Map<String, Object>> traceResults;
}
