package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.monitor.cache.CaffeineCacheBuildInstrumentation;
import cn.com.belrezo.ext.autoconfigure.monitor.elasticjob.ElasticjobConstructorInstrumentation;
import cn.com.belrezo.ext.autoconfigure.monitor.elasticjob.ElasticjobRegistryInterceptor;
import cn.com.belrezo.ext.autoconfigure.monitor.elasticjob.JobSchedulerInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.caffeine.CaffeineCacheInstrumentation;
import cn.com.belrezo.ext.autoconfigure.perftest.guava.GuavaCacheInstrumentation;
import cn.com.belrezo.ext.autoconfigure.perftest.jedis.JedisPoolInstrumentation;
import cn.com.belrezo.ext.autoconfigure.plugin.exception.IllegalPluginDefineException;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassEnhancePluginDefine;
import cn.com.talrevex.boot.perftest.PerfTestUtils;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;

/**
 * Agent that {@link AttachAgentListener} loads into the running JVM: installs the perf-test
 * plug-in definitions, so the classes they name are rewritten when they load.
 */
public class PluginAgent {

    /**
     * A method takes one interceptor, so Caffeine's build gets the perf-test routing on a perf-test
     * host and the cache monitor's build interceptor elsewhere.
     */
    private static final ClassEnhancePluginDefine[] PLUGIN_DEFINES = {new JedisPoolInstrumentation(),
            new GuavaCacheInstrumentation(), PerfTestUtils.isPerfTestEnv()
            ? new CaffeineCacheInstrumentation() : new CaffeineCacheBuildInstrumentation(),
            new ElasticjobConstructorInstrumentation("io.elasticjob.lite.reg.zookeeper.ZookeeperRegistryCenter",
                    ElasticjobRegistryInterceptor.class.getName()),
            new ElasticjobConstructorInstrumentation("io.elasticjob.lite.api.JobScheduler", JobSchedulerInterceptor.class.getName())};

    public static void agentmain(String args, Instrumentation instrumentation) {
        AgentBuilder agentBuilder = new AgentBuilder.Default();
        for (ClassEnhancePluginDefine define : PLUGIN_DEFINES) {
            agentBuilder = agentBuilder.type(define.typeMatcher())
                    .transform((builder, typeDescription, classLoader, module) -> {
                        try {
                            return define.define(typeDescription, builder, classLoader);
                        } catch (IllegalPluginDefineException e) {
                            throw new IllegalStateException(e);
                        }
                    });
        }
        agentBuilder.installOn(instrumentation);
    }
}
