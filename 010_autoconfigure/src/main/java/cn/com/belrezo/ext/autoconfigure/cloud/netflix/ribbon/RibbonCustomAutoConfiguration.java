/*
 * Wires Ribbon load balancing for Feign clients in the embedded web context. A replacement
 * PropertiesFactory makes every client use CustomZoneAvoidanceRule, RibbonPing and
 * CustomRibbonServerList. The ServerList is built here, from a config constructor or the no-arg
 * constructor plus autowiring. Two refresh listeners run after startup. One builds each enabled
 * Feign client's config ahead of time. The other swaps a 20-thread ConcurrentPingStrategy into the
 * load balancer's pingStrategy field by reflection. The rule filters reachable servers, picks
 * among them by weighted round robin with a start-up warm-up, and rejects perf-test traffic to
 * servers that don't declare support.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.netflix.ribbon.RibbonServerPredicate;
import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.talrevex.wolf.utils.ConcurrentUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;

import com.netflix.client.IClientConfigAware;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IPingStrategy;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.http.pool.LeastActiveServerListFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.ribbon.PropertiesFactory;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * ribbon的自定义配置：自定义规则、ping、服务列表以及并发ping策略
 * {@see org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration}
 *
 */
@Configuration
@Import({LeastActiveServerListFilter.class})
@ConditionalOnClass({IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class})
public class RibbonCustomAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(RibbonCustomAutoConfiguration.class);

    @Resource
    private SpringClientFactory springClientFactory;


    /**
     * 这里的监听只能监听到嵌入式容器的初始化事件，如果非web容器这里就不提前对clientConfig做初始化
     */
    @Bean
    public ApplicationListener<ContextRefreshedEvent> springClientFactoryInitListener() {
        // Fires on every ContextRefreshedEvent, but only acts for the embedded web container's
        // context.
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                if (event.getApplicationContext() instanceof EmbeddedWebApplicationContext) {
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();
                    for (String name : enabledFeignClientNames) {
                        // The result is discarded; the call is made so that SpringClientFactory
                        // builds each named client's configuration at startup rather than on that
                        // client's first request.
                        springClientFactory.getClientConfig(name);
                    }
                }
            }
        };
    }


    /**
     * 覆盖掉原生的ribbon配置查找工厂
     */
    @Configuration
    @AutoConfigureBefore(RibbonAutoConfiguration.class)
    @ConditionalOnClass({IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class})
    public static class RibbonPropertiesFactoryConfiguration {
        /**
         * 覆盖掉原生的ribbon配置工厂类，使其使用自定义的ZoneAvoidanceRule、RibbonPing以及ServerList
         */
        @Bean
        public PropertiesFactory propertiesFactory() {
            // Declared before RibbonAutoConfiguration so this factory is the PropertiesFactory it
            // sees.
            return new CustomPropertiesFactory();
        }
    }

    /**
     * 注册自定义规则
     * 注册自定义的ping及ServerList
     */
    private static class CustomPropertiesFactory extends PropertiesFactory {

        @Resource
        ApplicationContext context;

        @Override
        public String getClassName(Class clazz, String name) {
            // The mapping ignores the client name, so every Ribbon client gets the same rule, ping
            // and server list classes; other types defer to the property-based lookup of the
            // parent.
            if (clazz.equals(IRule.class)) {
                //注册自定义的ZoneAvoidanceRule
                return CustomZoneAvoidanceRule.class.getName();
            } else if (clazz.equals(IPing.class)) {
                return RibbonPing.class.getName();
            } else if (clazz.equals(ServerList.class)) {
                return CustomRibbonServerList.class.getName();
            }
            return super.getClassName(clazz, name);
        }


        @Override
        public <C> C get(Class<C> clazz, IClientConfig config, String name) {

            //如果不是服务列表这里就直接使用原生的逻辑
            if (!com.netflix.loadbalancer.ServerList.class.equals(clazz)) {
                // IRule and IPing still go through the parent's creation logic, using the class
                // names returned above.
                return super.get(clazz, config, name);
            }

            String className = getClassName(clazz, name);
            if (StringUtils.hasText(className)) {

                //使用下面的 instantiateWithConfig() 创建自定义的ServerList实现
                try {
                    Class<?> toInstantiate = Class.forName(className);
                    // For ServerList the class name is always CustomRibbonServerList, so this
                    // branch is the one taken; a missing class surfaces as
                    // IllegalArgumentException.
                    return instantiateWithConfig(context, toInstantiate, config);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(
                            "Unknown class to load " + className + " for class " + clazz
                                    + " named " + name);
                }
            }

            return null;
        }

        /**
         * 优先使用带IClientConfig参数的构造器创建实例，否则使用默认构造器创建并初始化、自动注入
         */
        <C> C instantiateWithConfig(ApplicationContext context, Class<C> clazz, IClientConfig config) {
            C result = null;
            try {
                // Requires a public constructor taking exactly IClientConfig; any failure,
                // including one thrown inside that constructor, is swallowed and leads to the
                // fallback below.
                Constructor<C> constructor = clazz.getConstructor(IClientConfig.class);
                result = constructor.newInstance(config);
            }
            catch (Throwable e) {
                // Ignore
            }
            // Only the no-arg path calls initWithNiwsConfig and autowires, so an instance built
            // through the config constructor gets no field injection.
            if (result == null) {
                result = BeanUtils.instantiate(clazz);
                if (result instanceof IClientConfigAware) {
                    ((IClientConfigAware)result).initWithNiwsConfig(config);
                }
                if (context != null) {
                    context.getAutowireCapableBeanFactory().autowireBean(result);
                }
            }
            return result;
        }


    }

    /**
     * 使用多线程ping策略
     */
    @Bean
    public IPingStrategy getConcurrentRibbonPingStrategy() {
        // Also fetched by iLoadBalancerInitListener; on shutdown Spring calls destroy() on this
        // bean, which stops its thread pool.
        return new ConcurrentPingStrategy();
    }

    /**
     * 把新的ConcurrentPingStrategy设置到pingStrategy的field上面去
     */
    @Bean
    public ApplicationListener<ContextRefreshedEvent> iLoadBalancerInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                try {
                    // Throws when there is no ILoadBalancer bean or more than one
                    // (NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException);
                    // both cases are ignored below and the balancer keeps its own strategy.
                    ILoadBalancer bean = event.getApplicationContext().getBean(ILoadBalancer.class);
                    Field pingStrategyField = ReflectionUtils.findField(bean.getClass(), "pingStrategy");
                    // The field is looked up by name on the runtime class and its superclasses.
                    // The strategy is obtained through the Spring-proxied configuration instance,
                    // so it is the singleton bean, not a new pool.
                    if (pingStrategyField != null) {
                        pingStrategyField.setAccessible(true);
                        //把并发ping策略设置到ILoadBalancer的pingStrategy上
                        ReflectionUtils.setField(pingStrategyField, bean, getConcurrentRibbonPingStrategy());
                    } else {
                        logger.error("[NOTIFYME]ILoadBalancer中的pingStrategy Field不存在，无法设置使用并发ping策略");
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    //ignore it
                }
            }
        };
    }

    // Exists only when the dev profile is active.
    @Bean
    @Profile("dev")
    public DevRibbonServerListFilter devRibbonServerListFilter() {
        return new DevRibbonServerListFilter(true);
    }


    /**
     * 并发ping ribbon
     */
    private static class ConcurrentPingStrategy implements IPingStrategy, DisposableBean {

        /**
         * One pool per strategy instance, shared by all ping rounds; at most 20 pings run at once
         * and the rest queue.
         */
        private final ExecutorService executor = Executors.newFixedThreadPool(20, new NamedThreadFactory("ribbonPing"));
        private static final Logger logger = LoggerFactory.getLogger(ConcurrentPingStrategy.class);


        @Override
        public boolean[] pingServers(final IPing ping, final Server[] servers) {
            final int numCandidates = servers.length;
            // Java initialises the array to false, so any server not filled in later counts as
            // dead.
            boolean[] results = new boolean[numCandidates];

            if (logger.isDebugEnabled()) {
                logger.debug("LoadBalancer:  PingTask executing [" + numCandidates
                        + "] servers configured");
            }

            // A null ping returns all-false without submitting anything.
            if (ping == null) {
                logger.error("IPing is null, will mark all servers as not alive");
                return results;
            }

            List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>();
            for (final Server server : servers) {
                callables.add(() -> {
                    return  ping.isAlive(server);
                });
            }
            // After destroy() the pool no longer accepts tasks, so this returns all-false.
            if(executor.isTerminated()){
                return results;
            }
            try {
                // Results are copied by position, so index i is meant to correspond to servers[i].
                List<Boolean> ret = ConcurrentUtils.submitTasksBlocking(executor, callables);
                int i = 0;
                for (Boolean b : ret) {
                    results[i++] = b;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; no results are copied, so every server stays false.
                Thread.currentThread().interrupt();
            }

            return results;
        }

        @Override
        public void destroy() throws Exception {
            executor.shutdown();
        }
    }



    /**
     * 带权重和预热的轮询rule策略，并支持自定义的server过滤
     */
    public static class CustomZoneAvoidanceRule extends ZoneAvoidanceRule {

        /**
         * Shared by every choose() call on this rule; both the equal-weight and the weighted
         * branch advance it.
         */
        private final AtomicInteger nextIndex = new AtomicInteger();

        /**
         * Stays null when no RibbonServerPredicate beans exist, which disables predicate filtering
         * entirely.
         */
        private RibbonServerPredicate compositeRibbonServerPredicate;

        private List<RibbonServerListFilter> ribbonServerListFilters = Collections.emptyList();

        @Autowired(required = false)
        public void setRibbonServerPredicates(List<RibbonServerPredicate> ribbonServerPredicates,
                                              List<RibbonServerListFilter> ribbonServerListFilters) {
            if (ribbonServerPredicates != null && !ribbonServerPredicates.isEmpty()) {
                // A server passes only if every predicate accepts it; the list is captured in the
                // lambda.
                compositeRibbonServerPredicate = server -> {
                    return ribbonServerPredicates.stream().allMatch(p -> p.test(server));
                };
            }

            if (ribbonServerListFilters != null) {
                // Without filter beans the empty list stays, so the filter loop below does
                // nothing.
                this.ribbonServerListFilters = ribbonServerListFilters;
            }
        }

        /**
         * 清除掉不满足filter的server
         */
        private List<Server> filterServerList(List<Server> serverList) {
            //合法的server列表
            for (RibbonServerListFilter filter : ribbonServerListFilters) {
                // Filters run in injection order, each receiving the previous one's output.
                serverList = filter.filter(serverList);
            }

            if (compositeRibbonServerPredicate == null) {
                return serverList;
            }

            List<Server> filtedList = new ArrayList<>();
            for (Server server : serverList) {
                // Once predicates exist, only DiscoveryEnabledServer instances can survive; other
                // Server types are dropped.
                if (server instanceof DiscoveryEnabledServer) {
                    if (compositeRibbonServerPredicate.test(((DiscoveryEnabledServer) server))) {
                        filtedList.add(server);
                    }
                }
            }
            return filtedList;
        }


        /**
         * 过滤后按权重及预热轮询选出server
         */
        @Override
        public Server choose(Object key) {
            ILoadBalancer lb = getLoadBalancer();
            // 1. 过滤一遍，排除不在区域内的服务
            List<Server> eligible = getPredicate().getEligibleServers(lb.getReachableServers(), key);
            // Custom filters run after the zone predicate, on reachable servers only.
            eligible = filterServerList(eligible);

            Server choosedServer;
            if (!eligible.isEmpty()) {
                choosedServer = chooseRoundRobinWithTimeBasedWeight(eligible);
            } else {
                // When filtering leaves nothing, the parent's choose is used, which does not apply
                // the custom filters or the weighting.
                choosedServer = super.choose(key);
            }
            //压测检查，当前是压测流量但调用的服务不支持压测时放弃请求
            if (choosedServer != null && choosedServer instanceof DiscoveryEnabledServer) {
                DiscoveryEnabledServer server = ((DiscoveryEnabledServer) choosedServer);
                String isPerfTestSupportted = server.getInstanceInfo().getMetadata().get("isPerfTestSupportted");
                // Applies to either branch's result: unless the instance metadata flag is exactly
                // "1", a perf-test request fails with IllegalStateException instead of reaching
                // the server.
                if (!"1".equals(isPerfTestSupportted) && PerfTestContext.isCurrentInPerfTestMode()) {
                    throw new IllegalStateException("识别到当前请求是压测流量，但是调用的服务不支持性能压测，放弃本次请求，" +
                            "请通知该服务负责人加入spring-boot-starter-perftest依赖；" +
                            "尝试调用的服务端：" + server.getInstanceInfo().getVIPAddress() +
                            ",ip:" + server.getInstanceInfo().getIPAddr() +
                            ",port:" + server.getInstanceInfo().getPort());
                }
            }
            return choosedServer;
        }

        /**
         * 带有加权重和预热的round robin轮询
         */
        private Server chooseRoundRobinWithTimeBasedWeight(List<Server> eligible) {
            // Weights are computed for each call, so warm-up progresses with wall-clock time.
            int length = eligible.size();

            int totalWeight = 0;
            boolean sameWeight = true;
            final int[] weights = new int[length];
            for (int i = 0; i < length; ++i) {
                Server server = eligible.get(i);
                int weight = getTimeBasedWeight(server);
                weights[i] = weight;
                totalWeight += weight;
                // Stays true only if every weight equals its predecessor, that is, all weights are
                // equal.
                if (sameWeight && i > 0 && weight != weights[i - 1]) {
                    sameWeight = false;
                }
            }

            // 计数器溢出后取非负值，避免负的下标
            if (totalWeight <= 0 || sameWeight) {//所有权重一样
                // Equal weights, or a total of zero, use plain round robin. The mask clears the
                // sign bit after the counter wraps, so MIN_VALUE becomes 0 and the index stays
                // non-negative.
                return eligible.get((nextIndex.getAndIncrement() & Integer.MAX_VALUE) % eligible.size());
            } else {
                // With weights [100, 20] the total is 120. Offsets 0..99 pick index 0. Offset 105
                // becomes 5 after index 0 and -15 after index 1, so it picks index 1.
                int offset = (nextIndex.getAndIncrement() & Integer.MAX_VALUE) % totalWeight;
                for (int i = 0; i < length; ++i) {
                    offset -= weights[i];
                    if (offset < 0) {
                        return eligible.get(i);
                    }
                }
            }
            return eligible.get((nextIndex.getAndIncrement() & Integer.MAX_VALUE) % eligible.size());
        }

        /**
         * 根据服务的启动时间来降低服务的权重
         */
        private int getTimeBasedWeight(Server server) {
            // Servers that are not DiscoveryEnabledServer keep weight 100 and skip warm-up.
            int weight = 100;
            if (server instanceof DiscoveryEnabledServer) {
                String weightStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("weight");
                // Metadata "weight" is parsed with 100 as the default and negatives are clamped to
                // 0; a zero-weight server is never reached by the weighted walk.
                weight = NumberUtils.parseInt(weightStr, 100);
                weight = Math.max(weight, 0);
            }

            // Warm-up applies only when the "serverStartUpTime" metadata yields a positive
            // epoch-millis value.
            if (weight > 0) {
                long timestamp = 0;
                if (server instanceof DiscoveryEnabledServer) {
                    String tsStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("serverStartUpTime");
                    timestamp = NumberUtils.parseLong(tsStr, 0L);
                    timestamp = Math.max(timestamp, 0);
                }
                if (timestamp > 0) {
                    long uptime = System.currentTimeMillis() - timestamp;
                    int warmup = 300000;
                    // Warm-up lasts 300000 ms; a negative uptime from clock skew, or a finished
                    // warm-up, keeps the full weight.
                    if (uptime > 0 && uptime < warmup) {
                        weight = calculateWarmupWeight((int) uptime, warmup, weight);
                    }
                }
            }
            return weight;
        }

        private int calculateWarmupWeight(int uptime, int warmup, int weight) {
            // Scales weight linearly with uptime. With weight 100 the step is 3000 ms, so 60000 ms
            // up gives 20. Below one step the result is 0, which is clamped to 1.
            int ww = (int) (uptime / ((float) warmup / weight));
            return ww < 1 ? 1 : (ww > weight ? weight : ww);
        }

    }

}
