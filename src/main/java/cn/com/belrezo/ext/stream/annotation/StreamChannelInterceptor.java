/*
 * Marker annotation for types, kept at runtime so reflection can find it; it declares no
 * attributes.
 */
package cn.com.belrezo.ext.stream.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StreamChannelInterceptor {

}
