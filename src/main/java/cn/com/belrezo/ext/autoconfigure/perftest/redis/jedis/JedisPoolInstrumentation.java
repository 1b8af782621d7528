/*
 * Declares a bytecode enhancement for the class named redis.clients.jedis.util.Pool. No
 * constructor is intercepted, and the instance methods that borrow and return pooled resources are
 * routed to JedisPoolMethodInterceptor. The target and the interceptor are both given as
 * class-name strings.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.redis.jedis;

import cn.com.belrezo.ext.autoconfigure.perftest.jedis.JedisPoolMethodInterceptor;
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
     * Held as text, so this class refers to the pool type without loading it.
     */
    private static final String ENHANCE_CLASS = "redis.clients.jedis.util.Pool";
    private static final String JEDIS_METHOD_INTERCET_CLASS = JedisPoolMethodInterceptor.class.getName();

    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(ENHANCE_CLASS);
    }


    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        return new ConstructorInterceptPoint[0];
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[]{
                new InstanceMethodsInterceptPoint() {
                    @Override
                    public ElementMatcher<MethodDescription> getMethodsMatcher() {
                        // Name-only matching: every overload of these four methods is intercepted
                        // whatever its parameters, covering borrowing (getResource) and the three
                        // ways of giving a resource back.
                        return ElementMatchers.<MethodDescription>named("getResource")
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
                        // False: the interceptor is declared as not replacing the call's
                        // arguments.
                        return false;
                    }
                }
        };
    }
}
