/*
 * Holds one binding's settings: the binder to use, the binding name, and consumer and producer
 * sections that start as default objects, so they are not null unless set that way.
 */
package cn.com.belrezo.ext.stream.config;

import lombok.Data;

import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for all fields.
 */
@Data
public class BindingProperties {

    public static final MimeType DEFAULT_CONTENT_TYPE = MimeTypeUtils.APPLICATION_JSON;

    /**
     * binder名称
     */
    private String binder;

    /**
     * 消费配置
     */
    private ConsumerProperties consumer = new ConsumerProperties();

    /**
     * 生产配置
     */
    private ProducerProperties producer = new ProducerProperties();

    /**
     * 绑定
     */
    private String bindingName;


}
