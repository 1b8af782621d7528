/*
 * Spring post-processor that, in a perf-test environment, changes the hazelcast.version entry in
 * the metadata map of each EurekaInstanceConfig bean. It appends the scheme prefix and scene id,
 * so perf instances advertise a version distinct from normal ones. Other beans, and every bean
 * outside perf-test, pass through unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.hazelcast;

import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestConstant;
import cn.com.belrezo.ext.autoconfigure.perftest.core.utils.PerfTestUtils;

import com.netflix.appinfo.EurekaInstanceConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor implements BeanPostProcessor {

    private static final String HAZELCAST_VERSION = "hazelcast.version";

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!EurekaInstanceConfig.class.isAssignableFrom(bean.getClass())) {
            return bean;
        }
        EurekaInstanceConfig eurekaInstanceConfig;
        //压测环境
        if (PerfTestUtils.isPerfTestEnv()) {
            eurekaInstanceConfig = (EurekaInstanceConfig) bean;
            Map<String, String> appMetadata = eurekaInstanceConfig.getMetadataMap();

            // The metadata map may be null, and then nothing is changed.
            if (appMetadata != null) {
                String hazelcastVersion = appMetadata.get(HAZELCAST_VERSION);
                if (StringUtils.isNotBlank(hazelcastVersion)) {
                    // For example, version "3.12" with scene id "42" becomes "3.12__perf__42". A
                    // blank or absent version is left as it is.
                    appMetadata.put(HAZELCAST_VERSION, hazelcastVersion + "__" + PerfTestConstant.TEST_SCHEME_PREFIX + PerfTestUtils.getSceneId());
                }
            }
        }
        return bean;
    }
}
