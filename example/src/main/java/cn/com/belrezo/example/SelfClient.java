package cn.com.belrezo.example;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The example calls itself by its service name: Eureka lists the instances, Ribbon picks one. The
 * provider's handler mapping puts the paths of an {@link AdvancedFeignClient} under the interface's
 * name, hence the client's path.
 */
@AdvancedFeignClient
@FeignClient(name = "belrezo-example", path = "/selfClient")
public interface SelfClient {

    /**
     * With the client path this becomes /selfClient/instance on the chosen instance, the path
     * SelfInstanceController serves.
     */
    @GetMapping("/instance")
    String instance();
}
