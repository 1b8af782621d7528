/*
 * Registers one shared business thread pool as a bean definition before any bean is created.
 * Spring first injects the environment through setEnvironment. Registry post-processing then binds
 * talrevex.threadpool from it and registers a ThreadPoolExecutorWrapper named executorService. It
 * skips this when the pool is disabled or a definition of that name already exists. When the
 * container destroys the bean it calls shutdown, so queued work gets a bounded wait.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * talrevex.threadpool.enabled=true 时，按 talrevex.threadpool 配置注册名为 executorService 的
 * {@link ThreadPoolExecutorWrapper}。
 */
public class ThreadPoolBeanFactoryPostProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    public static final String DEFAULT_BEAN_NAME = "executorService";

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Binder reads the environment directly because configuration-properties beans do not
        // exist yet at this phase; with nothing bound, a new ThreadPoolProperties with its
        // defaults is used.
        ThreadPoolProperties properties = Binder.get(environment)
                .bind("talrevex.threadpool", ThreadPoolProperties.class).orElseGet(ThreadPoolProperties::new);
        // An executorService defined by the application wins, and this definition is then not
        // registered at all rather than overwriting it.
        if (!properties.isEnabled() || registry.containsBeanDefinition(DEFAULT_BEAN_NAME)) {
            return;
        }
        RootBeanDefinition definition = new RootBeanDefinition(ThreadPoolExecutorWrapper.class,
                () -> new ThreadPoolExecutorWrapper(DEFAULT_BEAN_NAME, properties));
        definition.setDestroyMethodName("shutdown");
        registry.registerBeanDefinition(DEFAULT_BEAN_NAME, definition);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
}
