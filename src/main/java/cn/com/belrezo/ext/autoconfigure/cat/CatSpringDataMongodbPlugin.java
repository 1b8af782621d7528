/*
 * Wraps each MongoOperations method execution in CatUtils.executeInCatTransaction with type
 * MongoDB and the method name. For example, a find call is recorded as MongoDB transaction find.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 把 MongoOperations 的每次调用记为 cat "MongoDB" transaction，名称为方法名
 */
@Aspect
public class CatSpringDataMongodbPlugin {

    @Around("execution(* org.springframework.data.mongodb.core.MongoOperations.*(..))")
    public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return CatUtils.executeInCatTransaction(joinPoint::proceed, "MongoDB", joinPoint.getSignature().getName());
    }
}
