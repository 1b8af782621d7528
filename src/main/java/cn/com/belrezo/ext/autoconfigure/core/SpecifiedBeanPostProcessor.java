package cn.com.belrezo.ext.autoconfigure.core;

import org.springframework.beans.BeansException;
import org.springframework.core.Ordered;

/**
 *
 * <pre>
 *  Spring bean post processor with type config.
 * </pre>
 *
 * @see AsyncSpecifiedBeanPostProcessor
 */
public interface SpecifiedBeanPostProcessor<T> extends Ordered {

    Class<T> getBeanType();

    /**
     * The returned object replaces the bean. Extending Ordered lets processors be sorted.
     */
    Object postProcessBeforeInitialization(T bean, String beanName) throws BeansException;

    Object postProcessAfterInitialization(T bean, String beanName) throws BeansException;

}
