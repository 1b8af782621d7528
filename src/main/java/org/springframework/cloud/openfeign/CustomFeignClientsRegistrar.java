/*
 * Post-processes the bean definitions that OpenFeign registered for its clients. Each one gets a
 * CustomFeignClientFactoryBean copied from the original factory bean, and its instance supplier is
 * wrapped so the built client passes through that factory's proxy. The name of every replaced
 * client goes into a static set, which package-level AdvancedFeignClient lookups also add to.
 * Because the set is static, names accumulate for the whole JVM rather than per context.
 */
package org.springframework.cloud.openfeign;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

/**
 * feign客户端注册器：把{@link EnableFeignClients}注册的feign客户端换成{@link CustomFeignClientFactoryBean}（cat埋点、rpc上下文），
 * 记下已启用的feign客户端名（供ribbon提前初始化），并支持从包上的{@link AdvancedFeignClient}读取提供接口的应用名。
 * 与{@link EnableFeignClients}标注在同一个类上：{@code @Import(CustomFeignClientsRegistrar.class)}。
 */
public class CustomFeignClientsRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    private static final String FACTORY_BEAN_ATTRIBUTE = "feignClientsRegistrarFactoryBean";

    private static final Set<String> ENABLED_FEIGN_CLIENT_NAMES = ConcurrentHashMap.newKeySet();

    /**
     * Spring injects this before registerBeanDefinitions runs, and that method reads
     * spring.application.name from it.
     */
    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * OpenFeign把每个客户端注册为接口类型的定义，由instance supplier设置余下的配置并用其FeignClientFactoryBean（定义的属性
     * feignClientsRegistrarFactoryBean）构建；这里让{@link CustomFeignClientFactoryBean}包装构建出的客户端。
     */
    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // Scans every definition already in the registry, not only those tied to the importing
        // class's metadata.
        for (String beanName : registry.getBeanDefinitionNames()) {
            BeanDefinition definition = registry.getBeanDefinition(beanName);
            Object original = definition.getAttribute(FACTORY_BEAN_ATTRIBUTE);
            // The exact-class check skips definitions already switched to the custom factory bean,
            // so a second pass does not wrap a client twice.
            if (original != null && original.getClass() == FeignClientFactoryBean.class) {
                CustomFeignClientFactoryBean factoryBean = new CustomFeignClientFactoryBean();
                BeanUtils.copyProperties(original, factoryBean);
                factoryBean.setSpringApplicationName(environment.getProperty("spring.application.name"));
                // The original supplier is captured before it is replaced. The new supplier calls
                // it and hands the result to proxy.
                Supplier<?> supplier = ((AbstractBeanDefinition) definition).getInstanceSupplier();
                ((AbstractBeanDefinition) definition).setInstanceSupplier(() -> factoryBean.proxy(supplier.get()));
                // Replacing the attribute means later readers of it see the custom factory bean.
                definition.setAttribute(FACTORY_BEAN_ATTRIBUTE, factoryBean);
                ENABLED_FEIGN_CLIENT_NAMES.add(factoryBean.getName());
            }
        }
    }

    /**
     * 已注册的feign客户端名（即提供接口的应用名）
     */
    public static Set<String> getEnabledFeignClientNames() {
        // Returns a read-only view of the live set, so names added later still show up in it.
        return Collections.unmodifiableSet(ENABLED_FEIGN_CLIENT_NAMES);
    }

    /**
     * 从该包或其上级包的package-info上的{@link AdvancedFeignClient}读取应用名，并记为已启用的客户端名；
     * 都没有标注时返回null，标注了但没有写应用名时抛出IllegalStateException。
     */
    public static String searchAndSetClientNameFromPackageInfo(String packageName) {
        // Walks up the package tree: "a.b.c", then "a.b", then "a", then stops.
        for (String pkg = packageName; pkg != null; pkg = pkg.contains(".") ? StringUtils.substringBeforeLast(pkg, ".") : null) {
            try {
                // Loading package-info makes the package and its annotations available to
                // Package.getPackage. Packages without one fall through.
                Class.forName(pkg + ".package-info");
            } catch (ClassNotFoundException ignore) {
                // 没有package-info
            }
            Package p = Package.getPackage(pkg);
            AdvancedFeignClient client = p == null ? null : p.getAnnotation(AdvancedFeignClient.class);
            // The nearest annotated package wins, and parent packages are not checked after a
            // match.
            if (client != null) {
                if (StringUtils.isBlank(client.value())) {
                    throw new IllegalStateException("@AdvancedFeignClient on package " + pkg + " has no application name");
                }
                ENABLED_FEIGN_CLIENT_NAMES.add(client.value());
                return client.value();
            }
        }
        return null;
    }
}
