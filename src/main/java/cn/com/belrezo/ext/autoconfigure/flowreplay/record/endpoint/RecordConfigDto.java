/*
 * Carries the settings for one recording run: a use-case set id, file-size and minute limits, a
 * sampling percentage and a whitelist of stack-frame method-name prefixes, with isLegal checking
 * the required ones.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Equality covers every field, and Jackson ignores unknown JSON properties when it builds this
 * object.
 */
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordConfigDto implements Serializable {

    private static final long serialVersionUID = -4778640379274477988L;

    /**
     * 回归用例集id
     */
    @Getter
    @Setter
    private Long usecaseSetId;

    /**
     * 录制结束的最大文件大小
     */
    @Getter
    @Setter
    private Integer maxFileSize;

    /**
     * 录制时长，分钟
     */
    @Getter
    @Setter
    private Integer maxMinutes;

    /**
     * 采样百分比
     */
    @Getter
    @Setter
    private Float samplerPercentage;

    /**
     * 生成用例时，用例中包含调用栈_方法名前缀白名单
     */
    @Getter
    @Setter
    private List<String> stackFramesPrefixWhitelist;

    /**
     * Only the set id, size limit and minutes are required; a null sampling percentage or
     * whitelist still passes.
     */
    public boolean isLegal() {
        return usecaseSetId != null && maxFileSize != null && maxMinutes != null;
    }

    @Override
    public String toString() {
        // Prints only the three required fields.
        return "FlowRecordConfigDto{" +
                "usecaseSetId=" + usecaseSetId +
                ", maxFileSize=" + maxFileSize +
                ", maxMinutes=" + maxMinutes +
                '}';
    }

}
