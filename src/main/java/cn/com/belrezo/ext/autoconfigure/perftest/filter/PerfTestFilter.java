/*
 * Servlet filter that records whether each request is a perf-test request and sheds perf-test load
 * when the servlet container's pool is busy. doFilter resets the thread's context to normal. For a
 * perf-test request it then sets the scene ID and cluster flag and marks the app before deciding
 * whether to answer 429. Each rejection bumps a counter held in a one-entry Caffeine cache that
 * expires five seconds after the entry is written. Past the circuit-break threshold, perf-test
 * requests are rejected without reading the pool until a fresh counter is loaded.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.filter;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestFootMarker;
import cn.com.belrezo.ext.autoconfigure.web.container.EmbeddedServletContainerThreadPoolHolder;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfTestFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(PerfTestFilter.class);

    @Resource
    private PerfTestRejectProperties perfTestRejectProperties;

    @Resource
    private PerfTestFootMarker perfTestFootMarker;

    /**
     * Incrementing the counter object does not rewrite the entry, so expiry counts from when the
     * entry was first loaded. This gives fixed five-second windows rather than a sliding one.
     */
    private LoadingCache<String, RejectedCountDto> servicePerfTestRejectedRequestCountCache =
        Caffeine.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).initialCapacity(1).maximumSize(1).
            build(key -> new RejectedCountDto());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
        ServletException {

        // Reset first because container threads are reused; a flag left by an earlier request on
        // this thread would otherwise route this one as perf-test.
        InternalPerfTestContext.markAsNormal();
        boolean isPerfTestMode = PerfTestUtils.isPerfTestRequest((HttpServletRequest) request);
        if (isPerfTestMode) {
            String perfTestSceneId = PerfTestUtils.getPerfTestSceneId((HttpServletRequest) request);
            boolean isTestCluster = PerfTestUtils.isPerfTestCluster((HttpServletRequest) request);
            InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
            perfTestFootMarker.markApp();
            if (isServerBusy()) {
                HttpServletResponse resp = (HttpServletResponse) response;
                resp.setStatus(429);
                resp.getWriter().write("server busy(_talrevexPerf=true)");
                // Rejection returns here without invoking the chain, so the application never sees
                // the request.
                return;
            }
        }
        try {
            chain.doFilter(request, response);
        } finally {
            InternalPerfTestContext.markAsNormal();
        }
    }


    /**
     * An open circuit rejects without reading the pool or adding to the count. Otherwise the
     * thread ratio and then the queue backlog are tested, and either one tripping adds one
     * rejection.
     */
    private boolean isServerBusy() {
        ThreadPoolExecutor es = EmbeddedServletContainerThreadPoolHolder.getServletContainerThreadPool();
        if (es == null) {
            log.warn("获取不到servlet容器线程池，无法判读是否要对压测请求进行拒绝或熔断，请确认");
            return false;
        }
        if (isCircuitBreak()) {
            return true;
        }
        int activeCount = es.getActiveCount();
        int coreSize = es.getCorePoolSize();
        int poolSize = es.getPoolSize();

        // 为了统一，这里将poolSize和maximumPoolSize保持一致，都指示核心线程池的最大值
        if (EmbeddedServletContainerThreadPoolHolder.getServletContainerType() ==
            EmbeddedServletContainerThreadPoolHolder.ServletContainerType.TOMCAT) {
            // For Tomcat the denominator is the maximum pool size. For other containers it is the
            // current pool size, which the next line lifts to at least the core size. For example,
            // Tomcat with core 10, max 200 and 180 active gives 180/200 = 0.9.
            poolSize = es.getMaximumPoolSize();
        }
        poolSize = Math.max(coreSize, poolSize);

        // 判断线程数阈值
        if (perfTestRejectProperties.getThreadThreshold() > 0 &&
            (activeCount * 1.0 / poolSize) >= perfTestRejectProperties.getThreadThreshold()) {
            addRejectCount();
            log.warn("perfPoolServlet,coreSize:{},poolSize:{},activeCount:{}", coreSize, poolSize, activeCount);
            return true;
        }

        // 判断队列积压阈值
        int queueSize = es.getQueue().size();
        // A queue threshold of 0 rejects as soon as any task is waiting, and a negative one turns
        // this check off. In the same way, a thread threshold of 0 or below turns off the check
        // above.
        if ((perfTestRejectProperties.getQueueSizeThreshold()) >= 0 &&
            queueSize > perfTestRejectProperties.getQueueSizeThreshold()) {
            addRejectCount();
            log.warn("perfPoolServlet,queueSize:{}", queueSize);
            return true;
        }

        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isCircuitBreak() {
        // The single fixed key maps to the current window's counter. A missing or expired entry is
        // loaded as a new counter at zero with isLogged false, so the warning below is logged once
        // per window.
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

    @Override
    public void destroy() {

    }
}
