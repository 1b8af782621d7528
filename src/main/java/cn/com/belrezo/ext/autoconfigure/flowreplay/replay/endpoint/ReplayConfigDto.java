/*
 * Request body that configures one replay run. Jackson ignores unknown fields when mapping it, and
 * Lombok generates the accessors. isLegal decides whether the required fields are present.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 回归配置
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplayConfigDto implements Serializable {

    private static final long serialVersionUID = 7403556213920383610L;

    /**
     * 回归报告id
     */
    private Long reportId;

    /**
     * 用例集文件, 即录制结果的usecaseSetUrl
     */
    private String usecaseSetUrl;

    /**
     * 录制开始时间, 即录制结果的startTime
     */
    private Long startTime;

    /**
     * Must be positive for isLegal to pass, so 0 or a missing value is rejected.
     */
    private Integer replayThreadPoolSize;

    /**
     * Both whitelists default to empty lists, so a request that omits them still passes isLegal.
     * An explicit JSON null fails it.
     */
    private List<String> stackFramesPrefixWhitelist = new ArrayList<>();

    /**
     * 回归时允许访问的host, 本机总是允许
     */
    private List<String> ipWhitelist = new ArrayList<>();

    /**
     * 不回归的接口
     */
    private List<String> maskedApis;

    /**
     * 不回归的用例
     */
    private List<String> maskedTraceIds;

    /**
     * 已确认可忽略的参数不一致, key为traceId
     */
    private Map<String, Set<StepDiffColumn>> maskedStepDiffColumnMap;

    /**
     * True only when reportId, a non-blank usecaseSetUrl, startTime, a positive
     * replayThreadPoolSize and both whitelists are present. For example, a usecaseSetUrl of only
     * spaces makes it false.
     */
    public boolean isLegal() {
        return reportId != null && StringUtils.isNotBlank(usecaseSetUrl) && startTime != null
                && replayThreadPoolSize != null && replayThreadPoolSize > 0 && stackFramesPrefixWhitelist != null
                && ipWhitelist != null;
    }
}
