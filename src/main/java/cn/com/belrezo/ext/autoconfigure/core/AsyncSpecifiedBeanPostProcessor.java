package cn.com.belrezo.ext.autoconfigure.core;

/**
 *
 * <pre>
 *  Spring bean post processor with type config,
 *  support async postProcessAfterInitialization exec.
 * </pre>
 *
 * @see SpecifiedBeanPostProcessor
 */
public interface AsyncSpecifiedBeanPostProcessor<T> {

    Class<T> getBeanType();

    /**
     * Returns void, so unlike the synchronous variant it cannot replace the bean.
     */
    void postProcessAfterInitialization(T bean, String beanName);

}
