/*
 * In a perf-test environment, collects property overrides for RocketMQ, ElasticJob and Dubbo into
 * one map. The map is installed as the first property source of the context's environment, so its
 * values beat any other source that defines the same keys. A static flag means only the first
 * context that reaches the end of initialize gets the source, and later calls return early.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.cloud.config;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestConstant;
import cn.com.belrezo.ext.autoconfigure.perftest.elasticjob.ElasticJobPerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.rocketmq.RocketMQPerfTestUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * 压测环境下一些配置的改变，在ApplicationContext初始化时以最高优先级的属性源加入环境
 */
public class PerfTestConfigApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    private static final String PERFTEST_PROPERTY_SOURCE_NAME = "talrevexPerfTestConfig";

    /**
     * Static, so it is shared by every instance and context in the JVM. Once set, no later context
     * receives this property source.
     */
    private static volatile boolean inited = false;

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return ;
        }
        if (inited) {
            return;
        }
        // The two utils receive the environment and fill this map in place; the Dubbo entry is
        // written after they run.
        Map<String, Object> perftestPropertyMap = new HashMap<String, Object>();
        //修改rocketmq相关配置
        RocketMQPerfTestUtils.configProperties(configurableApplicationContext.getEnvironment(), perftestPropertyMap);
        //修改ElasticJob相关配置
        ElasticJobPerfTestUtils.configProperties(configurableApplicationContext.getEnvironment(), perftestPropertyMap);
        // Dubbo providers carry the scene id, by which the callers' PerfTestDubboRouter finds them
        perftestPropertyMap.put("dubbo.provider.parameters." + PerfTestConstant.PERF_TEST_SCENE_ID_DUBBO_KEY, PerfTestUtils.getSceneId());
        ConfigurableEnvironment configurableEnvironment = configurableApplicationContext.getEnvironment();
        // addFirst gives the highest precedence. For example, a dubbo.provider.parameters.<scene
        // key> value set in application properties is hidden by the scene id placed here.
        configurableEnvironment.getPropertySources().addFirst(new MapPropertySource(PERFTEST_PROPERTY_SOURCE_NAME, perftestPropertyMap));
        // Set only after the source is added; the early return for a non-perf-test environment
        // leaves it false.
        inited = true;
    }

    @Override
    public int getOrder() {
        // Ordered sorts lower values first, so this initializer runs after those at
        // HIGHEST_PRECEDENCE through HIGHEST_PRECEDENCE+19 and before default-ordered ones.
        return Ordered.HIGHEST_PRECEDENCE + 20;
    }
}
