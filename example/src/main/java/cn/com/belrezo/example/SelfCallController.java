package cn.com.belrezo.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.circuitbreaker.EnableCircuitBreaker;
import org.springframework.cloud.openfeign.CustomFeignClientsRegistrar;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host endpoints for the discovery and Feign example: /instance names this instance, /call asks
 * an instance picked through Eureka and Ribbon to name itself. The circuit breaker is switched on,
 * so the Hystrix stream endpoint (/actuator/hystrix.stream) is there.
 */
@RestController
@EnableCircuitBreaker
@EnableFeignClients(clients = SelfClient.class)
@Import(CustomFeignClientsRegistrar.class)
public class SelfCallController {

    private final SelfClient selfClient;

    @Value("${server.port}")
    private int port;

    public SelfCallController(SelfClient selfClient) {
        this.selfClient = selfClient;
    }

    @GetMapping("/instance")
    public String instance() {
        return "port " + port;
    }

    @GetMapping("/call")
    public String call() {
        return selfClient.instance();
    }
}
