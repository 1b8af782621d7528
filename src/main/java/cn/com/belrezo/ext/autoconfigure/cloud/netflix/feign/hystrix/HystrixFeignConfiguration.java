/*
 * Builds Hystrix command settings for Feign clients and Dubbo consumer interfaces, and registers
 * the Spring beans around them. Two paths lead into the static create method: the Feign setter
 * factory, installed by the builder bean and by the post-processor, and the Dubbo refresh
 * listener. create resolves the group, command and thread-pool keys from method and class
 * annotations. It collects properties from the enclosing packages, then the class, then the
 * method, and records an app/pool/command path in a static map that is also handed to the
 * circuit-breaker endpoint. Feign retries go through CustomRetryer, which retries only connect
 * timeouts and thread-pool rejections.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;
import cn.com.talrevex.boot.netflix.feign.hystrix.conf.HystrixPropertiesManager;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix.HystrixStreamEndpointPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.web.mvc.AdvancedFeignClientArgumentResolver;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import feign.Feign;
import feign.RetryableException;
import feign.Retryer;
import feign.Target;
import feign.codec.ErrorDecoder;
import feign.hystrix.HystrixFeign;
import feign.hystrix.SetterFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.dubbo.config.annotation.Service;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.apache.dubbo.rpc.model.ConsumerModel;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.openfeign.CustomFeignClientsRegistrar;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Customized hystrix feign settings
 */
@Configuration
@ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
public class HystrixFeignConfiguration {

    @Autowired
    private Environment environment;

    // Tree of nested maps keyed by application name, then group or thread-pool key, then command
    // key. It is static so every setter factory and the Dubbo listener write into the same
    // instance that the endpoint bean receives.
    private static Map<String, Object> circuitBreakerPropety = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(HystrixFeignConfiguration.class);

    // Hystrix thread-pool property names. create rejects any of them at class or method level when
    // the command would share the pool named after the client.
    private static final Set<String> hystrixThreadPoolKeyNames = Sets.newHashSet("maxQueueSize",
            "coreSize",
            "maximumSize",
            "allowMaximumSizeToDivergeFromCoreSize",
            "keepAliveTimeMinutes",
            "queueSizeRejectionThreshold",
            "metrics.rollingStats.numBuckets",
            "metrics.rollingStats.timeInMilliseconds");

    // Prototype scope creates a new builder for each injection point, so Feign clients do not
    // share one builder instance.
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    @ConditionalOnMissingClass("org.springframework.cloud.sleuth.instrument.web.client.feign"
            + ".TraceFeignClientAutoConfiguration")
    @ConditionalOnProperty(name = "feign.hystrix.enabled", matchIfMissing = true)
    public Feign.Builder feignHystrixBuilder() {
        // The application name passed to the factory becomes the first segment of every
        // circuit-breaker path.
        return HystrixFeign.builder()
                .setterFactory(new HystrixFeignSetterFactory(
                        environment.getProperty("spring.application.name")));
    }

    @Bean
    @ConditionalOnMissingBean
    public CircuitBreakerEndpoint circuitBreakerEndpoint() {
        // The endpoint is handed the same static map instance that create keeps filling, not a
        // copy taken at this moment.
        return new CircuitBreakerEndpoint(circuitBreakerPropety);
    }

