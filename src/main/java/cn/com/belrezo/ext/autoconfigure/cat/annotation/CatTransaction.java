package cn.com.belrezo.ext.autoconfigure.cat.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Cat注解
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CatTransaction {

  /**
   * 报表类型
   */
  String type();

  /**
   * 日志打印名称
   */
  String name();

}
