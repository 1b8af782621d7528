/*
 * Acts as one dispatching BeanPostProcessor. On first use it fetches every
 * SpecifiedBeanPostProcessor bean, sorted by order, and every AsyncSpecifiedBeanPostProcessor
 * bean. For each later bean, it applies the matching synchronous processors one after another. It
 * then records the final result under each matching asynchronous processor, for
 * ApplicationListenerForAsyncSpecified to run after refresh. Beans created while the lists are
 * being fetched pass through unprocessed, and that includes the processors themselves.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 把容器中的 {@link SpecifiedBeanPostProcessor} 应用到其指定类型的bean上；
 * {@link AsyncSpecifiedBeanPostProcessor} 指定类型的bean先记录下来，容器刷新后由
 * {@link ApplicationListenerForAsyncSpecified} 异步处理。
 */
public class BeanPostProcessorOfSpecified implements BeanPostProcessor, BeanFactoryAware {

    /**
     * The cast requires a ListableBeanFactory, which resolve needs for getBeansOfType.
     */
    private ListableBeanFactory beanFactory;

    /**
     * Null until the first completed resolve. resolve treats a non-null value as "done".
     */
    private volatile List<SpecifiedBeanPostProcessor> processors;

    private volatile List<AsyncSpecifiedBeanPostProcessor> asyncProcessors;

    /**
     * True only while the processor beans are being fetched.
     */
    private boolean resolving = false;

    /**
     * Keyed by processor; each value maps bean name to bean in the order the beans were recorded.
     */
    private final Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> asyncProcessor2BeansMap = new ConcurrentHashMap<>();

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    public Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> getAsyncProcessor2BeansMap() {
        return asyncProcessor2BeansMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!resolve()) {
            return bean;
        }
        Object result = bean;
        // Each processor receives the previous one's result, and the next processor tests that
        // result with isInstance. If a bean has been replaced by an object that is not of a later
        // processor's type, that processor skips it.
        for (SpecifiedBeanPostProcessor processor : processors) {
            if (processor.getBeanType().isInstance(result)) {
                result = processor.postProcessBeforeInitialization(result, beanName);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!resolve()) {
            return bean;
        }
        Object result = bean;
        for (SpecifiedBeanPostProcessor processor : processors) {
            if (processor.getBeanType().isInstance(result)) {
                result = processor.postProcessAfterInitialization(result, beanName);
            }
        }
        // Records the result after all synchronous processors, so asynchronous processors later
        // get any proxy those produced. A bean that matches several asynchronous processors is
        // recorded under each of them.
        for (AsyncSpecifiedBeanPostProcessor processor : asyncProcessors) {
            if (processor.getBeanType().isInstance(result)) {
                asyncProcessor2BeansMap.computeIfAbsent(processor, k -> new LinkedHashMap<>()).put(beanName, result);
            }
        }
        return result;
    }

    /**
     * 第一次调用时取出全部处理器；取处理器期间创建的bean不做处理。
     */
    private synchronized boolean resolve() {
        if (processors != null) {
            return true;
        }
        // A null factory means injection has not happened yet, so the bean passes through and the
        // next bean tries again. resolving is true when fetching the processors creates beans
        // whose own post-processing re-enters here on the same thread. synchronized is reentrant,
        // so without this check the fetch would recurse.
        if (resolving || beanFactory == null) {
            return false;
        }
        resolving = true;
        try {
            // The arguments include non-singletons and disallow eager initialization. Fetching
            // creates the processor beans, which is why re-entry is blocked above.
            List<SpecifiedBeanPostProcessor> list = new ArrayList<>(beanFactory.getBeansOfType(SpecifiedBeanPostProcessor.class, true, false).values());
            AnnotationAwareOrderComparator.sort(list);
            asyncProcessors = new ArrayList<>(beanFactory.getBeansOfType(AsyncSpecifiedBeanPostProcessor.class, true, false).values());
            // Assigned last, because a non-null processors tells resolve the work is done.
            // asyncProcessors is therefore already set whenever another thread sees this field as
            // non-null.
            processors = list;
        } finally {
            resolving = false;
        }
        return true;
    }
}
