/*
 * Records, after each bean's initialization, which DubboSpecifiedBeanPostProcessor beans match it,
 * building a map from processor to the beans it will handle. Beans are returned unchanged. The
 * processor list is fetched once, on first use, with a guard that makes beans created during the
 * fetch go unrecorded.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.dubbo.core.DubboSpecifiedBeanPostProcessor;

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

/**
 * 记录 {@link DubboSpecifiedBeanPostProcessor} 指定类型的bean，dubbo启动后由
 * {@link cn.com.belrezo.ext.autoconfigure.dubbo.init.DubboBootstrapListenerForAsyncSpecified} 异步处理。
 */
public class DubboBeanPostProcessorOfSpecified implements BeanPostProcessor, BeanFactoryAware {

    private ListableBeanFactory beanFactory;

    private volatile List<DubboSpecifiedBeanPostProcessor> processors;

    private boolean resolving = false;

    /**
     * Exposed through the getter as the live map. Values map bean name to bean in the order
     * recorded.
     */
    private final Map<DubboSpecifiedBeanPostProcessor, Map<String, Object>> dubboAsyncProcessor2BeansMap = new ConcurrentHashMap<>();

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    public Map<DubboSpecifiedBeanPostProcessor, Map<String, Object>> getDubboAsyncProcessor2BeansMap() {
        return dubboAsyncProcessor2BeansMap;
    }

    /**
     * Only the after-initialization hook is overridden; the interface's default
     * before-initialization method returns the bean as is.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (resolve()) {
            for (DubboSpecifiedBeanPostProcessor processor : processors) {
                // Records the bean as this processor receives it. A bean that matches several
                // processors is recorded under each of them.
                if (processor.getBeanType().isInstance(bean)) {
                    dubboAsyncProcessor2BeansMap.computeIfAbsent(processor, k -> new LinkedHashMap<>()).put(beanName, bean);
                }
            }
        }
        return bean;
    }

    private synchronized boolean resolve() {
        if (processors != null) {
            return true;
        }
        // Returns false while fetching, because fetching creates the processor beans and their
        // post-processing re-enters here on the same thread. Unlike BeanPostProcessorOfSpecified,
        // the fetched list is not sorted.
        if (resolving || beanFactory == null) {
            return false;
        }
        resolving = true;
        try {
            processors = new ArrayList<>(beanFactory.getBeansOfType(DubboSpecifiedBeanPostProcessor.class, true, false).values());
        } finally {
            resolving = false;
        }
        return true;
    }
}
