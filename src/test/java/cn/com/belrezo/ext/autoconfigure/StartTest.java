/*
 * Boots a minimal application with auto-configuration enabled. It checks that the library's
 * auto-configuration, found through spring.factories, installs its custom application event
 * multicaster.
 */
package cn.com.belrezo.ext.autoconfigure;

import cn.com.belrezo.ext.autoconfigure.core.ApplicationEventMulticasterAutoConfiguration.CustomApplicationEventMulticaster;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class StartTest {

    @Configuration
    @EnableAutoConfiguration
    static class Host {
    }

    @Test
    void springFactoriesApplyTheLibraryAutoConfiguration() {
        // No web server, no Eureka client and a random port keep the start self-contained, and
        // try-with-resources closes the context.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class)
                .web(WebApplicationType.NONE).run("--spring.main.banner-mode=off", "--eureka.client.enabled=false", "--server.port=0")) {
            // The bean under the standard multicaster name must be the custom type, which shows
            // the default multicaster was replaced.
            assertThat(context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME))
                    .isInstanceOf(CustomApplicationEventMulticaster.class);
        }
    }
}
