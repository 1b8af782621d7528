/*
 * Contract for a callback run on beans of one type after initialization.
 */
package cn.com.belrezo.ext.autoconfigure.core;

public interface TalrevexSpecifiedBeanPostProcessor<T> {

    Class<T> getBeanType();

    void postProcessAfterInitialization(T bean, String beanName);
}
