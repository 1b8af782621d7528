package cn.com.belrezo.ext.stream.config;

import lombok.Data;

/**
 * 生产与消费配置的公共父类
 */
@Data
public class ExpandProperties {

}
