/*
 * On the first context refresh, runs each recorded asynchronous specified post-processor on each
 * bean recorded for it. BeanPostProcessorOfSpecified fills the map during bean creation and passes
 * it in through the constructor. The listener therefore sees whatever was recorded before the
 * refresh event fired. Each failure is logged for its bean and does not stop the others.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 容器刷新后，用线程池并发执行 {@link AsyncSpecifiedBeanPostProcessor}，最多等待3秒。
 */
public class ApplicationListenerForAsyncSpecified implements ApplicationListener<ContextRefreshedEvent>, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationListenerForAsyncSpecified.class);

    private final Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> asyncProcessor2BeansMap;

    /**
     * Guards against repeated refresh events, e.g. one from a child context reaching this
     * listener, so the work runs at most once.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);

    public ApplicationListenerForAsyncSpecified(Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> asyncProcessor2BeansMap) {
        this.asyncProcessor2BeansMap = asyncProcessor2BeansMap;
    }

    @Override
    public int getOrder() {
        // Lowest precedence, so other ordered refresh listeners run before this one.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        // The bean count summed over all processors sizes the latch. For example, two processors
        // with 3 and 2 beans give a latch of 5. When the count is zero, no pool is created.
        int total = 0;
        for (Map<String, Object> beanMap : asyncProcessor2BeansMap.values()) {
            total += beanMap.size();
        }
        if (total == 0) {
            return;
        }
        // Five threads at most, so a processor with more beans than that has its remaining beans
        // queued.
        ExecutorService executorService = Executors.newFixedThreadPool(5, new CustomizableThreadFactory("BelreZoInitServerThread-"));
        CountDownLatch countDownLatch = new CountDownLatch(total);
        for (Entry<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> entry : asyncProcessor2BeansMap.entrySet()) {
            AsyncSpecifiedBeanPostProcessor processor = entry.getKey();
            for (Entry<String, Object> beanEntry : entry.getValue().entrySet()) {
                // Each task counts down in finally, so a failing processor still releases its
                // share of the latch.
                executorService.submit(() -> {
                    try {
                        processor.postProcessAfterInitialization(beanEntry.getValue(), beanEntry.getKey());
                    } catch (Exception e) {
                        // Only Exceptions are logged here; an Error is not caught, but the finally
                        // block still counts down.
                        logger.warn("Init failed, beanName:{}", beanEntry.getKey(), e);
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            }
        }
        try {
            // The thread that publishes the refresh blocks for at most three seconds. Tasks still
            // running after the timeout are not cancelled.
            if (!countDownLatch.await(3L, TimeUnit.SECONDS)) {
                logger.info("部分功能没有初始化成功");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it, and still shuts the pool down
            // below.
            Thread.currentThread().interrupt();
        }
        // shutdown stops new submissions but lets queued and running tasks finish in the
        // background.
        executorService.shutdown();
    }
}
