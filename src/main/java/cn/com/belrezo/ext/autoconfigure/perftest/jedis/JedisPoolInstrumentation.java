/*
 * Declares an enhancement plugin that matches the Jedis pool class by name and sends four of its
 * instance methods to JedisPoolMethodInterceptor. These are getResource and the three return
 * methods for giving a resource back, so taking and returning a resource both pass through the
 * same interceptor. No constructor is intercepted.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.jedis;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class JedisPoolInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    /**
     * The target type is given as a name string and matched through NameMatch.byName.
     */
    private static final String ENHANCE_CLASS = "redis.clients.jedis.util.Pool";
    /**
     * The interceptor is handed over as a class name string, not as an instance.
     */
    private static final String JEDIS_METHOD_INTERCET_CLASS = JedisPoolMethodInterceptor.class.getName();

    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(ENHANCE_CLASS);
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        // The empty array means no constructor of the pool is intercepted.
        return new ConstructorInterceptPoint[0];
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[]{new InstanceMethodsInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getMethodsMatcher() {
                // The methods are matched by name alone, so every overload of these four names is
                // intercepted.
                return ElementMatchers.named("getResource")
                        .or(ElementMatchers.named("returnResourceObject"))
                        .or(ElementMatchers.named("returnBrokenResource"))
                        .or(ElementMatchers.named("returnResource"));
            }

            @Override
            public String getMethodsInterceptor() {
                return JEDIS_METHOD_INTERCET_CLASS;
            }

            @Override
            public boolean isOverrideArgs() {
                return false;
            }
        }};
    }
}
