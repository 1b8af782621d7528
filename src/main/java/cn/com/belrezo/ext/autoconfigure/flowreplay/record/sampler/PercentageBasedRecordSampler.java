/*
 * Decides per call whether to record. It reads the configured ratio on every call and compares it
 * with a fresh random float.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Resource;

/**
 * 按百分比采样: percentage为0到1之间的比例, 0.1即十分之一的调用被录制
 */
public class PercentageBasedRecordSampler implements RecordSampler {

    @Resource
    private RecordSamplerProperties recordSamplerProperties;

    @Override
    public boolean isSampled() {
        float percentage = recordSamplerProperties.getPercentage();
        if (percentage <= 0) {
            return false;
        }
        // nextFloat is uniform in [0,1), so a ratio of 0.25 records about one call in four. A
        // ratio of 1 or more returns true without drawing a number.
        return percentage >= 1 || ThreadLocalRandom.current().nextFloat() < percentage;
    }
}
