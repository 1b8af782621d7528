/*
 * Marks a method whose calls are collected and sent together to the method named by method().
 * Callers wait up to timeout milliseconds, and oneway callers do not wait.
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MergeRequest {
    /**
     * 要合并的方法
     *
     * @return
     */
    String method();

    /**
     * 超时时间
     *
     * @return
     */
    int timeout() default 200;

    /**
     * 单向请求
     *
     * @return
     */
    boolean oneway() default false;
}
