package cn.com.belrezo.example;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The host's HTTP client, which the flow replay file transfer is handed.
 */
@Configuration
public class ExampleHttpClientConfiguration {

    @Bean(destroyMethod = "close")
    public CloseableHttpClient exampleHttpClient() {
        return HttpClients.createDefault();
    }
}
