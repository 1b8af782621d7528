/*
 * Identifies one column whose value differed between a recorded and a replayed argument by trace,
 * span index, argument index and dotted path; Lombok's @Data equality lets equal entries merge in
 * sets.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述出差异列的参数序列和列名，一个参数中可能出现多个列值不一致
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class StepDiffColumn implements Serializable {
    private static final long serialVersionUID = 1996569185704951899L;
    private String traceId;
    private int spanIdx;
    private int paramIdx;
    /**
     * 列名称，格式是 a.b.c
     */
    private String columnPath;


}
