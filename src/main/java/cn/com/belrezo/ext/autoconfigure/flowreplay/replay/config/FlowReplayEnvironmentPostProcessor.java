/*
 * Adds a highest-priority property source to the environment of a servlet or reactive web
 * application, but only in the replay environment. Before adding it, it resets the replay clock
 * offset to zero through ReplayMockSupport. The source turns off registration with Eureka.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.config;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayMockSupport;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 回归环境下的web应用, 追加最高优先级的配置
 */
public class FlowReplayEnvironmentPostProcessor implements EnvironmentPostProcessor {

    @VisibleForTesting
    public static final String TALREVEX_BOOT_FLOW_REPLAY_CONFIG = "belreZoFlowReplayConfig";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // Non-web applications (WebApplicationType.NONE) return here with the environment
        // unchanged.
        if (!(application.getWebApplicationType() == WebApplicationType.SERVLET
                || application.getWebApplicationType() == WebApplicationType.REACTIVE)) {
            return;
        }

        if (!FlowReplayUtils.isReplayEnv()) {
            return;
        }
        // 启动时即装好回归的时钟mock: 应用运行起来后JMockit已找不到可附加字段的JRE类
        ReplayMockSupport.setOffsetMillis(0);

        Map<String, Object> properties = new HashMap<>();
        //禁用注册到eureka
        properties.put("eureka.client.register-with-eureka", "false");

        // The source is registered under this name, so it can be found or replaced later through
        // getPropertySources().
        PropertySource<?> propertySource = new MapPropertySource(TALREVEX_BOOT_FLOW_REPLAY_CONFIG, properties);
        // addFirst gives this source precedence over every existing source, so "false" wins over
        // any register-with-eureka value set in the application's own configuration.
        environment.getPropertySources().addFirst(propertySource);
    }

}
