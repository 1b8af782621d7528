package cn.com.belrezo.ext.stream.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a bean in a StreamListenerScan package that receives the messages of a
 * binding's input channel; a non-void result goes to the output channel of the binding named in
 * output.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StreamListener {

    /**
     * input binding name
     */
    String value();

    /**
     * output binding name
     */
    String output() default "";
}
