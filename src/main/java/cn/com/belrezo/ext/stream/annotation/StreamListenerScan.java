/*
 * Annotation that pulls in StreamListenerScanRegistrar through @Import. That registrar reads
 * packages() from the annotated class and adds them to a shared static set of scan packages.
 */
package cn.com.belrezo.ext.stream.annotation;

import cn.com.belrezo.ext.stream.binding.StreamListenerScanRegistrar;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(StreamListenerScanRegistrar.class)
public @interface StreamListenerScan {

    /**
     * scan package
     */
    String[] packages() default {};

}
