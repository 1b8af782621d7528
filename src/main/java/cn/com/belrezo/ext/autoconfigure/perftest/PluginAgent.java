package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.monitor.cache.CaffeineCacheBuildInterceptor;
import cn.com.belrezo.ext.autoconfigure.monitor.elasticjob.ElasticjobRegistryInterceptor;
import cn.com.belrezo.ext.autoconfigure.monitor.elasticjob.JobSchedulerInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.caffeine.CaffeineCacheInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.guava.GuavaCacheInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.jedis.JedisPoolInstrumentation;
import cn.com.belrezo.ext.autoconfigure.perftest.lettuce.LettuceConnectionFactoryMethodInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.exception.IllegalPluginDefineException;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassEnhancePluginDefine;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Agent that {@link AttachAgentListener} loads into the running JVM: installs the perf-test
 * plug-in definitions, so the classes they name are rewritten when they load.
 */
public class PluginAgent {

    /**
     * Shared by the two Caffeine definitions, which must name the same class for both interceptors
     * to land on build.
     */
    private static final String CAFFEINE = "com.github.benmanes.caffeine.cache.Caffeine";

    /**
     * Each definition is installed as a transformer of its own, so a method that two of them name
     * takes both interceptors: Caffeine's build gets the perf-test routing, and the cache monitor's
     * build interceptor around it.
     */
    private static final ClassEnhancePluginDefine[] PLUGIN_DEFINES = {new JedisPoolInstrumentation(),
            // build() and build(CacheLoader)
            new MethodInstrumentation("com.google.common.cache.CacheBuilder", ElementMatchers.named("build"),
                    GuavaCacheInterceptor.class.getName()),
            // build() and build(loader); of the async builds only buildAsync(AsyncCacheLoader), which
            // buildAsync(CacheLoader) calls, so an async cache is wrapped once
            new MethodInstrumentation(CAFFEINE, ElementMatchers.named("build").or(ElementMatchers.named("buildAsync")
                    .and(ElementMatchers.takesArgument(0, ElementMatchers.named("com.github.benmanes.caffeine.cache.AsyncCacheLoader")))),
                    CaffeineCacheInterceptor.class.getName()),
            new MethodInstrumentation(CAFFEINE, ElementMatchers.named("build").or(ElementMatchers.named("buildAsync")),
                    CaffeineCacheBuildInterceptor.class.getName()),
            new ConstructorInstrumentation("org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory",
                    LettuceConnectionFactoryMethodInterceptor.class.getName()),
            new ConstructorInstrumentation("io.elasticjob.lite.reg.zookeeper.ZookeeperRegistryCenter",
                    ElasticjobRegistryInterceptor.class.getName()),
            new ConstructorInstrumentation("io.elasticjob.lite.api.JobScheduler", JobSchedulerInterceptor.class.getName())};

    /**
     * Each definition gets its own builder and installOn. No redefinition strategy is set, so only
     * classes loaded after the attach are rewritten. Classes already loaded keep their original
     * bytecode.
     */
    public static void agentmain(String args, Instrumentation instrumentation) {
        for (ClassEnhancePluginDefine define : PLUGIN_DEFINES) {
            new AgentBuilder.Default().type(define.typeMatcher())
                    .transform((builder, typeDescription, classLoader, module) -> {
                        try {
                            return define.define(typeDescription, builder, classLoader);
                        } catch (IllegalPluginDefineException e) {
                            // The transformer lambda cannot throw the checked exception, so it is
                            // rethrown unchecked. With no listener registered, a class whose
                            // definition fails still loads, just without the interceptor.
                            throw new IllegalStateException(e);
                        }
                    }).installOn(instrumentation);
        }
    }
}
