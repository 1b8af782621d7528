/*
 * Spring configuration, active when Hystrix and Feign's Hystrix support are on the classpath, that
 * wraps each Feign client method in a Hystrix command whose keys and settings come from
 * annotations. The setter factory resolves group, command and thread-pool keys from the method and
 * its interface, gathers property annotations from enclosing packages, the interface and the
 * method, and records every command path in a static tree that is also handed to the circuit
 * breaker endpoint. A post processor installs the same kind of factory on any Hystrix builder
 * bean. The nested retryer retries a request once, only after rejected executions or connect
 * failures.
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

    // Tree of nested ConcurrentHashMaps keyed by application name, then group or thread-pool key,
    // then command key, with empty maps at the leaves; it is static, so every setter factory
    // writes into the same instance the endpoint reads, and it grows as create runs for Feign
    // methods.
    private static Map<String, Object> circuitBreakerPropety = new ConcurrentHashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(HystrixFeignConfiguration.class);
    
    // Thread-pool setting names; when a command would use the pool named after its target,
    // annotations on the interface or method carrying any of these names make create throw.
    private final static Set<String> hystrixThreadPoolKeyNames = Sets.newHashSet(
        "maxQueueSize",
        "coreSize",
        "maximumSize",
        "allowMaximumSizeToDivergeFromCoreSize",
        "keepAliveTimeMinutes",
        "queueSizeRejectionThreshold",
        "metrics.rollingStats.numBuckets",
        "metrics.rollingStats.timeInMilliseconds"
        );

    // Prototype scope gives each injection point a new builder; matchIfMissing means the bean is
    // also created when feign.hystrix.enabled is absent.
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "feign.hystrix.enabled", matchIfMissing = true)
    public Feign.Builder feignHystrixBuilder() {
        // If spring.application.name is unset this passes null, and recorded command paths then
        // start with the text "null".
        return HystrixFeign.builder().setterFactory(new HystrixFeignSetterFactory(environment.getProperty("spring.application.name")));
    }

    @Bean
    @ConditionalOnMissingBean
    public CircuitBreakerEndpoint circuitBreakerEndpoint() {
        // Passes the live static map rather than a snapshot, so commands published after this bean
        // is created are still visible to the endpoint.
        return new CircuitBreakerEndpoint(circuitBreakerPropety);
    }
	
    // Static, so it receives the Environment as a parameter instead of reading the autowired
    // instance field.
    @Bean
    public static SpecifiedBeanPostProcessor<Feign.Builder> feignBuildPostProcessor(Environment environment){
		return new SpecifiedBeanPostProcessor<Feign.Builder>() {
			
			@Override
			public Class<Feign.Builder> getBeanType() {
				return Feign.Builder.class;
			}
			
			@Override
			public Object postProcessBeforeInitialization(Feign.Builder bean, String beanName)
					throws BeansException {
				return bean;
			}
			
			@Override
			public Object postProcessAfterInitialization(Feign.Builder bean, String beanName)
					throws BeansException {
				// Only Hystrix builders get a setter factory; plain Feign builders are returned
				// untouched, and a factory already set on a Hystrix builder is replaced.
				if(bean instanceof HystrixFeign.Builder){
					((HystrixFeign.Builder)bean).setterFactory(new HystrixFeignSetterFactory(environment.getProperty("spring.application.name")));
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

    /**
     * <p> 对于指定异常的重试控制 </p>
     */
    @Configuration
    public static class CustomRetryer implements Retryer {

        /**
         * With attempt starting at 1 and maxAttempts 2 a request is retried at most once: the
         * first call passes the limit check and moves attempt to 2, the second sees 2 >= 2 and
         * throws; Feign clones the retryer per request, so the counter does not carry over.
         */
        private int maxAttempts = 2;
        private int attempt = 1;

        @Override
        public void continueOrPropagate(RetryableException e) {
            // Throwable has no setter for its message, so the private detailMessage field is
            // written reflectively; it is done only on the first failure so the address suffix is
            // added once per request.
            if (attempt == 1 && RpcContext.hasContext()) {
                RpcContext rc = RpcContext.getContext();
                Field msgField = FieldUtils.getDeclaredField(Throwable.class, "detailMessage", true);
                try {
                    FieldUtils.writeField(msgField, e, e.getMessage() + " (" + rc.getLocalAddr() + " -> " + rc.getRemoteAddr() + ")");
                } catch (IllegalAccessException e1) {
                    // Not expected, since the field was fetched with forced access.
                    throw new RuntimeException("[NOTIFYME] will never be here", e1);
                }

            }
            // 超过最大尝试次数, 直接抛出异常
            if(attempt++ >= maxAttempts){
                throw e;
            }
            // Returning normally from this method lets Feign retry, so each branch below either
            // throws or returns after a short pause.
            Throwable cause = e.getCause();
            // 没有原异常信息的情况不重试
            if(cause == null) {
                throw e;
            }

            // A rejected execution pauses 50 ms before the retry; an interrupt during the pause
            // restores the thread's flag instead of being swallowed.
            if(cause instanceof RejectedExecutionException){
            	// 线程池拒绝执行时，稍等片刻再重试
            	try {
            		Thread.sleep(50);
            	}catch(InterruptedException e1) {
            		Thread.currentThread().interrupt();
            	}
            	
            }else if(isConnectException(cause)){
                // Used as-is for a SocketTimeoutException, whose message already equals this text;
                // a ConnectTimeoutException supplies its own message. The request id is logged as
                // the literal "undefined".
                String msg = "connect timed out";
                if (cause instanceof ConnectTimeoutException) {
                    msg = cause.getMessage();
                }
                logger.warn("{}, retry again. reqId:{}", msg, "undefined");
                                
                try {
                    Thread.sleep(10);
                }catch(InterruptedException e1){
                    Thread.currentThread().interrupt();
                }

            }else{
            	// 其他异常不重试
            	throw e;
            }
        }

        /**
         * Only connection setup failures count: a SocketTimeoutException with any other message,
         * such as a read timeout, is not retried.
         */
        private boolean isConnectException(Throwable cause){
            if(cause instanceof ConnectTimeoutException){
                return true;
            }
            if(cause instanceof SocketTimeoutException && "connect timed out".equals(cause.getMessage())){
                return true;
            }
            return false;
        }

        @Override
        public Retryer clone() {
            // A fresh instance resets attempt to 1 for the next request.
            return new CustomRetryer();
        }

    }


    static final class HystrixFeignSetterFactory implements SetterFactory {
        private String currentApplicationName;

        public HystrixFeignSetterFactory(String currentApplicationName) {
            this.currentApplicationName = currentApplicationName;
        }

        /**
         * Method-level annotation values take priority over interface-level ones for the group and
         * thread-pool keys, while the command key is read only from the method; without a
         * thread-pool key Hystrix falls back to the group key.
         */
        public HystrixCommand.Setter create(Target<?> target, Method method) {
            String currentAppKey = currentApplicationName;

            // 先设置groupKey和commandKey
            String defaultGroupKey = target.name();
            // Feign's config key has the form SimpleInterface#method(ParamTypes), for example
            // UserClient#get(String).
            String defaultCommandKey = Feign.configKey(target.type(), method);

            FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] methodProperties =method.getAnnotationsByType(FeignHystrixProperty.class);
            FeignHystrixCommand classCommand = (FeignHystrixCommand) target.type().getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] classProperties = target.type().getAnnotationsByType(FeignHystrixProperty.class);

            // Method annotation first so findFirst prefers it; either entry may be null and is
            // filtered out in the stream lookups.
            List<FeignHystrixCommand> commands = new ArrayList<>();
            commands.add(methodCommand);
            commands.add(classCommand);

            // 默认groupKey为target名称, 通过@FeignHystrixCommand.groupKey也可以指定groupKey（方法上的优先）
            String groupKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.groupKey())).findFirst().map(c -> c.groupKey()).orElse(defaultGroupKey);

            // 默认commandKey为interface.method, 通过@FeignHystrixCommand.commandKey也可以指定
            String commandKey = methodCommand != null && !StringUtils.isBlank(methodCommand.commandKey()) ? methodCommand.commandKey() : defaultCommandKey;

            // 通过@FeignHystrixCommand.threadPoolKey可以指定线程池
            String threadPoolKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.threadPoolKey())).findFirst().map(c -> c.threadPoolKey()).orElse(null);

            HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));
            setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
            if (threadPoolKey != null) {
                setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
            }

            List<FeignHystrixProperty> allProperties = new ArrayList<>();

            /**
             * 1. 添加包上的配置, 如果有package-info.java的话
             */
            List<FeignHystrixProperty> packageProperties = new ArrayList<>();
            // The package walk goes from the interface's package upward, so reversing puts the
            // outermost package first, followed by interface and then method entries.
            injectPropertiesFromPackages(target.type().getPackage().getName(), packageProperties);
            packageProperties = Lists.reverse(packageProperties);
            allProperties.addAll(packageProperties);

            /**
             * 2. 添加Class上的配置, 方法上的配置
             */
            List<FeignHystrixProperty> classAndMethodProperties = new ArrayList<>();

            // Order kept: interface command properties, interface property annotations, method
            // command properties, method property annotations.
            addProperties(classAndMethodProperties, classCommand);
            addProperties(classAndMethodProperties, classProperties);

            addProperties(classAndMethodProperties, methodCommand);
            addProperties(classAndMethodProperties, methodProperties);

            // 当没有自定义group key和Thread Pool key的情况下，不允许定义hystrixThreadpoolkey相关的属性，因为hystrix会复用这些相同的thread pool
            // 对于相同的thread pool，hystrix会复用第一次创建的，导致这些属性指定了也不会生效，为了防止误用危险，这里限制住
            if ((threadPoolKey == null && StringUtils.equals(defaultGroupKey, groupKey))|| (threadPoolKey != null && StringUtils.equals(threadPoolKey, defaultGroupKey))) {
                // Runs when the pool is the one named after the target: no thread-pool key and the
                // default group key, or a thread-pool key equal to the target name. Package-level
                // properties are not checked. Example: target "user" with no annotations gives
                // group "user" and no pool key, so a method property "coreSize" throws here.
                validateHystrixThreadPoolKeyPropertiesNotExists(classAndMethodProperties, target.type(), method);
            }

            /**
             * 3. 组装两类属性配置
             */
            allProperties.addAll(classAndMethodProperties);

            // Both setters are built from the same combined list.
            HystrixCommandProperties.Setter commandProperties = HystrixPropertiesManager.initializeCommandProperties(allProperties);
            HystrixThreadPoolProperties.Setter threadPoolProperties = HystrixPropertiesManager.initializeThreadPoolProperties(allProperties);

            try {
                // Example: application "order", group "user", command "UserClient#get(String)"
                // gives "order/user/UserClient#get(String)", split into three levels; any "/"
                // inside a key adds levels.
                String commandFullPath = currentAppKey + "/" + (Strings.isNullOrEmpty(threadPoolKey) ? groupKey : threadPoolKey) + "/" + commandKey;
                publishCircuitBreakerProperty(circuitBreakerPropety, Splitter.on("/").splitToList(commandFullPath));
            } catch (Exception e) {
                // A publishing failure is only logged; the setter is still returned.
                logger.error(e.getMessage(), e);
            }

            setter.andCommandPropertiesDefaults(commandProperties);
            setter.andThreadPoolPropertiesDefaults(threadPoolProperties);
            return setter;
        }

        private void addProperties(List<FeignHystrixProperty> classAndMethodProperties, FeignHystrixCommand hystrixCommand) {
            if (hystrixCommand != null && !ArrayUtils.isEmpty(hystrixCommand.properties())) {
                for (FeignHystrixProperty p : hystrixCommand.properties()) {
                    classAndMethodProperties.add(p);
                }
            }
        }

        private void addProperties(List<FeignHystrixProperty> classAndMethodProperties, FeignHystrixProperty[] properties) {
            if (!ArrayUtils.isEmpty(properties)) {
                for (FeignHystrixProperty p : properties) {
                    classAndMethodProperties.add(p);
                }
            }
        }

        /**
         * Creates a map for each path segment only if missing, so publishing the same path again
         * leaves the tree unchanged; the cast holds because this method only ever stores maps.
         */
        private void publishCircuitBreakerProperty(Map<String, Object> kv, List<String> propertyList) {
            String key = propertyList.get(0);
            if (!kv.containsKey(key)) {
                kv.put(key, new java.util.concurrent.ConcurrentHashMap<>());
            }

            if (propertyList.size() > 1) {
                publishCircuitBreakerProperty((Map<String, Object>) kv.get(key), propertyList.subList(1, propertyList.size()));
            }
        }

        /**
         * Throws on the first thread-pool property found, naming it together with the interface
         * and method.
         */
        private void validateHystrixThreadPoolKeyPropertiesNotExists(List<FeignHystrixProperty> classAndMethodProperties, Class<?> clazz, Method method) {
            for (FeignHystrixProperty p : classAndMethodProperties) {
                if (hystrixThreadPoolKeyNames.contains(p.name())) {
                    throw new IllegalStateException(String.format("如果方法或类上没有指定非默认的groupKey/threadPoolKey（可以使用@FeignHystrixCommand注解指定），则你不能指定Hystrix线程池相关的配置，但是你指定了`%s`, 请检查类:`%s`, 方法: `%s` (警告：对于Hystrix线程池配置，hystrix会始终使用首次加载的配置，如果你在多个类或多个方法上对于同一个threadPoolKey指定了不同的线程池配置，则哪个配置生效是不确定的.)", p.name(), clazz.getName(), method.getName()));
                }
            }
        }

        /**
         * Collects annotations from this package, then recurses to each parent until parentPackage
         * returns null, so the list ends up innermost first.
         */
        private void injectPropertiesFromPackages(String packageName, List<FeignHystrixProperty> packageProperties) {
            if (packageName == null) {
                return;
            }

            try {
                // hack to ensure ${package}.package-info is loaded
                Class.forName(packageName + ".package-info");
            } catch (ClassNotFoundException e) {

            }

            // A package the class loader has not defined is skipped, but its parents are still
            // searched.
            Package pkg = Package.getPackage(packageName);
            if (pkg == null) {
                injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
                return;
            }

            FeignHystrixProperty[] properties = pkg.getAnnotationsByType(FeignHystrixProperty.class);
            if (!ArrayUtils.isEmpty(properties)) {
                // Example: "com.foo" has level 2 and throws, while "cn.com.talrevex" has level 3 and
                // passes.
                int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName, ".").length;
                if (packageLevel < 3) {
                    throw new IllegalStateException(String.format("@FeignHystrixProperty must be annotated on a package have at least %d levels, current package is : %s, level is: %d", 3, packageName, packageLevel));
                }
                // Added before recursing so deeper packages precede their ancestors in the list.
                packageProperties.addAll(Arrays.asList(properties));
            }

            injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
        }

        /**
         * "a.b.c" becomes "a.b"; a name without a dot gives null, which ends the walk at the null
         * check.
         */
        private String parentPackage(String packageName) {
            int idx = packageName.lastIndexOf('.');
            if (idx == -1) {
                return null;
            }
            return packageName.substring(0, idx);
        }
    }
}
