/*
 * Reactive counterpart of the servlet perf-test filter. It carries perf-test information on the
 * exchange rather than on the thread, and answers perf-test requests with status 429 when the
 * servlet container's pool is past its thresholds. For a perf-test request with a non-blank scene
 * ID, a PerfTestDto is stored under the perfTestDto key of a map held in the _loadBalancerKeyAttr
 * exchange attribute. Rejections feed the same kind of five-second, one-entry counter, and past
 * the circuit-break threshold perf-test requests are rejected without reading the pool.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.filter;

import cn.com.talrevex.boot.perftest.PerfTestDto;
import cn.com.talrevex.boot.perftest.ReactivePerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.ReactiveHttpRequestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestFootMarker;
import cn.com.belrezo.ext.autoconfigure.web.container.EmbeddedServletContainerThreadPoolHolder;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Runs near the front of the WebFilter chain, so the attribute is in place before any filter
 * ordered after it.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class ReactivePerfTestFilter implements WebFilter {

    private static final Logger log = LoggerFactory.getLogger(ReactivePerfTestFilter.class);

    @Resource
    private PerfTestRejectProperties perfTestRejectProperties;

    @Resource
    private PerfTestFootMarker perfTestFootMarker;

    private LoadingCache<String, RejectedCountDto> servicePerfTestRejectedRequestCountCache =
            Caffeine.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).initialCapacity(1).maximumSize(1)
                    .build(key -> new RejectedCountDto());


    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain webFilterChain) {
        boolean isPerfTestMode = ReactivePerfTestUtils.isPerfTestRequest(exchange.getRequest());
        if (isPerfTestMode) {
            String perfTestSceneId = ReactivePerfTestUtils.getPerfTestSceneId(exchange.getRequest());
            boolean isTestCluster = ReactivePerfTestUtils.isPerfTestCluster(exchange.getRequest());
            if (StringUtils.isNotBlank(perfTestSceneId)) {
                Map<String, Object> loadBalancerInfo = exchange.getAttribute("_loadBalancerKeyAttr");
                // An existing map is reused, so entries already put there are kept; otherwise a
                // new one is created and registered on the exchange.
                if (loadBalancerInfo == null) {
                    loadBalancerInfo = new HashMap<>();
                    exchange.getAttributes().put("_loadBalancerKeyAttr", loadBalancerInfo);
                }
                loadBalancerInfo.put("perfTestDto", new PerfTestDto(perfTestSceneId, isTestCluster));
            }
            if (isServerBusy()) {
                exchange.getResponse().setStatusCode(HttpStatus.TOO_MANY_REQUESTS);
                // Returning the write publisher ends the exchange here; webFilterChain is not
                // called, so no handler runs.
                return ReactiveHttpRequestUtils.write(exchange.getResponse(),"server busy(_talrevexPerf=true)");
            }
        }
        return webFilterChain.filter(exchange);
    }

    /**
     * Busy when the request pool of the servlet container serving the handler is past the perf-test
     * reject thresholds, as in PerfTestFilter; a server without such a pool (Netty) is never busy.
     */
    private boolean isServerBusy() {
        ThreadPoolExecutor es = EmbeddedServletContainerThreadPoolHolder.getServletContainerThreadPool();
        if (es == null) {
            return false;
        }
        if (isCircuitBreak()) {
            return true;
        }
        double threadThreshold = perfTestRejectProperties.getThreadThreshold();
        int queueSizeThreshold = perfTestRejectProperties.getQueueSizeThreshold();
        // && binds tighter than ||, so this is the thread condition or the queue condition, and
        // the queue is read only when the thread test is false. The denominator is always
        // max(core, maximum). For example, core 10, max 200, 190 active and threshold 0.9 gives
        // 0.95, which is busy.
        boolean busy = threadThreshold > 0
                && es.getActiveCount() * 1.0 / Math.max(es.getCorePoolSize(), es.getMaximumPoolSize()) >= threadThreshold
                || queueSizeThreshold >= 0 && es.getQueue().size() > queueSizeThreshold;
        // Unlike the servlet filter, no warning is logged here; a rejection only adds one to the
        // window's count.
        if (busy) {
            addRejectCount();
        }
        return busy;
    }


    @SuppressWarnings("ConstantConditions")
    private boolean isCircuitBreak() {
        // A missing or expired entry loads a fresh counter, so the circuit closes again within
        // five seconds and the warning can be logged once more.
        RejectedCountDto rejectedCountDto = servicePerfTestRejectedRequestCountCache.get("");
        if (rejectedCountDto.isCircuitBreak(perfTestRejectProperties.getCircuitBreakThreshold())) {
            if (!rejectedCountDto.isLogged) {
                rejectedCountDto.isLogged = true;
                log.warn("压测时发现servlet容器线程池过于繁忙，已熔断5秒内的所有压测请求");
            }
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void addRejectCount() {
        RejectedCountDto rejectedCountDto = servicePerfTestRejectedRequestCountCache.get("");
        rejectedCountDto.incrRejectedCount();
    }

}
