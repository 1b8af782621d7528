/*
 * Builds contexts from ThreadPoolAutoConfiguration with different talrevex.threadpool properties
 * and checks the two pools it defines. Without talrevex.threadpool.enabled, neither pool bean
 * exists. With it, sizes follow the properties and tasks see the caller's TransmittableThreadLocal
 * value. A full pool throws RejectedExecutionException and publishes one
 * TalrevexThreadpoolExhaustedEvent naming the pool and carrying it as source.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.TalrevexThreadpoolExhaustedEvent;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationListener;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ThreadPoolTest {

    /**
     * Shared base runner; withPropertyValues and withBean return new runners, so tests don't
     * change it.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ThreadPoolAutoConfiguration.class));

    @Test
    void poolsFollowTheirPropertiesAndCarryTheCallersContext() {
        runner.withPropertyValues("talrevex.threadpool.enabled=true", "talrevex.threadpool.core-size=3",
                "talrevex.threadpool.max-size=4", "talrevex.threadpool.queue-size=10",
                "talrevex.threadpool.scheduled.enabled=true", "talrevex.threadpool.scheduled.core-size=2")
                .run(context -> {
                    ThreadPoolExecutorWrapper pool = context.getBean("executorService", ThreadPoolExecutorWrapper.class);
                    assertThat(pool.getCorePoolSize()).isEqualTo(3);
                    assertThat(pool.getMaximumPoolSize()).isEqualTo(4);
                    // A fresh pool's queue is empty, so remainingCapacity equals queue-size, 10.
                    assertThat(pool.getQueue().remainingCapacity()).isEqualTo(10);
                    ScheduledThreadPoolExecutorWrapper scheduled =
                            context.getBean("scheduledExecutorService", ScheduledThreadPoolExecutorWrapper.class);
                    assertThat(scheduled.getCorePoolSize()).isEqualTo(2);

                    // The value is set after the pools exist. It can only reach the worker threads
                    // by being captured when the task is submitted.
                    TransmittableThreadLocal<String> local = new TransmittableThreadLocal<>();
                    local.set("caller");
                    assertThat(pool.submit(local::get).get(5, TimeUnit.SECONDS)).isEqualTo("caller");
                    // The 1 ms delayed task must still see the value set on this thread.
                    assertThat(scheduled.schedule(local::get, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS)).isEqualTo("caller");
                });
    }

    @Test
    void noPoolsUnlessSwitchedOn() {
        // No properties are given, so the enabled switch is left unset.
        runner.run(context -> assertThat(context).doesNotHaveBean("executorService")
                .doesNotHaveBean("scheduledExecutorService"));
    }

    @Test
    void fullPoolRejectsAndPublishesItsExhaustion() {
        List<TalrevexThreadpoolExhaustedEvent> events = new CopyOnWriteArrayList<>();
        // Core 1, max 1, queue 1: one running task plus one queued task fill the pool, and a third
        // is refused.
        runner.withPropertyValues("talrevex.threadpool.enabled=true", "talrevex.threadpool.core-size=1",
                "talrevex.threadpool.max-size=1", "talrevex.threadpool.queue-size=1")
                .withBean(ApplicationListener.class, () -> (ApplicationListener<TalrevexThreadpoolExhaustedEvent>) events::add)
                .run(context -> {
                    ThreadPoolExecutorWrapper pool = context.getBean("executorService", ThreadPoolExecutorWrapper.class);
                    CountDownLatch release = new CountDownLatch(1);
                    try {
                        // Blocks the only thread on the latch, so the next task has to wait in the
                        // queue.
                        pool.execute(() -> {
                            try {
                                release.await();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        });
                        pool.execute(() -> { });
                        // A queued task is not exhaustion, so no event exists yet.
                        assertThat(events).isEmpty();
                        assertThatThrownBy(() -> pool.execute(() -> { })).isInstanceOf(RejectedExecutionException.class);
                        assertThat(events).hasSize(1);
                        assertThat(events.get(0).getThreadPoolName()).isEqualTo("executorService");
                        assertThat(events.get(0).getSource()).isSameAs(pool);
                    } finally {
                        // Released in finally so the blocked worker finishes and the pool can shut
                        // down even if an assertion failed.
                        release.countDown();
                    }
                });
    }
}
