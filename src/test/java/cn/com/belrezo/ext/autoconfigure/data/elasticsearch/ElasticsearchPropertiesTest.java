package cn.com.belrezo.ext.autoconfigure.data.elasticsearch;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class ElasticsearchPropertiesTest {

    @Test
    void bindsTheSearchTimeoutAsGiven() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, ElasticsearchProperties.class))
                .withPropertyValues("talrevex.data.elasticsearch.properties.search-timeout=5s")
                .run(context -> assertThat(context.getBean(ElasticsearchProperties.class).getSearchTimeout()).isEqualTo("5s"));
    }
}
