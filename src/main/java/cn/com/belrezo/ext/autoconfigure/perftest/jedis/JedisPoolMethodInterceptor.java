package cn.com.belrezo.ext.autoconfigure.perftest.jedis;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.belrezo.ext.autoconfigure.perftest.JedisMethodInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.MethodInterceptResult;

import java.lang.reflect.Method;

import redis.clients.jedis.Jedis;

/**
 * Hands a perf-test thread its pooled Jedis connection switched to the shadow database
 * {@link JedisMethodInterceptor#PERFDB_INDEX}. The pool selects its own database again when the
 * connection is next borrowed, so returning it needs nothing here.
 */
public class JedisPoolMethodInterceptor implements InstanceMethodsAroundInterceptor {

    /**
     * Nothing runs before the call, because the connection only exists once getResource returns.
     */
    @Override
    public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                             MethodInterceptResult result) {
    }

    @Override
    public Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                              Object ret) {
        // Only getResource switches the database. The type check also skips a null result, and the
        // flag is read on the borrowing thread.
        if ("getResource".equals(method.getName()) && ret instanceof Jedis && PerfTestContext.isCurrentInPerfTestMode()) {
            ((Jedis) ret).select(JedisMethodInterceptor.PERFDB_INDEX);
        }
        return ret;
    }

    /**
     * A failed borrow yields no connection, so there is nothing to switch.
     */
    @Override
    public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                                      Throwable t) {
    }
}
