/*
 * Plain Spring Boot configuration bean that exposes one float sampling setting through a getter
 * and setter pair for binding.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from talrevex.flowreplay.record.sampler.percentage, default 0.1.
 */
@ConfigurationProperties(prefix = "talrevex.flowreplay.record.sampler")
public class RecordSamplerProperties {

    /**
     * 【采样】百分比。
     */
    private float percentage = 0.1f;


    public float getPercentage() {
        return percentage;
    }

    /**
     * No range check: any float, including a negative value or one above one, is stored as given.
     */
    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

}
