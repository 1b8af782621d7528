/*
 * Spring Boot configuration for the thread pools: it enables async methods, imports a bean factory
 * post processor and binds the thread pool settings. It adds an optional scheduled executor and a
 * bean post processor that makes executors pass TransmittableThreadLocal values to their tasks. It
 * also adds a listener that installs a logging handler for uncaught thread exceptions once the
 * context is refreshed.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.threadpool.properties.TalrevexThreadPoolConfig;
import cn.com.belrezo.ext.autoconfigure.threadpool.properties.ScheduledThreadPoolProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@Configuration
@Import(value = {ThreadPoolBeanFactoryPostProcessor.class})
@EnableConfigurationProperties(value = {TalrevexThreadPoolConfig.class})
public class ThreadPoolAutoConfiguration {

    private static Logger logger = LoggerFactory.getLogger(ThreadPoolAutoConfiguration.class);
    @Autowired
    private TalrevexThreadPoolConfig talrevexThreadPoolConfig;

    // Created only when talrevex.threadpool.scheduled.enabled is "true"; if the property is absent
    // there is no bean. The container calls shutdown on it when the context closes.
    @Bean(name = "scheduledExecutorService", destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "talrevex.threadpool.scheduled.enabled", havingValue = "true", matchIfMissing = false)
    public ScheduledExecutorService scheduledExecutorService() {
        ScheduledThreadPoolProperties poolProperties = talrevexThreadPoolConfig.getScheduled();
        return new ScheduledThreadPoolExecutorWrapper(poolProperties);
    }

    // Active only when TransmittableThreadLocal is on the classpath, so the post processor is not
    // loaded without that library.
    @Configuration
    @ConditionalOnClass(value = TransmittableThreadLocal.class)
    public static class TransmittableThreadLocalConfigurer {

        /**
         * 目前只处理在线程池之间传递父子线程上下文,而且保证同步切换上下文
         */
        @Bean
        public static SpecifiedBeanPostProcessor _executorServiceBeanPostProcessor() {
            // The factory method is static so Spring can build this post processor early, without
            // first creating the enclosing configuration bean.
            return new TransmittableExecutorBeanPostProcessor();
        }
    }
    //=========== start ================注册默认UncaughtExceptionHandler =========================

    @Configuration
    public static class TalrevexUncaughtExceptionHandlerConfiguarApplicationListener
            implements ApplicationListener<ContextRefreshedEvent>, Ordered {

        /**
         * Guards the one-time setup, since ContextRefreshedEvent can fire more than once, for
         * example on each refresh or from child contexts.
         */
        private AtomicBoolean flag = new AtomicBoolean(true);

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            // Only the first event to flip the flag proceeds, and compareAndSet keeps this true
            // even when events arrive concurrently.
            if (!flag.compareAndSet(true, false)) {
                return;
            }
            // An already installed default handler is left in place.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                    if (e instanceof ThreadDeath) {
                    }
                    logger.error("Thread[" + t.getId() + "," + t.getName() + "] caught error:", e);
                });
            }
        }

        @Override
        public int getOrder() {
            // Low order value, so this listener runs before listeners with higher order values.
            return -15;
        }
    }

}
