/*
 * Producer settings for one binding, adding an enable switch that is off by default, a group and a
 * default topic.
 */
package cn.com.belrezo.ext.stream.config;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals and hashCode include the inherited fields.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ProducerProperties extends ExpandProperties {

    /**
     * 是否启动生产者
     */
    private Boolean enable = false;

    /**
     * 组
     */
    private String group;

    /**
     * 默认topic
     */
    private String defaultTopic;

}
