package cn.com.talrevex.boot.cat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在方法上，声明需要记录的方法参数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface CatWithArgs {

    /**
     * 需要记录的参数下标
     */
    int[] argIndexes();

}
