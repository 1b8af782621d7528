package cn.com.belrezo.ext.autoconfigure.perftest.filter;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;

import javax.annotation.Resource;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Reactive counterpart of {@link PerfTestFootFilter}: marks the app through PerfTestFootMarker in
 * the perf-test environment, then passes the request on.
 */
public class ReactivePerfTestFootFilter implements WebFilter {

    /**
     * The marker is looked up by bean name, so a bean named newPerfTestFootMarker must exist even
     * when other PerfTestFootMarker beans are present.
     */
    @Resource(name = "newPerfTestFootMarker")
    private PerfTestFootMarker perfTestFootMarker;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Outside the perf-test environment the marker is never called, and the request goes on
        // down the chain either way.
        if (PerfTestUtils.isPerfTestEnv()) {
            perfTestFootMarker.markApp();
        }
        return chain.filter(exchange);
    }
}
