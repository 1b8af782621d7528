/*
 * A bean factory post-processor that hands the factory and the application name to RpcConsumerScan
 * once bean definitions are loaded. Aware callbacks run when the post-processor bean is created,
 * before any post-processing method, so the name is set by the time the scan runs.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcConsumerScan;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * 扫描本应用注入的 AdvancedFeignClient 接口，记录为 rpc 调用方
 */
public class RpcConsumerBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    private String applicationName;

    @Override
    public void setEnvironment(Environment environment) {
        // Null when spring.application.name is unset, and passed on to the scan as null.
        this.applicationName = environment.getProperty("spring.application.name");
    }

    /**
     * Registers nothing. Because the class is a registry post-processor, its
     * postProcessBeanFactory runs before those of plain BeanFactoryPostProcessors.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Runs once per context refresh, after all bean definitions exist but before singletons
        // are instantiated.
        RpcConsumerScan.scanAndStore(beanFactory, applicationName);
    }
}
