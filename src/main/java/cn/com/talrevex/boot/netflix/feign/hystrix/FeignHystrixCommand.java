package cn.com.talrevex.boot.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 断路器配置声明，执行feign中的方法会被Hystrix断路器管理，保护调用服务
 * 方法级属性{@link FeignHystrixProperty}
 *
 */
@Target(value={ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface FeignHystrixCommand {

    /**
     * HystrixCommand的groupKey
     *
     * @see com.netflix.hystrix.HystrixCommand.Setter#andCommandGroupKey
     */
    String groupKey() default "";

    /**
     * HystrixCommand的commandKey
     *
     * @see com.netflix.hystrix.HystrixCommand.Setter#andCommandKey
     */
    String commandKey() default "";

    /**
     * HystrixThreadPoolKey
     *
     * @see com.netflix.hystrix.HystrixCommand.Setter#andThreadPoolKey
     */
    String threadPoolKey() default "";

    /**
     * Hystrix断路器的配置属性
     *
     * @return see in {@link com.netflix.hystrix.HystrixCommandProperties}
     */
    FeignHystrixProperty[] properties() default {};

    /**
     * 声明哪些异常需要被包装成HystrixBadRequestException抛出.
     * 默认所有异常都不需要被包装
     * HystrixBadRequestException是Hystrix提供的一类异常，断路器不会统计它的错误率
     */
    Class<? extends Throwable>[] ignoreExceptions() default {};
}