    /**
     * 定制feign builder
     */
    @Bean
    public static SpecifiedBeanPostProcessor<Feign.Builder> feignBuildPostProcessor(Environment environment) {
        // Static, so the post-processor can be instantiated without first creating this
        // configuration. It also covers HystrixFeign builders that feignHystrixBuilder did not
        // create, for example when the sleuth condition disables that bean, by installing the same
        // setter factory after initialization.
        return new SpecifiedBeanPostProcessor<Feign.Builder>() {
            @Override
            public Class<Feign.Builder> getBeanType() {
                return Feign.Builder.class;
            }

            @Override
            public Object postProcessBeforeInitialization(Feign.Builder bean, String beanName) throws BeansException {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Feign.Builder bean, String beanName) throws BeansException {
                // Only the Hystrix builder has a setter factory; plain Feign builders pass through
                // unchanged.
                if (bean instanceof HystrixFeign.Builder) {
                    ((HystrixFeign.Builder) bean).setterFactory(new HystrixFeignSetterFactory(environment.getProperty("spring.application.name")));
                }
                return bean;
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }

    // Static like the other post-processor. It is only registered when the HystrixStreamEndpoint
    // class is on the classpath.
    @Bean
    @ConditionalOnClass(name = "org.springframework.cloud.netflix.hystrix.HystrixStreamEndpoint")
    public static HystrixStreamEndpointPostProcessor hystrixStreamEndpointPostProcessor() {
        return new HystrixStreamEndpointPostProcessor();
    }

    @Bean
    public ErrorDecoder feignErrorDecoder() {
        return new FeignErrorDecoder();
    }

    /**
     * 提供方：实现了@AdvancedFeignClient接口的controller，其参数由AdvancedFeignClientArgumentResolver解析
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class AdvancedFeignClientMvcConfiguration implements WebMvcConfigurer {
        @Override
        public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
            // Added to the custom resolver list that Spring MVC consults for controller method
            // parameters.
            resolvers.add(new AdvancedFeignClientArgumentResolver());
        }
    }

    @Configuration
    public static class CustomRetryer implements Retryer {

        /**
         * Together with attempt this allows at most one retry per call chain; each chain gets
         * fresh counters through clone.
         */
        private int maxAttempts = 2;
        private int attempt = 1;

        /**
         * In Feign's contract, returning normally means retry and throwing ends the retries with
         * that exception.
         */
        @Override
        public void continueOrPropagate(RetryableException e) {
            // 第一次重试，将上下文信息放到消息中
            if (attempt == 1 && RpcContext.hasContext()) {
                RpcContext rc = RpcContext.getContext();
                // Throwable has no setter for its message, so the private detailMessage field is
                // written reflectively with forced access. Because it happens only while attempt
                // is 1, the local and remote addresses are appended once and not again on later
                // calls.
                Field msgField = FieldUtils.getDeclaredField(Throwable.class,
                        "detailMessage", true);
                try {
                    FieldUtils.writeField(msgField, e, e.getMessage() + " (" +
                            rc.getLocalAddr() + " -> " + rc.getRemoteAddr() + ")");
                } catch (IllegalAccessException e1) {
                    throw new RuntimeException("[NOTIFYME] will never be here", e1);
                }
            }

            // Post-increment compares the old value. The first call sees 1 and continues with
            // attempt 2; the second sees 2 >= 2 and rethrows, so the request is sent at most
            // twice.
            if (attempt++ >= maxAttempts) {
                throw e;
            }

            Throwable cause = e.getCause();
            // Without a cause there is nothing to classify below, so the exception ends retrying.
            if (cause == null) {
                throw e;
            }

            // Both retryable branches fall through and return normally after a short pause, which
            // makes Feign send the request again.
            if (cause instanceof RejectedExecutionException) {
                // 线程池拒绝时，sleep 50ms后再重试
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            } else if (isConnectException(cause)) {
                // 连接超时，sleep 10ms时间，再重试
                String msg = "connect timed out";
                // ConnectTimeoutException carries its own message; the SocketTimeoutException case
                // already matched the fixed text.
                if (cause instanceof ConnectTimeoutException) {
                    msg = cause.getMessage();
                }
                logger.warn("{}, retry again. reqId:{}", msg, "undefined");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // Any other cause, such as a read timeout, ends retrying at once, even on the
                // first attempt.
                throw e;
            }

        }


        /**
         * A SocketTimeoutException counts only when its message is exactly "connect timed out".
         * This tells connect timeouts apart from other socket timeouts that share the exception
         * type.
         */
        private boolean isConnectException(Throwable cause) {
            if (cause instanceof ConnectTimeoutException) {
                return true;
            } else if (cause instanceof SocketTimeoutException
                    && "connect timed out".equals(cause.getMessage())) {
                return true;
            }
            return false;
        }

        @Override
        public Retryer clone() {
            // 返回新实例，使每次调用的重试计数互不影响
            return new CustomRetryer();
        }
    }

    @Configuration
    @ConditionalOnClass({Service.class, ApplicationModel.class})
    public static class DubboHystrixInfoConfiguration {

        // Defaults to empty instead of failing startup when the property is unset.
        @Value("${spring.application.name:}")
        private String springApplicationName;

        /**
         * 针对dubbo自动配置hystrix
         */
        @EventListener(MainContextRefreshedEvent.class)
        public void initDubboHystrixInfo() {
            // Runs create for every abstract method of every Dubbo consumer interface. The
            // returned setter is not kept here; what remains are the annotation checks, which can
            // throw, and the paths registered in the shared map.
            Collection<ConsumerModel> consumerModels = ApplicationModel.allConsumerModels();
            if (consumerModels.isEmpty()) {
                return;
            }
            consumerModels.forEach(consumerModel -> {
                Class<?> interfaceClass = consumerModel.getServiceInterfaceClass();
                String name = null;
                try {
                    // The client name comes from the interface's package annotation. An
                    // IllegalStateException from the lookup is treated like a missing name.
                    name = CustomFeignClientsRegistrar
                            .searchAndSetClientNameFromPackageInfo(interfaceClass.getPackage().getName());
                } catch (IllegalStateException ignore) {

                }

                // Interfaces without a resolvable name get no checks and no registered paths.
                if (name == null) {
                    HystrixFeignConfiguration.logger.warn("建议在{}类所在包上标注@AdvancedFeignClient，"
                            + "带上应用名，以支持在界面上配置接口超时时间。", interfaceClass);
                    return;
                }

                for (Method method : interfaceClass.getDeclaredMethods()) {
                    // Default methods are skipped, so only abstract interface methods get command
                    // settings.
                    if (method.isDefault()) {
                        continue;
                    }

                    HystrixFeignConfiguration.create(springApplicationName, name, interfaceClass, method);
                }
            });
        }
    }

    /**
     * 实现带package层级的默认hystrix setting
     */
    private static HystrixCommand.Setter create(String currentApplicationName, String name, Class<?> clazz,
                                                    Method method) {
        // The default command key from Feign.configKey has the form Interface#method(ParamTypes),
        // so overloaded methods get distinct keys.
        String currentAppKey = currentApplicationName;

        // 应用名称，从@FeignClient的name而得
        String defaultGroupKey = name;
        // 默认使用Feign.configKey
        String defaultCommandKey = Feign.configKey(clazz, method);

        FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
        FeignHystrixProperty[] methodProperties = method.getAnnotationsByType(FeignHystrixProperty.class);

        FeignHystrixCommand classCommand = clazz.getAnnotation(FeignHystrixCommand.class);
        FeignHystrixProperty[] classProperties = clazz.getAnnotationsByType(FeignHystrixProperty.class);

        // The method command is added first and the class command second, so findFirst below gives
        // the method annotation priority; null entries are filtered out. Example: with a blank
        // method groupKey and a class groupKey "orders", the group is "orders"; with neither, it
        // is the client name.
        List<FeignHystrixCommand> commands = new ArrayList<>();
        commands.add(methodCommand);
        commands.add(classCommand);

        // groupKey代表一个逻辑`module`，使用@FeignHystrixCommand#groupKey指定，
        // 优先方法级别，其次为feign接口类，最后为feign client的name
        String groupKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.groupKey()))
                .findFirst().map(c -> c.groupKey()).orElse(defaultGroupKey);

