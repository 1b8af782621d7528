/*
 * Marks classes that extend redis.clients.util.Pool for enhancement and routes their connection
 * borrow and return methods to JedisPoolMethodInterceptor, leaving constructors untouched.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.jedis;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.HierarchyMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * 拦截 redis.clients.util.Pool 及其子类获取和归还连接的方法
 *
 */
public class JedisPoolInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {

    private static final String ENHANCE_CLASS = "redis.clients.util.Pool";
    /**
     * Held as a class name string because getMethodsInterceptor hands the plugin framework a name
     * rather than an instance.
     */
    private static final String JEDIS_METHOD_INTERCET_CLASS = JedisPoolMethodInterceptor.class.getName();

    @Override
    public ClassMatch enhanceClass() {
        // Hierarchy matching selects types whose class hierarchy includes the named pool class,
        // which is given here as a string.
        return HierarchyMatch.byHierarchyMatch(new String[] {ENHANCE_CLASS});
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        // An empty array means no constructor is intercepted.
        return new ConstructorInterceptPoint[0];
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[] {new InstanceMethodsInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getMethodsMatcher() {
                // Matches by method name only, so every overload of these four names is
                // intercepted, whatever its parameters.
                return ElementMatchers.named("getResource").or(ElementMatchers.named("returnResourceObject")).or(ElementMatchers.named("returnBrokenResource")).or(ElementMatchers.named("returnResource"));
            }

            @Override
            public String getMethodsInterceptor() {
                return JEDIS_METHOD_INTERCET_CLASS;
            }

            @Override
            public boolean isOverrideArgs() {
                // False: the interceptor observes the calls but does not replace their arguments.
                return false;
            }
        }};
    }
}
