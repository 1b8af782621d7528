/*
 * Runs while the application context is being prepared and adds a bean definition for this
 * package's DubboDeployApplicationListener. It uses the class name of Dubbo's own
 * DubboDeployApplicationListener as the bean name. It looks for a definition registry first in the
 * context itself and then in the context's bean factory. If neither yields one, it logs an error
 * and registers nothing.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.deploy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class DubboDeployApplicationContextInitializer implements ApplicationContextInitializer {
    private static final Logger logger = LoggerFactory.getLogger(DubboDeployApplicationContextInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Stays null when the context is neither a registry nor an AbstractApplicationContext,
        // which leads to the error branch below.
        BeanDefinitionRegistry registry = null;
        if (applicationContext instanceof BeanDefinitionRegistry) {
            // register directly
            registry = (BeanDefinitionRegistry) applicationContext;
        } else if (applicationContext instanceof AbstractApplicationContext) {
            // Reached only when the context is not itself a registry; the cast assumes its bean
            // factory implements BeanDefinitionRegistry.
            registry = (BeanDefinitionRegistry) applicationContext.getBeanFactory();
        }

        if (registry != null) {
            // A plain definition of the local listener class, with no properties or constructor
            // arguments set.
            BeanDefinition beanDefinition = BeanDefinitionBuilder.genericBeanDefinition(DubboDeployApplicationListener.class).getBeanDefinition();
            // registered under the bean name of Dubbo's own DubboDeployApplicationListener
            registry.registerBeanDefinition(org.apache.dubbo.config.spring.context.DubboDeployApplicationListener.class.getName(), beanDefinition);
        } else {
            // Startup continues after this, but without the listener bean.
            logger.error("[notify me]beanDefinitionRegistry is null");
        }
    }
}
