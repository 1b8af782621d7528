/*
 * WebFlux endpoint for /monitor/feature that reuses FeatureFilter's path constant and version
 * text, so servlet and reactive servers answer the same; the status is left at its default.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Reactive form of {@link FeatureFilter}: /monitor/feature answers the versions this server runs
 * on; other requests pass on.
 */
public class FeatureReactiveFilter implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        if (!FeatureFilter.FEATURE_PATH.equals(exchange.getRequest().getPath().pathWithinApplication().value())) {
            return chain.filter(exchange);
        }
        ServerHttpResponse response = exchange.getResponse();
        response.getHeaders().setContentType(MediaType.TEXT_PLAIN);
        // features() reads the library and Spring Boot versions on each call; the text is encoded
        // as UTF-8 and wrapped in a single buffer.
        byte[] body = FeatureFilter.features().getBytes(StandardCharsets.UTF_8);
        return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
    }
}
