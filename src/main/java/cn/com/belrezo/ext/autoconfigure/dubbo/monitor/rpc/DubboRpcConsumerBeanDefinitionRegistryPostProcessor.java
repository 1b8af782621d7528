/*
 * Spring post-processor that passes the bean factory, the two Dubbo reference annotation types and
 * the application name to RpcConsumerScan.scanAndStore once bean definitions are loaded. Spring
 * sets the environment when it creates this bean, so the name is already stored when
 * postProcessBeanFactory runs.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.monitor.rpc;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcConsumerScan;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.Reference;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class DubboRpcConsumerBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {
    private String applicationName;

    @Override
    public void setEnvironment(Environment environment) {
        // Null when spring.application.name is not set; the value goes to the scan unchanged.
        this.applicationName = environment.getProperty("spring.application.name");
    }

    /**
     * Leaves the registry untouched; all work happens in postProcessBeanFactory.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {

    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Both Dubbo reference annotations are listed so that consumers declared with either one
        // are included in the scan.
        List<Class> referenceClasses = new ArrayList<>();
        referenceClasses.add(Reference.class);
        referenceClasses.add(DubboReference.class);
        RpcConsumerScan.scanAndStore(beanFactory, referenceClasses, applicationName);
    }
}
