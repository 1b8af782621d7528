package cn.com.belrezo.example;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The example calls itself by its service name: Eureka lists the instances, Ribbon picks one.
 */
@FeignClient(name = "belrezo-example")
public interface SelfClient {

    @GetMapping("/instance")
    String instance();
}
