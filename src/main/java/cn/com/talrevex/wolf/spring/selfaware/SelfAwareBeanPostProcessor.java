/*
 * Calls setSelf on each SelfAware object that arrives here after the earlier post-processors,
 * passing that same object.
 */
package cn.com.talrevex.wolf.spring.selfaware;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;

/**
 * 在所有其他后置处理（包括aop代理）之后，把最终的bean交给实现了 {@link SelfAware} 的bean
 */
public class SelfAwareBeanPostProcessor implements BeanPostProcessor, Ordered {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof SelfAware) {
            ((SelfAware) bean).setSelf(bean);
        }
        return bean;
    }

    @Override
    public int getOrder() {
        // Lowest precedence sorts this processor after other ordered processors, so the bean it
        // receives has already been through them.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
