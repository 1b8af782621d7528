package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 展示各feign接口的hystrix命令：应用名 / groupKey或threadPoolKey / commandKey
 */
@Endpoint(id = "circuitbreaker")
public class CircuitBreakerEndpoint {

    private final Map<String, Object> circuitBreakerProperty;

    /**
     * The map is kept as given, so whatever is added to it later still shows up in the endpoint.
     */
    public CircuitBreakerEndpoint(Map<String, Object> circuitBreakerProperty) {
        this.circuitBreakerProperty = circuitBreakerProperty;
    }

    @ReadOperation
    public Map<String, Object> invoke() {
        return circuitBreakerProperty;
    }
}
