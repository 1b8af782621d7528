package cn.com.belrezo.ext.autoconfigure.httpclient.ssre;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记在字段上，表示该字段对应的httpclient允许访问内网。
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CanAccessInsideNetwork {

}
