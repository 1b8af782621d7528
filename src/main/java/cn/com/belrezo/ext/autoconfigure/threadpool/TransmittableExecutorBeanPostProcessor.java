/*
 * Bean post processor that makes Executor beans carry TransmittableThreadLocal values from the
 * submitting thread into their tasks. Spring TaskExecutors are handled before initialization by
 * wrapping the decorator held in their taskDecorator field. Other executors are replaced after
 * initialization by TTL wrapper instances, while the module's own wrapper types are returned
 * unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.alibaba.ttl.TtlRunnable;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.BeansException;
import org.springframework.core.task.TaskDecorator;
import org.springframework.core.task.TaskExecutor;
import org.springframework.util.ReflectionUtils;

/**
 * 对Executor和ScheduledExecutorService进行增强,使其能够自动传递requestContext
 */
public class TransmittableExecutorBeanPostProcessor implements SpecifiedBeanPostProcessor<Executor> {

    @Override
    public Class<Executor> getBeanType() {
        return Executor.class;
    }

    //处理TaskExecutor,已经对多个TaskExecutor进行了decorator处理
    //1.TaskExecutorAdapter,TaskExecutorAdapter内部引用的executor可能也是一个TaskExecutor
    @Override
    public Object postProcessBeforeInitialization(Executor bean, String beanName) throws BeansException {
        //处理TaskExecutor(增加TtlTaskDecorator)
        if (bean instanceof TaskExecutor) {
            // Only classes with a TaskDecorator field named taskDecorator are changed; others pass
            // untouched. Doing this before initialization lets executors that read the decorator
            // while initializing pick up the wrapped one.
            Field field = ReflectionUtils.findField(bean.getClass(), "taskDecorator", TaskDecorator.class);
            if (field != null) {
                field.setAccessible(true);
                TaskDecorator taskDecorator = (TaskDecorator) ReflectionUtils.getField(field, bean);
                ReflectionUtils.setField(field, bean, new TtlTaskDecorator(taskDecorator));
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Executor bean, String beanName) throws BeansException {
        //TaskExecutor已在初始化前处理
        if (bean instanceof TaskExecutor) {
            return bean;
        }
        // These wrapper types are returned as they are and are not wrapped again here.
        if (bean instanceof ScheduledThreadPoolExecutorWrapper) {
            return bean;
        }
        if (bean instanceof ThreadPoolExecutorWrapper) {
            return bean;
        }
        // The narrowest type is checked first, since a ScheduledExecutorService is also an
        // ExecutorService and an Executor; wrapping it as a plain ExecutorService would drop the
        // scheduling methods.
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

    private static class TtlTaskDecorator implements TaskDecorator {

        /**
         * Decorator that was on the executor before; may be null.
         */
        private TaskDecorator original;

        public TtlTaskDecorator(TaskDecorator original) {
            this.original = original;
        }

        @Override
        public Runnable decorate(Runnable runnable) {
            if (original == null) {
                return TtlRunnable.get(runnable);
            }
            // The original decorator runs first, and its result is wrapped so the caller's TTL
            // values are captured when decorate is called.
            return TtlRunnable.get(original.decorate(runnable));
        }
    }
}
