/*
 * Around advice that wraps each public XMemcacheClient method in CatUtils.executeInCatTransaction,
 * with type Cache.Memcache and the method name. For example, a call to get is recorded as
 * Cache.Memcache get.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 把 XMemcacheClient 的每次调用记为 cat "Cache.Memcache" transaction，名称为方法名
 */
@Aspect
public class CatMemcachePlugin {

    @Around("execution(public * cn.com.talrevex.wolf.cache.XMemcacheClient.*(..))")
    public Object memcacheJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return CatUtils.executeInCatTransaction(joinPoint::proceed, "Cache.Memcache", joinPoint.getSignature().getName());
    }
}
