package cn.com.belrezo.ext.autoconfigure.perftest.elasticjob;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Copies the perf-test ZooKeeper settings of elastic-job over the normal keys, so the jobs of a
 * perf-test run register in their own ZooKeeper namespace.
 */
public final class ElasticJobPerfTestUtils {

    private ElasticJobPerfTestUtils() {
    }

    /**
     * Keys are matched exactly as spelled here ("elaticjob"). A perf key that is missing or blank
     * puts nothing into the map, so the normal value stays.
     */
    public static void configProperties(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap) {
        copyIfSet(environment, perftestPropertyMap, "elaticjob.zookeeper.server-lists-perf", "elaticjob.zookeeper.server-lists");
        copyIfSet(environment, perftestPropertyMap, "elaticjob.zookeeper.namespace-perf", "elaticjob.zookeeper.namespace");
    }

    /**
     * Only the map is changed; the environment is read, never written.
     */
    private static void copyIfSet(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap, String perfKey, String key) {
        String value = environment.getProperty(perfKey);
        if (StringUtils.isNotBlank(value)) {
            perftestPropertyMap.put(key, value);
        }
    }
}
