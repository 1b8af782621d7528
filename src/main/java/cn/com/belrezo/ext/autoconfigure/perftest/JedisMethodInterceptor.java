/*
 * Sends Jedis commands made during perf-test traffic to a separate Redis database. As AOP advice
 * on a Jedis target, it checks each call's method name. In perf-test mode it selects database
 * PERFDB_INDEX before proceeding, except for the listed read methods.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import redis.clients.jedis.Jedis;

/**
 * Jedis方法拦截器，压测流量下对非只读方法切换到影子库
 */
public class JedisMethodInterceptor implements MethodInterceptor {

    public static final Integer PERFDB_INDEX = 2;

    /**
     * Names are matched exactly and case-sensitively, so every overload of a listed name skips the
     * switch; for example, "set" under perf-test selects database 2, while "get" runs on the
     * currently selected database.
     */
    private static final List<String> notInterceptorJedisMethodList = ImmutableList.<String>builder()
            .add("get")
            .add("hget")
            .add("hgetAll")
            .add("hmget")
            .add("mget")
            .add("hlen")
            .add("llen")
            .add("strlen")
            .add("bitcount")
            .add("zcount")
            .add("pfcount")
            .add("scan")
            .add("hscan")
            .add("sscan")
            .add("zscan")
            .add("keys")
            .add("hkeys")
            .add("ttl")
            .build()
            .asList();

    JedisMethodInterceptor() {
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        // Identity methods proceed at once, so proxy equality and hashing never send a select
        // command.
        if (methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals")) {
            return invocation.proceed();
        }
        if (PerfTestContext.isCurrentInPerfTestMode() && !notInterceptorJedisMethodList.contains(methodName)) {
            ((Jedis) invocation.getThis()).select(PERFDB_INDEX);
        }
        return invocation.proceed();
    }
}
