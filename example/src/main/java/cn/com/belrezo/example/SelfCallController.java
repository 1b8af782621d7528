package cn.com.belrezo.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.circuitbreaker.EnableCircuitBreaker;
import org.springframework.cloud.openfeign.CustomFeignClientsRegistrar;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host endpoint for the discovery and Feign example: /call asks an instance picked through Eureka
 * and Ribbon to name itself ({@link SelfInstanceController}). The circuit breaker is switched on,
 * so the Hystrix stream endpoint (/actuator/hystrix.stream) is there.
 */
@RestController
@EnableCircuitBreaker
@EnableFeignClients(clients = SelfClient.class)
@Import(CustomFeignClientsRegistrar.class)
public class SelfCallController {

    @Autowired
    private SelfClient selfClient;

    /**
     * Each call goes out through Feign by service name, so the answer may come from any registered
     * instance of belrezo-example, this one included.
     */
    @GetMapping("/call")
    public String call() {
        // The text names the port of the instance that answered, e.g. "port 8080".
        return selfClient.instance();
    }
}
