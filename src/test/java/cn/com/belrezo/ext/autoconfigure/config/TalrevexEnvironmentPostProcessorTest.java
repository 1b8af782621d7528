/*
 * Starts a minimal application once as a servlet web application and once with no web type, then
 * reads the resulting environment to check the defaults the post-processor adds. Web applications
 * get derived settings placed behind their own command-line values, while non-web applications get
 * no default property source at all.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

import static org.assertj.core.api.Assertions.assertThat;

class TalrevexEnvironmentPostProcessorTest {

    private static ConfigurableEnvironment start(WebApplicationType type) {
        // a plain context: the post-processor reads the application's type only
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TalrevexEnvironmentPostProcessorTest.class)
                .contextClass(AnnotationConfigApplicationContext.class).web(type)
                .run("--server.tomcat.max-threads=50", "--spring.autoconfigure.exclude=a.B",
                        "--talrevex.service.group.key=vg1")) {
            // The environment is returned past the closing of the context, and the assertions read
            // its property sources from there.
            return context.getEnvironment();
        }
    }

    @Test
    void webApplicationsGetTheDefaultsBehindTheirOwnSettings() {
        ConfigurableEnvironment environment = start(WebApplicationType.SERVLET);
        // The Undertow worker count is taken from the application's own Tomcat setting, so 50 in
        // gives 50 out.
        assertThat(environment.getProperty("server.undertow.worker-threads")).isEqualTo("50");
        assertThat(environment.getProperty("ribbon.eager-load.enabled")).isEqualTo("true");
        // The exclude list keeps the application's own a.B first and has the Redis
        // auto-configuration appended after a comma.
        assertThat(environment.getProperty("spring.autoconfigure.exclude"))
                .isEqualTo("a.B,org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration");
        assertThat(environment.getProperty("spring.data.redis.repositories.enabled")).isEqualTo("false");
        // The service group key vg1 is copied into the Dubbo provider parameters.
        assertThat(environment.getProperty("dubbo.provider.parameters.serviceGroupKey")).isEqualTo("vg1");
    }

    @Test
    void nonWebApplicationsAreLeftAlone() {
        assertThat(start(WebApplicationType.NONE).getPropertySources()
                .contains(TalrevexEnvironmentPostProcessor.TALREVEX_BOOT_DEFAULT_CONFIG)).isFalse();
    }
}
