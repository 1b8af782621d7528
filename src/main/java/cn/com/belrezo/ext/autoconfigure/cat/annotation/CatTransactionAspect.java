/*
 * Binds the matched CatTransaction annotation as an argument, so each method's own type and name
 * label its transaction, e.g. type Example with name instance.
 */
package cn.com.belrezo.ext.autoconfigure.cat.annotation;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 把带 {@link CatTransaction} 注解的方法调用记为一个 cat transaction
 */
@Aspect
public class CatTransactionAspect {

    @Around("@annotation(catTransaction)")
    public Object around(ProceedingJoinPoint joinPoint, CatTransaction catTransaction) throws Throwable {
        return CatUtils.executeInCatTransaction(joinPoint::proceed, catTransaction.type(), catTransaction.name());
    }
}
