/*
 * Once Dubbo reports that its bootstrap has started, this listener runs each processor's
 * postProcessAfterInitialization on each of that processor's beans, using pool threads. It waits
 * at most three seconds overall for them to finish. The map is only read when the event fires.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.dubbo.core.DubboSpecifiedBeanPostProcessor;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.config.spring.context.event.DubboBootstrapStatedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

public class DubboBootstrapListenerForAsyncSpecified implements ApplicationListener<DubboBootstrapStatedEvent>, Ordered {

  private static final Logger logger = LoggerFactory.getLogger(DubboBootstrapListenerForAsyncSpecified.class);

  private Map<DubboSpecifiedBeanPostProcessor, Map<String, Object>> dubboAsyncProcessor2BeansMap;

  public DubboBootstrapListenerForAsyncSpecified(
      Map<DubboSpecifiedBeanPostProcessor, Map<String, Object>> dubboAsyncProcessor2BeansMap) {
    this.dubboAsyncProcessor2BeansMap = dubboAsyncProcessor2BeansMap;
  }

  @Override
  public int getOrder() {
    //最后启动
    return Ordered.LOWEST_PRECEDENCE;
  }

  @Override
  public void onApplicationEvent(DubboBootstrapStatedEvent dubboBootstrapStatedEvent) {
    // A new five-thread pool is made for each event; when there are more than five beans, the
    // extra tasks wait in its queue.
    ExecutorService executorService = Executors.newFixedThreadPool(5, new NamedThreadFactory("BelreZoDubboInitServerThread-"));
    int totalBean2ProcessCount = 0;
    for (Map<String, Object> beanMap : dubboAsyncProcessor2BeansMap.values()) {
      totalBean2ProcessCount += beanMap.size();
    }
    // The latch holds one count per bean across all processors: processors with 3 and 4 beans give
    // 7, and an empty map gives 0, so await returns at once.
    CountDownLatch countDownLatch = new CountDownLatch(totalBean2ProcessCount);
    for (Entry<DubboSpecifiedBeanPostProcessor, Map<String, Object>> entry : dubboAsyncProcessor2BeansMap.entrySet()) {
      Map<String, Object> beanMap = entry.getValue();
      DubboSpecifiedBeanPostProcessor processor = entry.getKey();
      for (Entry<String, Object> beanEntry : beanMap.entrySet()) {
        //提交到线程池处理并等待结果
        executorService.submit(() -> {
          try {
            processor.postProcessAfterInitialization(beanEntry.getValue(), beanEntry.getKey());
          } catch (Exception e) {
            logger.warn("Dubbo Init failed", e);
          } finally {
            // Counting down in finally means a task that throws still releases its count instead
            // of holding the wait open until the timeout.
            countDownLatch.countDown();
          }
        });
      }
    }
    try {
      // await returns false after three seconds if any task is unfinished, and those tasks keep
      // running afterwards.
      boolean success = countDownLatch.await(3L, TimeUnit.SECONDS);
      if (!success) {
        logger.info("部分功能没有初始化成功");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the pool is still shut down below.
      Thread.currentThread().interrupt();
    }
    // Stops new submissions but lets queued tasks finish, without waiting for them.
    executorService.shutdown();
  }
}
