/*
 * Wraps each ElasticsearchOperations method in a CAT ElasticSearch transaction named by the
 * method. SleuthElasticSearchPlugin uses the same pointcut for tracing, so both can apply to one
 * call.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 把 ElasticsearchOperations 的每次调用记为 cat "ElasticSearch" transaction，名称为方法名
 */
@Aspect
public class CatSpringDataElasticSearchPlugin {

    @Around("execution(* org.springframework.data.elasticsearch.core.ElasticsearchOperations.*(..))")
    public Object springDataElasticSearchJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return CatUtils.executeInCatTransaction(joinPoint::proceed, "ElasticSearch", joinPoint.getSignature().getName());
    }
}
