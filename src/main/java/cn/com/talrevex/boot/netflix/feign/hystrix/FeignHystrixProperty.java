/*
 * Declares one HystrixCommand property as a name and value string pair on a method, type or
 * package. Because the annotation is repeatable, several can be placed on one element, and Java
 * then stores them in FeignHystrixPropertys.
 */
package cn.com.talrevex.boot.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配置 HystrixCommand 中配置的属性
 *
 *  例如 : <br/>
 *  &#064;FeignHystrixProperty(name=&quot;execution.isolation.thread.interruptOnTimeout&quot;, value=&quot;true&quot;)
 *
 */
@Target(value={ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(FeignHystrixProperty.FeignHystrixPropertys.class)
public @interface FeignHystrixProperty {

    /**
     * Hystrix的command的属性，即  {@link com.netflix.hystrix.HystrixCommandProperties}中的属性名
     */
    String name();

    /**
     * Hystrix的command的属性值，即  {@link com.netflix.hystrix.HystrixCommandProperties}中的值
     */
    String value();


    // Container the compiler uses when FeignHystrixProperty is repeated on one element; reading it
    // by reflection gives the individual annotations.
    @Target(value={ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface FeignHystrixPropertys {
        // Holds the repeated annotations in the order they were declared.
        FeignHystrixProperty[] value();
    }
}
