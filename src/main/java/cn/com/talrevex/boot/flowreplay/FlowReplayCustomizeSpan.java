package cn.com.talrevex.boot.flowreplay;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在方法上，流量录制时把该方法的调用（参数与返回值）记录为一个自定义span，回放时据此mock
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlowReplayCustomizeSpan {
}
