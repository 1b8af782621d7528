package cn.com.talrevex.boot.netflix.feign.hystrix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义在类上，用于禁用断路器
 * <pre>
 * 例如 {@link cn.com.talrevex.boot.exception.BizException} 声明了该注解，
 * 抛出 BizException 时不会触发降级。
 * </pre>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HystrixDisabled {

}
