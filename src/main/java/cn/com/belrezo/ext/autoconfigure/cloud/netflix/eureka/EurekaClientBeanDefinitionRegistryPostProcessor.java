/*
 * Sets the bean definition named eurekaClient to singleton scope, but only when the Eureka
 * auto-configuration class is present at exactly version 1.4.3.RELEASE. The version check runs
 * once, in the static initializer, and stores its result in a static flag. The registry callback
 * reads that flag and changes the definitions while they are still being registered, before any
 * eurekaClient instance exists.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.talrevex.boot.utils.JarVersionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration;
import org.springframework.util.ClassUtils;

/**
 * 当spring-cloud-netflix-eureka版本匹配时，将eurekaClient及其原始bean定义的scope设置为singleton
 */
public class EurekaClientBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(EurekaClientBeanDefinitionRegistryPostProcessor.class);
    /**
     * Stays false when the Eureka class is absent, so the registry callback then does nothing.
     */
    private static boolean isVersionMatch = false;

    static {
        // Checking by name first means the class literal below is only resolved when the class
        // exists, which avoids a class-loading error.
        boolean isClassExists = ClassUtils.isPresent("org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration", EurekaClientBeanDefinitionRegistryPostProcessor.class.getClassLoader());
        if (isClassExists) {
            // This is an exact string match: any other version, such as 1.4.4.RELEASE, leaves the
            // flag false and logs the upgrade error.
            boolean isVersionMatch = JarVersionUtils.getJarVersion(EurekaClientAutoConfiguration.class).equals("1.4.3.RELEASE");
            EurekaClientBeanDefinitionRegistryPostProcessor.isVersionMatch = isVersionMatch;
            if (!isVersionMatch) {
                logger
                        .error("请升级spring-cloud到如下版本： mavenBom 'org.springframework.cloud:spring-cloud-dependencies:Edgware.SR2', (如当前使用的版本已经高于此版本，则通知架构组修改对此版本的兼容性)");
            }
        }
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        if (isVersionMatch) {
            BeanDefinition eurekaClientBeanDefinition = null;
            try {
                // Spring throws this exception when there is no such definition, so a context
                // without eurekaClient is left unchanged.
                eurekaClientBeanDefinition = registry.getBeanDefinition("eurekaClient");
            } catch (NoSuchBeanDefinitionException e) {
                return;
            }
            if (eurekaClientBeanDefinition == null) {
                return;
            }
            eurekaClientBeanDefinition.setScope(BeanDefinition.SCOPE_SINGLETON);
            // If this definition was derived from another one, the originating definition is set
            // to singleton too, so the two agree.
            BeanDefinition eurekaClientOriginatingBeanDefinition = eurekaClientBeanDefinition.getOriginatingBeanDefinition();
            if (eurekaClientOriginatingBeanDefinition == null) {
                return;
            }
            eurekaClientOriginatingBeanDefinition.setScope(BeanDefinition.SCOPE_SINGLETON);
        }
    }

    /**
     * Nothing is needed here, because all changes happen at the earlier registry stage.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

    }

}
