/*
 * Copies performance-test RocketMQ name-server addresses from the environment into the given map
 * under the ordinary property keys.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.rocketmq;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;

public final class RocketMQPerfTestUtils {

    private RocketMQPerfTestUtils() {
    }


    public static void configProperties(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap) {

        handleRocketMQNameSrvAddr(environment, perftestPropertyMap);

    }

    private static void handleRocketMQNameSrvAddr(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap) {
        // A perf key is mapped only when its value is non-blank, so
        // talrevex.rocketmq.nameSrvAddrPerf=x:9876 puts talrevex.rocketmq.nameSrvAddr=x:9876;
        // otherwise the map is not touched for that key.
        String perfNameSrv = environment.getProperty("talrevex.rocketmq.nameSrvAddrPerf");
        if (StringUtils.isNotBlank(perfNameSrv)) {
            perftestPropertyMap.put("talrevex.rocketmq.nameSrvAddr", perfNameSrv);
        }

        // The same rule applies independently to the rocketmq.name-server pair, so both, one or
        // neither key may be set.
        String perfNameSrvNew = environment.getProperty("rocketmq.name-server-perf");
        if (StringUtils.isNotBlank(perfNameSrvNew)) {
            perftestPropertyMap.put("rocketmq.name-server", perfNameSrvNew);
        }
    }

}
