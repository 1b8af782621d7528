package cn.com.belrezo.ext.stream.config;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash include the fields inherited from ExpandProperties.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ConsumerProperties extends ExpandProperties {

    /**
     * 是否启动消费者
     */
    private Boolean enable = false;

}
