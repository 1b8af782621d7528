package cn.com.belrezo.ext.autoconfigure.config;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.mock.env.MockEnvironment;

import static org.assertj.core.api.Assertions.assertThat;

class TalrevexEnvironmentPostProcessorTest {

    private static MockEnvironment process(WebApplicationType type) {
        MockEnvironment environment = new MockEnvironment()
                .withProperty("server.tomcat.max-threads", "50")
                .withProperty("spring.autoconfigure.exclude", "a.B").withProperty("talrevex.service.group.key", "vg1");
        SpringApplication application = new SpringApplication();
        application.setWebApplicationType(type);
        new TalrevexEnvironmentPostProcessor().postProcessEnvironment(environment, application);
        return environment;
    }

    @Test
    void webApplicationsGetTheDefaultsBehindTheirOwnSettings() {
        MockEnvironment environment = process(WebApplicationType.SERVLET);
        assertThat(environment.getPropertySources().contains(TalrevexEnvironmentPostProcessor.TALREVEX_BOOT_DEFAULT_CONFIG)).isTrue();
        assertThat(environment.getProperty("server.undertow.worker-threads")).isEqualTo("50");
        assertThat(environment.getProperty("ribbon.eager-load.enabled")).isEqualTo("true");
        assertThat(environment.getProperty("spring.autoconfigure.exclude"))
                .isEqualTo("a.B,org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration");
        assertThat(environment.getProperty("spring.data.redis.repositories.enabled")).isEqualTo("false");
        assertThat(environment.getProperty("dubbo.provider.parameters.serviceGroupKey")).isEqualTo("vg1");
    }

    @Test
    void nonWebApplicationsAreLeftAlone() {
        assertThat(process(WebApplicationType.NONE).getPropertySources()
                .contains(TalrevexEnvironmentPostProcessor.TALREVEX_BOOT_DEFAULT_CONFIG)).isFalse();
    }
}
