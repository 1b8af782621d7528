/*
 * Wraps each public RedisClient method in CatUtils.executeInCatTransaction under type Cache.Redis,
 * the same type the Spring Data Redis connection proxy uses, named after the invoked method.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 把 RedisClient 的每次调用记为 cat "Cache.Redis" transaction，名称为方法名
 */
@Aspect
public class CatRediscachePlugin {

    @Around("execution(public * cn.com.talrevex.wolf.redis.RedisClient.*(..))")
    public Object redisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return CatUtils.executeInCatTransaction(joinPoint::proceed, "Cache.Redis", joinPoint.getSignature().getName());
    }
}
