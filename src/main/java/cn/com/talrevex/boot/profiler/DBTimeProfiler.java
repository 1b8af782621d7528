/*
 * Marker annotation with no attributes, allowed only on methods and kept at runtime so it can be
 * read by reflection.
 */
package cn.com.talrevex.boot.profiler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DBTimeProfiler {
}
