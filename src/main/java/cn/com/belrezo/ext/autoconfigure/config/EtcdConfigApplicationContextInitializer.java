package cn.com.belrezo.ext.autoconfigure.config;

import cn.com.belrezo.ext.autoconfigure.data.etcd.client.RestEtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.config.EtcdPropertySourceLocator;
import cn.com.belrezo.ext.autoconfigure.data.etcd.properties.EtcdProperties;

import com.google.common.base.Splitter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * 容器初始化时从 talrevex.cloud.etcd.uris 指向的etcd加载配置(优先级最低)；
 * 环境中已有etcd配置源时只刷新其内容。
 */
public class EtcdConfigApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger logger = LoggerFactory.getLogger(EtcdConfigApplicationContextInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        String uri = environment.getProperty("talrevex.cloud.etcd.uris");
        // Without URIs nothing is loaded.
        if (StringUtils.isBlank(uri)) {
            return;
        }
        try {
            EtcdPropertySourceLocator locator = new EtcdPropertySourceLocator(
                    new RestEtcdKVClientDelegate(Splitter.on(",").splitToList(uri)), new EtcdProperties());
            PropertySource<?> propertySource = locator.locate(environment);
            // Skips a source whose name is already present, so one added earlier is not added
            // twice.
            if (propertySource != null && !environment.getPropertySources().contains(propertySource.getName())) {
                // Added last, so etcd values have the lowest precedence.
                environment.getPropertySources().addLast(propertySource);
            }
        } catch (Exception e) {
            // Failures are only logged, and startup goes on without etcd values.
            logger.error(e.getMessage(), e);
        }
    }
}
