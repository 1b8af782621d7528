package cn.com.belrezo.ext.autoconfigure.perftest.guava;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments the Guava cache builder so that the caches it builds are wrapped by
 * GuavaCacheInterceptor into caches that keep perf-test entries apart.
 */
public class GuavaCacheInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private static final String ENHANCE_CLASS = "com.google.common.cache.CacheBuilder";
    private static final String GUAVA_METHOD_INTERCEPT_CLASS = GuavaCacheInterceptor.class.getName();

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
        return new InstanceMethodsInterceptPoint[]{new InstanceMethodsInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getMethodsMatcher() {
                // build() and build(CacheLoader)
                return ElementMatchers.named("build");
            }

            @Override
            public String getMethodsInterceptor() {
                return GUAVA_METHOD_INTERCEPT_CLASS;
            }

            @Override
            public boolean isOverrideArgs() {
                return false;
            }
        }};
    }
}
