package cn.com.belrezo.ext.autoconfigure.perftest.caffeine;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments the Caffeine builder so that the caches it builds are wrapped by
 * CaffeineCacheInterceptor into caches that keep perf-test entries apart.
 */
public class CaffeineCacheInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private static final String ENHANCE_CLASS = "com.github.benmanes.caffeine.cache.Caffeine";
    private static final String CAFFEINE_METHOD_INTERCEPT_CLASS = CaffeineCacheInterceptor.class.getName();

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
                // build() and build(loader); of the async builds only buildAsync(AsyncCacheLoader),
                // which buildAsync(CacheLoader) calls, so an async cache is wrapped once.
                return ElementMatchers.named("build").or(ElementMatchers.named("buildAsync")
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.github.benmanes.caffeine.cache.AsyncCacheLoader"))));
            }

            @Override
            public String getMethodsInterceptor() {
                return CAFFEINE_METHOD_INTERCEPT_CLASS;
            }

            @Override
            public boolean isOverrideArgs() {
                return false;
            }
        }};
    }
}
