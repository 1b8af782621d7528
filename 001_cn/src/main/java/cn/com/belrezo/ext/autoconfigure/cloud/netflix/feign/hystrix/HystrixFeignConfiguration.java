/*
 * Makes Feign clients run their calls as Hystrix commands, and adds an error decoder and a retry
 * policy. Both the prototype builder bean and the builder post-processor install a setter factory.
 * For each client method, that factory picks group, command and thread-pool keys from
 * @FeignHystrixCommand on the method or interface, and merges @FeignHystrixProperty values from
 * enclosing packages, the interface and the method. Each command's path app/pool-or-group/command
 * is added to a static nested map that the circuit-breaker endpoint bean is built with. The
 * retryer retries a failed request at most once, and only for pool rejections or connect failures.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;
import cn.com.talrevex.boot.netflix.feign.hystrix.conf.HystrixPropertiesManager;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
public class HystrixFeignConfiguration {

    @Autowired
    private Environment environment;

    // Static so that factories created by the static post-processor bean and by the builder bean
    // all fill the same tree that circuitBreakerEndpoint receives; each level is a
    // ConcurrentHashMap keyed by one path segment, and leaves are empty maps.
    private static Map<String, Object> circuitBreakerPropety = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(HystrixFeignConfiguration.class);
    // Thread-pool property names that validateHystrixThreadPoolKeyPropertiesNotExists rejects when
    // a command would share the default pool.
    private static final Set<String> hystrixThreadPoolKeyNames = Sets.newHashSet("maxQueueSize", "coreSize", "maximumSize",
        "allowMaximumSizeToDivergeFromCoreSize",
        "keepAliveTimeMinutes", "queueSizeRejectionThreshold",
        "metrics.rollingStats.numBuckets",
        "metrics.rollingStats.timeInMilliseconds");

    // Prototype scope gives each client its own builder; the bean exists unless
    // feign.hystrix.enabled is set to false or another Feign.Builder bean is defined.
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "feign.hystrix.enabled", matchIfMissing = true)
    public Feign.Builder feignHystrixBuilder() {
        // The application name becomes the first segment of every circuit-breaker path; if
        // spring.application.name is unset, string concatenation turns it into the text "null".
        return HystrixFeign.builder().setterFactory(new HystrixFeignSetterFactory(environment.getProperty("spring.application.name")));
    }

    @Bean
    @ConditionalOnMissingBean
    public CircuitBreakerEndpoint circuitBreakerEndpoint() {
        CircuitBreakerEndpoint endpoint = new CircuitBreakerEndpoint(circuitBreakerPropety);
        return endpoint;
    }

    // Static so it can be created before this configuration instance, which is why Environment
    // arrives as a parameter instead of through the injected field; it re-applies the setter
    // factory to any builder bean after initialization.
    @Bean
    public static SpecifiedBeanPostProcessor<Feign.Builder> feignBuildPostProcessor(final Environment environment) {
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
                // Plain Feign builders are returned unchanged; only Hystrix builders get the
                // setter factory.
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

    @Bean
    public ErrorDecoder feignErrorDecoder() {
        return new FeignErrorDecoder();
    }


    @Configuration
    public static class CustomRetryer implements Retryer {

        private int maxAttempts = 2;

        /**
         * Per-instance counter; clone() returns a fresh instance, so a cloned retryer starts
         * counting at 1 again.
         */
        private int attempt = 1;

        @Override
        public void continueOrPropagate(RetryableException e) {

            // 首次请求，补充rpc上下文
            if (attempt == 1 && RpcContext.hasContext()) {
                RpcContext rc = RpcContext.getContext();
                Field msgField = FieldUtils.getDeclaredField(Throwable.class, "detailMessage", true);
                try {
                    FieldUtils.writeField(msgField, e,
                        e.getMessage() + " (" + rc.getLocalAddr() + " -> "
                            + rc.getRemoteAddr() + ")");
                } catch (IllegalAccessException e1) {
                    throw new RuntimeException("[NOTIFYME] will never be here", e1);
                }
            }

            // With attempt starting at 1, the first failure passes this check (1 >= 2 is false)
            // and may be retried, while the second failure (2 >= 2) is rethrown, so one request is
            // retried at most once.
            if (attempt++ >= maxAttempts) {
                throw e;
            }

            Throwable cause = e.getCause();
            if (cause == null) {// 没有cause则不重试
                throw e;
            }

            // RejectedExecution，暂停50ms
            if (cause instanceof RejectedExecutionException) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
                return;
            }

            // 非连接异常，不重试
            if (!isConnectException(cause)) {
                throw e;
            }

            // 连接异常，立即重试
            String msg = "connect timed out";
            // A ConnectTimeoutException supplies its own message; a SocketTimeoutException keeps
            // the default text, which isConnectException already matched.
            if ((Object) cause instanceof ConnectTimeoutException) {
                msg = cause.getMessage();
            }
            logger.warn(msg + ", retry again. reqId:{}", "undefined");

            try {
                // Returning after this 10 ms pause lets Feign retry.
                Thread.sleep(10l);
            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Read timeouts and other SocketTimeoutException messages return false, so only failures
         * during connect are retried.
         */
        private boolean isConnectException(Throwable cause) {
            if ((Object) cause instanceof ConnectTimeoutException) {
                return true;
            }

            if (cause instanceof SocketTimeoutException
                && "connect timed out".equals(cause.getMessage())) {
                return true;
            }

            return false;
        }

        @Override
        public Retryer clone() {
            return new CustomRetryer();
        }
    }

    // Builds the HystrixCommand.Setter for one client method from its target, its annotations and
    // the enclosing packages.
    static final class HystrixFeignSetterFactory implements SetterFactory {

        private String currentApplicationName;

        public HystrixFeignSetterFactory(String currentApplicationName) {
            this.currentApplicationName = currentApplicationName;
        }

        @Override
        public HystrixCommand.Setter create(Target<?> target, Method method) {

            String currentAppKey = currentApplicationName;
            String defaultGroupKey = target.name();
            String defaultCommandKey = Feign.configKey(target.type(), method); //ClassName#methodName(params)
            //get from annotations
            FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] methodProperties = method.getAnnotationsByType(FeignHystrixProperty.class);
            FeignHystrixCommand classCommand = target.type().getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] classProperties = target.type().getAnnotationsByType(FeignHystrixProperty.class);

            List<FeignHystrixCommand> commands = new ArrayList<>();
            commands.add(methodCommand);
            commands.add(classCommand);

            // The method annotation is listed first, so its non-blank groupKey or threadPoolKey
            // wins over the interface's; for example, method groupKey "" and interface groupKey
            // "orders" give "orders". The command key is taken only from the method annotation.
            String groupKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.groupKey())).findFirst().map(c -> c.groupKey()).orElse(defaultGroupKey);
            String commandKey = (methodCommand != null && !StringUtils.isBlank(methodCommand.commandKey())) ? methodCommand.commandKey() : defaultCommandKey;
            String threadPoolKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.threadPoolKey())).findFirst().map(c -> c.threadPoolKey()).orElse(null);

            //Initialize core Hystrix configuration such as CommandGroup, CommandKey and ThreadPoolKey
            HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));
            setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));

            // Without a thread-pool key, Hystrix derives the pool from the group key.
            if (threadPoolKey != null) {
                setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
            }

            //Initialize Hystrix properties
            //根据包路径读取annotation

            List<FeignHystrixProperty> allProperties = new ArrayList<>();


            List<FeignHystrixProperty> packageProperties = new ArrayList<>();
            injectPropertiesFromPackages(target.type().getPackage().getName(), packageProperties);
            // Properties are collected innermost package first, so reversing puts the outermost
            // package's properties first; allProperties ends up ordered as outer packages,
            // interface command, interface, method command, method.
            packageProperties = Lists.reverse(packageProperties);
            allProperties.addAll(packageProperties);


            List<FeignHystrixProperty> classAndMethodProperties = new ArrayList<>();
            if (classCommand != null && !ArrayUtils.isEmpty(classCommand.properties())) {
                for (FeignHystrixProperty p : classCommand.properties()) {
                    classAndMethodProperties.add(p);
                }
            }
            if (!ArrayUtils.isEmpty(classProperties)) {
                for (FeignHystrixProperty p : classProperties) {
                    classAndMethodProperties.add(p);
                }
            }
            if (methodCommand != null && !ArrayUtils.isEmpty(methodCommand.properties())) {
                for (FeignHystrixProperty p : methodCommand.properties()) {
                    classAndMethodProperties.add(p);
                }
            }
            if (!ArrayUtils.isEmpty(methodProperties)) {
                for (FeignHystrixProperty p : methodProperties) {
                    classAndMethodProperties.add(p);
                }
            }


            // Checks when the command would use the default pool: either there is no threadPoolKey
            // and the group key still equals the target name, or the threadPoolKey equals the
            // target name. Example: for target "orders" with no key annotations, a coreSize
            // property on the method throws IllegalStateException. Package properties are not
            // checked.
            if ((threadPoolKey == null && StringUtils.equals(defaultGroupKey, groupKey))
                || (threadPoolKey != null && StringUtils.equals(threadPoolKey, defaultGroupKey))) {
                //如果方法或类上没有指定非默认的groupKey/threadPoolKey（可以使用@FeignHystrixCommand注解指定），则你不能指定Hystrix线程池相关的配置
                validateHystrixThreadPoolKeyPropertiesNotExists(classAndMethodProperties, target.type(), method);
            }

            allProperties.addAll(classAndMethodProperties);

            HystrixCommandProperties.Setter commandProperties = HystrixPropertiesManager.initializeCommandProperties(allProperties);
            HystrixThreadPoolProperties.Setter threadPoolProperties = HystrixPropertiesManager.initializeThreadPoolProperties(allProperties);

            //设置熔断开关
            try {
                // Example: application "shop", no threadPoolKey, group "orders" and command
                // "OrderApi#get(String)" give the segments shop, orders, OrderApi#get(String); a
                // "/" inside a key adds extra levels. Failures here are only logged, so the setter
                // is still returned.
                String commandFullPath = currentAppKey + "/" + (Strings.isNullOrEmpty(threadPoolKey) ? groupKey : threadPoolKey) + "/" + commandKey;
                publishCircuitBreakerProperty(circuitBreakerPropety, Splitter.on("/").splitToList(commandFullPath));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            setter.andCommandPropertiesDefaults(commandProperties);
            setter.andThreadPoolPropertiesDefaults(threadPoolProperties);

            return setter;
        }

        /**
         * Creates one nested map per segment, descending recursively; existing maps are reused, so
         * publishing the same path twice changes nothing. The list must not be empty.
         */
        private void publishCircuitBreakerProperty(Map<String, Object> kv, List<String> propertyList) {
            String key = propertyList.get(0);
            if (!kv.containsKey(key)) {
                kv.put(key, new ConcurrentHashMap<>());
            }
            if (propertyList.size() > 1) {
                publishCircuitBreakerProperty((Map<String, Object>) kv.get(key), propertyList.subList(1, propertyList.size()));
            }
        }

        /**
         * Fails on the first listed property whose name is a thread-pool setting.
         */
        private void validateHystrixThreadPoolKeyPropertiesNotExists(List<FeignHystrixProperty> classAndMethodProperties, Class<?> clazz, Method method) {
            for (FeignHystrixProperty p : classAndMethodProperties) {
                if (hystrixThreadPoolKeyNames.contains(p.name())) {
                    throw new IllegalStateException(String.format("如果方法或类上没有指定非默认的groupKey/threadPoolKey（可以使用@FeignHystrixCommand注解指定），则你不能指定Hystrix线程池相关的配置，但是你指定了`%s`, 请检查类:`%s`, 方法: `%s` (警告：对于Hystrix线程池配置，hystrix会始终使用首次加载的配置，如果你在多个类或多个方法上对于同一个threadPoolKey指定了不同的线程池配置，则哪个配置生效是不确定的.)", p.name(), clazz.getName(), method.getName()));
                }
            }
        }

        private void injectPropertiesFromPackages(String packageName, List<FeignHystrixProperty> packageProperties) {
            if (packageName == null) {
                return;
            }
            //force to load package-info
            try {Class.forName(packageName + ".package-info");} catch (ClassNotFoundException e) {}

            Package pkg = Package.getPackage(packageName);
            if (pkg == null) {
                injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
            } else {
                FeignHystrixProperty[] properties = pkg.getAnnotationsByType(FeignHystrixProperty.class);
                if (!ArrayUtils.isEmpty(properties)) {
                    // Annotated packages need at least three segments: "com.example" (2) throws,
                    // while "com.example.api" (3) passes.
                    int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName, ".").length;
                    if (packageLevel < 3) {
                        throw new IllegalStateException(String.format("@FeignHystrixProperty must be annotated on a package have at least %d levels, current package is : %s, level is: %d", 3, packageName, packageLevel));
                    }
                    packageProperties.addAll(Arrays.asList(properties));
                }
                injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
            }
        }

        /**
         * "a.b.c" gives "a.b"; a name without a dot gives null, which ends the package walk.
         */
        private String parentPackage(String packageName) {
            int idx = packageName.lastIndexOf(".");
            if (idx == -1) {
                return null;
            }
            return packageName.substring(0, idx);
        }

    }

}