        // commandKey一个group下面（<-对应hystrix中threadpool的概念），可以有多个commandKey
        // 优先级依次为：方法级@FeignHystrixCommand中的commandKey，其次为Feign.configKey
        String commandKey = methodCommand != null && !StringUtils.isBlank(methodCommand.commandKey()) ?
                methodCommand.commandKey() : defaultCommandKey;

        // 一个groupKey可以对应多个threadPoolKey，优先方法，其次类，最后为groupKey
        String threadPoolKey = commands.stream().filter(c ->
                c != null && StringUtils.isNotBlank(c.threadPoolKey()))
                .findFirst().map(c -> c.threadPoolKey()).orElse(null);

        // When no thread-pool key is set, Hystrix uses the group key as the pool key; the
        // validation condition further down relies on this.
        HystrixCommand.Setter setter = HystrixCommand.Setter
                .withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));
        setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
        if (threadPoolKey != null) {
            setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
        }

        List<FeignHystrixProperty> allProperties = new ArrayList<>();

        // package [from most abstract package to least abstract]
        List<FeignHystrixProperty> packageProperties = new ArrayList<>();
        //获取当前包及上级包内的FeignHystrixProperty
        injectPropertiesFromPackages(clazz.getPackage().getName(), packageProperties);
        // The package walk collects the innermost package first. Reversing the list orders package
        // properties from the broadest package to the narrowest, and class and method properties
        // follow after them.
        packageProperties = Lists.reverse(packageProperties);
        allProperties.addAll(packageProperties);

        //获取当前类及方法内的FeignHystrixProperty
        List<FeignHystrixProperty> classAndMethodProperties = new ArrayList<>();
        // Order: the class command's properties, class-level @FeignHystrixProperty, the method
        // command's properties, then method-level @FeignHystrixProperty.
        addProperties(classAndMethodProperties, classCommand);
        addProperties(classAndMethodProperties, classProperties);
        addProperties(classAndMethodProperties, methodCommand);
        addProperties(classAndMethodProperties, methodProperties);


        // The check applies when the command lands on the pool named after the client: either
        // there is no pool key and the group is the default, or the explicit pool key equals the
        // client name. Example: client "orders" with no annotations gives group "orders" and no
        // pool key, so a coreSize property on the method throws. Package-level properties are not
        // checked.
        if ((threadPoolKey == null && StringUtils.equals(defaultGroupKey, groupKey))
                || (threadPoolKey != null && StringUtils.equals(threadPoolKey, defaultGroupKey))) {

            // 未指定非默认的groupKey/threadPoolKey时，不允许在class/method上配置hystrix线程池属性，
            // 因为hystrix线程池配置只使用首次加载的配置
            validateHystrixThreadPoolKeyPropertiesNotExists(classAndMethodProperties, clazz, method);
        }
        allProperties.addAll(classAndMethodProperties);

        HystrixCommandProperties.Setter commandProperties = HystrixPropertiesManager.initializeCommandProperties(allProperties);
        HystrixThreadPoolProperties.Setter threadPoolProperties = HystrixPropertiesManager.initializeThreadPoolProperties(allProperties);

        try {
            // Example: app "shop", no pool key, group "orders" and command "OrderApi#find(String)"
            // give shop/orders/OrderApi#find(String), which splits into three levels. A slash
            // inside a key adds extra levels, and a null application name is concatenated as the
            // text "null".
            String commandFullPath = currentAppKey + "/" + (Strings.isNullOrEmpty(threadPoolKey) ? groupKey : threadPoolKey) + "/" + commandKey;
            publishCircuitBreakerProperty(circuitBreakerPropety, Splitter.on("/").splitToList(commandFullPath));
        } catch (Exception e) {
            // 不接受任何异常的影响
            logger.error(e.getMessage(), e);
        }

        // Publishing errors were caught above, so the setter is still completed and returned.
        setter.andCommandPropertiesDefaults(commandProperties);
        setter.andThreadPoolPropertiesDefaults(threadPoolProperties);

        return setter;
    }

    // Both overloads ignore null or empty input, so an absent annotation adds nothing and keeps
    // the order of the other entries.
    private static void addProperties(List<FeignHystrixProperty> classAndMethodProperties, FeignHystrixCommand hystrixCommand) {
        if (hystrixCommand != null && !ArrayUtils.isEmpty(hystrixCommand.properties())) {
            for (FeignHystrixProperty p : hystrixCommand.properties()) {
                classAndMethodProperties.add(p);
            }
        }
    }

    private static void addProperties(List<FeignHystrixProperty> classAndMethodProperties, FeignHystrixProperty[] properties) {
        if (!ArrayUtils.isEmpty(properties)) {
            for (FeignHystrixProperty p : properties) {
                classAndMethodProperties.add(p);
            }
        }
    }

    // Creates one nested map per path segment and reuses existing ones, so paths with a common
    // prefix merge into one tree and the leaf is an empty map. The list must not be empty because
    // element 0 is read first; a split on "/" always yields at least one element.
    private static void publishCircuitBreakerProperty(Map<String, Object> kv, List<String> propertyList) {
        String key = propertyList.get(0);
        if (!kv.containsKey(key)) {
            kv.put(key, new ConcurrentHashMap<>());
        }
        if (propertyList.size() > 1) {
            publishCircuitBreakerProperty((Map<String, Object>) kv.get(key), propertyList.subList(1, propertyList.size()));
        }
    }

    /**
     * 检查在默认线程池的情况下，是否有关于线程池的配置属性，如果有，抛出异常
     */
    private static void validateHystrixThreadPoolKeyPropertiesNotExists(List<FeignHystrixProperty> classAndMethodProperties
            , Class<?> clazz, Method method) {
        // Any property name outside hystrixThreadPoolKeyNames passes. The first thread-pool name
        // found aborts setter creation.
        for (FeignHystrixProperty p : classAndMethodProperties) {
            if (hystrixThreadPoolKeyNames.contains(p.name())) {
                throw new IllegalStateException(String.format("如果方法或类上没有指定非默认的groupKey/threadPoolKey（可以使用@FeignHystrixCommand注解指定），"
                        + "则你不能指定Hystrix线程池相关的配置，但是你指定了`%s`, 请检查类:`%s`, 方法: `%s` (警告：对于Hystrix线程池配置，"
                        + "hystrix会始终使用首次加载的配置，如果你在多个类或多个方法上对于同一个threadPoolKey指定了不同的线程池配置，则哪个配置生效是不确定的.)", p.name(), clazz
                        .getName(), method.getName()));
            }
        }
    }

    // Recurses from the given package up to the top-level segment and appends each annotated
    // package's properties, so the list runs from the innermost package to the outermost. A null
    // name, produced by parentPackage after the last segment, ends the walk.
    private static void injectPropertiesFromPackages(String packageName, List<FeignHystrixProperty> packageProperties) {
        if (packageName == null) {
            return;
        }
        //加载package-info类中的内容
        try {
            // Package.getPackage only knows packages that have had a class loaded. Loading
            // package-info makes its annotations visible here.
            Class.forName(packageName + ".package-info");
        } catch (ClassNotFoundException ignore) {
            // 没有package-info时忽略
        }

        //读取当前包的FeignHystrixProperty
        Package pkg = Package.getPackage(packageName);
        // A package the class loader does not know still lets its parent packages contribute.
        if (pkg == null) {
            injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
            return;
        }

        FeignHystrixProperty[] properties = pkg.getAnnotationsByType(FeignHystrixProperty.class);

        if (!ArrayUtils.isEmpty(properties)) {
            // For example, "cn.com.talrevex" has 3 levels and is allowed, while "cn.com" has 2 and
            // makes startup fail. This keeps package-wide settings off very broad packages.
            int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName, ".").length;
            if (packageLevel < 3) {
                // 包层级不足3级时不允许标注
                throw new IllegalStateException(String.format("@FeignHystrixProperty must be annotated on a package have at least %d levels, " +
                        "current package is : %s, level is: %d", 3, packageName, packageLevel));
            }
            packageProperties.addAll(Arrays.asList(properties));
        }
        injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
    }

    // Example: "a.b.c" gives "a.b", and "a" has no dot and gives null, which stops the recursion.
    private static String parentPackage(String packageName) {
        int idx = packageName.lastIndexOf('.');
        if (idx == -1) {
            return null;
        }
        return packageName.substring(0, idx);
    }


    // HystrixFeign calls create for each method of a target. The target's name becomes the default
    // group key, and its type supplies the class annotations and the config key.
    final static class HystrixFeignSetterFactory implements SetterFactory {
        private String currentApplicationName;

        public HystrixFeignSetterFactory(String currentApplicationName) {
            this.currentApplicationName = currentApplicationName;
        }

        @Override
        public HystrixCommand.Setter create(Target<?> target, Method method) {
            return HystrixFeignConfiguration.create(this.currentApplicationName,
                    target.name(), target.type(), method);
        }
    }

}
