/*
 * Wraps every Executor bean after initialization in the TransmittableThreadLocal (TTL) wrapper
 * that matches its most specific executor interface. Values set in TTL on the submitting thread
 * are then seen by the task. The project's own two pool wrapper classes pass through untouched.
 */
package cn.com.belrezo.ext.autoconfigure.core.ttl;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

public class TransmittableExecutorBeanPostProcessor implements SpecifiedBeanPostProcessor<Executor> {

    private static Logger logger = LoggerFactory.getLogger(TransmittableExecutorBeanPostProcessor.class);

    public TransmittableExecutorBeanPostProcessor() {

    }

    @Override
    public Class<Executor> getBeanType() {
        return Executor.class;
    }

    @Override
    public Object postProcessBeforeInitialization(Executor bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Executor bean, String beanName) throws BeansException {
        // These two types pass through unwrapped and keep their concrete type in the context.
        if (bean instanceof ScheduledThreadPoolExecutorWrapper ||
                bean instanceof ThreadPoolExecutorWrapper) {
            return bean;
        }

        // ScheduledExecutorService is tested before ExecutorService because it extends it. In the
        // other order a scheduler would come back as a plain ExecutorService wrapper, without its
        // schedule methods.
        if (bean instanceof ScheduledExecutorService) {
            bean = TtlExecutors.getTtlScheduledExecutorService((ScheduledExecutorService) bean);
        } else if (bean instanceof ExecutorService) {
            bean = TtlExecutors.getTtlExecutorService((ExecutorService) bean);
        } else if (bean instanceof Executor) {
            bean = TtlExecutors.getTtlExecutor(bean);
        }

        return bean;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
