package cn.com.belrezo.example;

import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransaction;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provider side of {@link SelfClient}: it implements the interface, so the handler mapping takes its
 * paths from the interface and CAT records each Feign call to it.
 */
@RestController
public class SelfInstanceController implements SelfClient {

    /**
     * Holds the configured value, so server.port=0 yields 0 here rather than the port actually
     * bound.
     */
    @Value("${server.port}")
    private int port;

    @Override
    @CatTransaction(type = "Example", name = "instance")
    public String instance() {
        return "port " + port;
    }
}
