package cn.com.belrezo.example;

import java.util.Collections;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

/**
 * Reactive start only: answers the load-balancer key that the library's filters left on the
 * exchange (the attribute a gateway's load balancer reads).
 */
@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class LoadBalancerKeyController {

    @GetMapping("/lb-key")
    public Map<String, Object> loadBalancerKey(ServerWebExchange exchange) {
        // Returns an empty map when no filter set the attribute. The attribute name must match the
        // one the library writes.
        return exchange.getAttributeOrDefault("_loadBalancerKeyAttr", Collections.emptyMap());
    }
}
