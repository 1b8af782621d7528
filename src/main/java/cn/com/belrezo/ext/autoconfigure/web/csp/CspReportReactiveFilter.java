/*
 * Collects browser CSP violation reports in WebFlux. Requests to /csp/report are answered here
 * with an empty response and never reach handlers. Only a POST with the report logger at INFO has
 * its body joined, logged as UTF-8 text and released.
 */
package cn.com.belrezo.ext.autoconfigure.web.csp;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Reactive form of the CSP report filter: a POST to /csp/report is logged to "talrevexCspReportLog"
 * and answered with an empty response; other requests pass on.
 */
public class CspReportReactiveFilter implements WebFilter {

    private static final Logger cspReportLogger = LoggerFactory.getLogger("talrevexCspReportLog");

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        if (!"/csp/report".equals(exchange.getRequest().getPath().pathWithinApplication().value())) {
            return chain.filter(exchange);
        }
        // Other methods, or a logger below INFO, complete the response at once without reading the
        // body.
        if (!cspReportLogger.isInfoEnabled() || exchange.getRequest().getMethod() != HttpMethod.POST) {
            return exchange.getResponse().setComplete();
        }
        return DataBufferUtils.join(exchange.getRequest().getBody())
                .doOnNext(buffer -> {
                    // The joined buffer is copied out and released, so pooled memory is returned;
                    // an empty body yields no buffer, so nothing is logged.
                    byte[] bytes = new byte[buffer.readableByteCount()];
                    buffer.read(bytes);
                    DataBufferUtils.release(buffer);
                    cspReportLogger.info(new String(bytes, StandardCharsets.UTF_8));
                })
                .then(exchange.getResponse().setComplete());
    }
}
