/*
 * WebFlux health check for /monitor/check. The path is compared without the context path and the
 * in-service flag is read once per request. Status and body are written here, so nothing further
 * down the chain sees the request.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Reactive form of {@link BootMonitorCheckFilter}: /monitor/check answers 200 "OK" or 503
 * "OutOfService" from {@link ServerStatusHolder}; other requests pass on.
 */
public class BootMonitorCheckReactiveFilter implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Exact match only: a trailing slash or any other path goes on down the chain.
        if (!BootMonitorCheckFilter.MONITOR_CHECK_PATH.equals(exchange.getRequest().getPath().pathWithinApplication().value())) {
            return chain.filter(exchange);
        }
        boolean inService = ServerStatusHolder.isInService();
        ServerHttpResponse response = exchange.getResponse();
        response.setStatusCode(inService ? HttpStatus.OK : HttpStatus.SERVICE_UNAVAILABLE);
        response.getHeaders().setContentType(MediaType.TEXT_PLAIN);
        // One flag read picks both status and body, so a flip during the request cannot pair 200
        // with "OutOfService".
        byte[] body = (inService ? "OK" : "OutOfService").getBytes(StandardCharsets.UTF_8);
        return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
    }
}
