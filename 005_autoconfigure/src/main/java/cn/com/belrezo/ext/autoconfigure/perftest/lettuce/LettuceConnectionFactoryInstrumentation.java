package cn.com.belrezo.ext.autoconfigure.perftest.lettuce;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments the constructors of LettuceConnectionFactory, so that every factory built is
 * recorded by LettuceConnectionFactoryMethodInterceptor.
 */
public class LettuceConnectionFactoryInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private static final String ENHANCE_CLASS = "org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory";

    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(ENHANCE_CLASS);
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        return new ConstructorInterceptPoint[]{new ConstructorInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getConstructorMatcher() {
                return ElementMatchers.any();
            }

            @Override
            public String getConstructorInterceptor() {
                return LettuceConnectionFactoryMethodInterceptor.class.getName();
            }
        }};
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[0];
    }
}
