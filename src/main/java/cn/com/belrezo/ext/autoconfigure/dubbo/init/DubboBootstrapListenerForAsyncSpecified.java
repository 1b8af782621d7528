/*
 * Runs the supplied post-processors over their beans on a small thread pool once Dubbo reports
 * that the application has started, so that this work stays off the startup path. The constructor
 * receives a map from each processor to the beans it should handle. On a STARTED event, each bean
 * becomes one pool task, and a latch sized to the total bean count lets the listener thread wait a
 * bounded time before it logs and shuts the pool down. Tasks that are still running or queued when
 * the wait ends keep going on the pool threads.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.init;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.dubbo.core.DubboSpecifiedBeanPostProcessor;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.common.deploy.DeployState;
import org.apache.dubbo.config.spring.context.event.DubboApplicationStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/***
 * 在dubbo启动时，使用DubboSpecifiedBeanPostProcessor在监听器中异步处理指定的Bean
 * 叠加一个启动超时时间，超时后打印info日志
 */
public class DubboBootstrapListenerForAsyncSpecified implements ApplicationListener<DubboApplicationStateEvent>, Ordered {
    private final static Logger logger = LoggerFactory.getLogger(DubboBootstrapListenerForAsyncSpecified.class);

    /**
     * Each inner map goes from bean name to bean instance. The sizes of the inner maps are summed
     * before any task is submitted, so the latch count only matches if the maps do not change in
     * between.
     */
    private Map<DubboSpecifiedBeanPostProcessor, Map<String, Object>> dubboAsyncProcessor2BeansMap;

    public DubboBootstrapListenerForAsyncSpecified(Map<DubboSpecifiedBeanPostProcessor, Map<String, Object>> dubboAsyncProcessor2BeansMap) {
        this.dubboAsyncProcessor2BeansMap = dubboAsyncProcessor2BeansMap;
    }


    @Override
    public int getOrder() {
        //所有dubbo监听器执行后，才开始执行吧
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void onApplicationEvent(DubboApplicationStateEvent event) {
        // Every other deploy state is ignored, so only STARTED triggers the processing.
        if (event.getState() != DeployState.STARTED) {
            return;
        }
        // The pool is created per STARTED event, when the references can answer, and shut down at
        // the end, so later states never start it again.
        ExecutorService executorService = Executors.newFixedThreadPool(5, new NamedThreadFactory("BelreZoDubboInitServerThread-"));
        // For example, two processors holding 3 and 2 beans give a total of 5, which is one latch
        // count per submitted task.
        int totalBean2ProcessCount = 0;
        for (Map<String, Object> beanMap : dubboAsyncProcessor2BeansMap.values()) {
            totalBean2ProcessCount += beanMap.size();
        }
        // With an empty map the count is 0, so the await below returns true at once and no task is
        // submitted.
        CountDownLatch countDownLatch = new CountDownLatch(totalBean2ProcessCount);
        for (Map.Entry<DubboSpecifiedBeanPostProcessor, Map<String, Object>> entry : dubboAsyncProcessor2BeansMap.entrySet()) {
            Map<String, Object> beanMap = entry.getValue();
            DubboSpecifiedBeanPostProcessor processor = entry.getKey();
            for (Map.Entry<String, Object> beanEntry : beanMap.entrySet()) {
                // The pool has five threads, so any beans beyond five wait in the pool's queue
                // until a thread frees up.
                executorService.submit(() -> {
                    try {
                        processor.postProcessAfterInitialization(beanEntry.getValue(), beanEntry.getKey());
                    } catch (Exception e1) {
                        logger.warn("Dubbo Init failed", e1);
                    } finally {
                        // The countdown sits in finally so that a bean whose processing throws
                        // still counts down; otherwise the await could only end by timing out.
                        countDownLatch.countDown();
                    }
                });
            }
        }
        try {
            // The wait is at most three seconds. A false result means some tasks were still queued
            // or running when it ended.
            boolean success = countDownLatch.await(3, TimeUnit.SECONDS);
            if (!success) {
                logger.info("部分功能没有初始化成功");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the listener still goes on to shut the pool down.
            Thread.currentThread().interrupt();
        }
        // shutdown stops new submissions but does not interrupt tasks, so tasks still running
        // after the timeout run to completion.
        executorService.shutdown();
    }
}
