/*
 * Finds binder implementations listed in META-INF/stream.binders files on the classpath and
 * registers one BinderFactoryBean bean definition per binder during bean-definition
 * post-processing. setApplicationContext must run before this because scanning uses the context's
 * class loader, and Spring calls Aware callbacks before the post-processor callback. Each
 * properties entry maps a binder type name to a factory class. The generated bean name is recorded
 * so that findBeanNameByBinderType can resolve a binder type to its bean.
 */
package cn.com.belrezo.ext.stream.configuration;

import cn.com.belrezo.ext.stream.binder.BinderFactoryBean;
import cn.com.belrezo.ext.stream.binder.BinderType;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 绑定程序类型注册表
 */
public class BinderTypeRegistry implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(BinderTypeRegistry.class);

    /**
     * Maps binder type name to its parsed BinderType, and a later resource with the same name
     * replaces an earlier one.
     */
    private final Map<String, BinderType> binderTypes = new HashMap<>();

    /**
     * Maps binder type name to its registered bean name; it is filled only in
     * postProcessBeanDefinitionRegistry, so lookups made earlier fail.
     */
    private final Map<String, String> beanNameMap = Maps.newHashMap();

    private ConfigurableApplicationContext configurableApplicationContext;

    @Override
    public void postProcessBeanDefinitionRegistry(@NotNull BeanDefinitionRegistry registry) throws BeansException {
        //初始化 binderTypes
        scanBinderTypes();
        //为每个 binder 注册 BinderFactoryBean 定义并记录 beanName
        reflectionBinderBuilderBeanName(registry);
    }


    /**
     * Reads every stream.binders resource the class loader can see, across all jars, and merges
     * their entries into binderTypes.
     */
    private void scanBinderTypes() {
        ClassLoader classLoader = configurableApplicationContext.getClassLoader();
        try {
            // requireNonNull throws NullPointerException when the context has no class loader, and
            // that exception is not caught below.
            Enumeration<URL> resources = Objects.requireNonNull(classLoader).getResources("META-INF/stream.binders");
            // With no such resource the method returns and leaves binderTypes empty, so no factory
            // beans are registered.
            if (resources == null || (!resources.hasMoreElements())) {
                log.debug("Failed to locate 'META-INF/stream.binders' resources on the classpath. "
                        + "Assuming standard boot 'META-INF/spring.factories' configuration is used");
                return;
            }
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                UrlResource resource = new UrlResource(url);
                for (BinderType binderType : parseBinderConfigurations(classLoader, resource)) {
                    binderTypes.put(binderType.getName(), binderType);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // Wraps I/O and class-loading failures so that context startup fails with a bean
            // creation error.
            throw new BeanCreationException("Cannot create binder factory:", e);
        }
    }

    /**
     * Registers a root bean definition for each binder's factory class and sets its binderName
     * property to the type name; for a type named demo, the bean name is demoBiner.
     */
    private void reflectionBinderBuilderBeanName(BeanDefinitionRegistry registry) {
        for (Map.Entry<String, BinderType> entry : binderTypes.entrySet()) {
            BinderType binderType = entry.getValue();
            String binderTypeName = entry.getKey();
            Class<?> binderFactoryBeanClass = binderType.getBinderFactoryBeanClass();
            // A type without a factory class gets no bean and no recorded name, so lookups for it
            // fail.
            if (Objects.isNull(binderFactoryBeanClass)) {
                continue;
            }
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(binderFactoryBeanClass);
            builder.addPropertyValue("binderName", binderTypeName);
            String beanName = binderTypeName + "Biner";
            registry.registerBeanDefinition(beanName, builder.getBeanDefinition());
            beanNameMap.put(binderTypeName, beanName);
        }
    }

    /**
     * 解析绑定程序配置
     *
     * @param classLoader 类加载器
     * @param resource    资源
     * @return {@link Collection}<{@link BinderType}>
     * @throws IOException            ioexception
     * @throws ClassNotFoundException 类没有发现异常
     */
    private static Collection<BinderType> parseBinderConfigurations(ClassLoader classLoader,
                                                                    Resource resource) throws IOException, ClassNotFoundException {
        // Each key is a binder type name, and each value is a fully qualified factory class name.
        Properties properties = PropertiesLoaderUtils.loadProperties(resource);
        Collection<BinderType> parsedBinderConfigurations = new ArrayList<>();
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            String binderType = (String) entry.getKey();
            String binderFactoryBeanClassName = (String) entry.getValue();
            // An entry with an empty class name is skipped without error.
            if (StringUtils.isEmpty(binderFactoryBeanClassName)) {
                continue;
            }
            // A missing class throws ClassNotFoundException, which scanBinderTypes turns into
            // BeanCreationException.
            Class<?> binderFactoryClassName = ClassUtils.forName(binderFactoryBeanClassName, classLoader);
            // The class must implement BinderFactoryBean, and otherwise this RuntimeException
            // passes through unwrapped and stops startup.
            if (!BinderFactoryBean.class.isAssignableFrom(binderFactoryClassName)) {
                throw new RuntimeException("binder的提供者必须实现BinderFactoryBean接口");
            }
            parsedBinderConfigurations.add(new BinderType(binderType, binderFactoryClassName));
        }
        return parsedBinderConfigurations;
    }

    @Override
    public void postProcessBeanFactory(@NotNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        //NOOP
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        // Any context that is not configurable is rejected with IllegalArgumentException.
        Assert.isInstanceOf(ConfigurableApplicationContext.class, applicationContext);
        this.configurableApplicationContext = (ConfigurableApplicationContext) applicationContext;
    }


    /**
     * Throws IllegalArgumentException for an unregistered type instead of returning null.
     */
    public String findBeanNameByBinderType(String binderType) {
        if (!beanNameMap.containsKey(binderType)) {
            throw new IllegalArgumentException("没有Binder[" + binderType + "]的提供者");
        }
        return beanNameMap.get(binderType);
    }
}
