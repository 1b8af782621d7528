/*
 * Sets up Ribbon for the application: it registers the server list filters, creates the per-client
 * Ribbon child contexts early, and swaps in a pooled concurrent ping strategy. On the main refresh
 * event the RibbonApplicationContextInitializer beans are run. On a web context refresh a client
 * config is fetched for each enabled Feign client. On every context refresh, the pingStrategy
 * field of that context's ILoadBalancer is overwritten by reflection.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.talrevex.wolf.utils.ConcurrentUtils;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IPingStrategy;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.apache.http.pool.LeastActiveServerListFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.reactive.context.ReactiveWebApplicationContext;
import org.springframework.cloud.netflix.ribbon.RibbonApplicationContextInitializer;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.CustomFeignClientsRegistrar;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;

@Configuration
@Import(LeastActiveServerListFilter.class)
@ConditionalOnClass(value = {IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class})
public class RibbonCustomAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(RibbonCustomAutoConfiguration.class);

    @Resource
    private SpringClientFactory springClientFactory;

    @Autowired
    private ObjectProvider<List<RibbonApplicationContextInitializer>> ribbonApplicationContextInitializersProvider;

    /**
     * 在{@link MainContextRefreshedEvent}事件发生后初始化ribbon相关的子容器
     */
    @EventListener(MainContextRefreshedEvent.class)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onMainContextRefreshed() {
        long start = System.currentTimeMillis();
        // getIfAvailable yields null when no such list can be resolved, hence the null check.
        List<RibbonApplicationContextInitializer> list = ribbonApplicationContextInitializersProvider.getIfAvailable();
        if (list != null) {
            // Each initializer is invoked directly with a null event rather than waiting for an
            // event of its own, and the total time taken is then logged.
            list.forEach(ribbonApplicationContextInitializer -> ribbonApplicationContextInitializer.onApplicationEvent(null));
        }
        long cost = System.currentTimeMillis() - start;
        logger.info("ribbon context initted in {}ms", cost);
    }

    @Bean
    public ApplicationListener<ContextRefreshedEvent> springClientFactoryInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                // Only refreshes of a servlet or reactive web context trigger the warm-up; refresh
                // events from any other context type are ignored.
                if (event.getApplicationContext() instanceof WebApplicationContext || event.getApplicationContext() instanceof ReactiveWebApplicationContext) {
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();
                    for (String name : enabledFeignClientNames) {
                        // 提前获取每个client的client config，以触发对应ribbon子容器的创建
                        springClientFactory.getClientConfig(name);
                    }
                }
            }
        };
    }

    // Single IPingStrategy bean, shared by every load balancer that iLoadBalancerInitListener
    // patches.
    @Bean
    public IPingStrategy getConcurrentRibbonPingStrategy() {
        return new ConcurrentPingStrategy();
    }

    @Bean
    public ApplicationListener<ContextRefreshedEvent> iLoadBalancerInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                try {
                    // Looks up the load balancer in the context that was just refreshed.
                    // getBean(Class) throws NoSuchBeanDefinitionException when there is none, and
                    // its subclass NoUniqueBeanDefinitionException when there are several, so both
                    // cases end in the empty catch.
                    ILoadBalancer bean = event.getApplicationContext().getBean(ILoadBalancer.class);
                    Field pingStrategyField = ReflectionUtils.findField(bean.getClass(), "pingStrategy");
                    if (pingStrategyField != null) {
                        pingStrategyField.setAccessible(true);
                        // Called on the enhanced @Configuration instance, so this bean method
                        // returns the container's singleton instead of building a new strategy and
                        // thread pool on each refresh.
                        ReflectionUtils.setField(pingStrategyField, bean, getConcurrentRibbonPingStrategy());
                    } else {
                        logger.error("[NOTIFYME]ILoadBalancer中的pingStrategy Field不存在，无法设置使用并发ping策略");
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    // ILoadBalancer不存在，无需设置并发策略
                }
            }
        };
    }

    @Bean
    @Profile("dev")
    public DevRibbonServerListFilter devRibbonServerListFilter() {
        return new DevRibbonServerListFilter(true);
    }

    @Bean
    public PerfTestRibbonServerListFilter perfTestRibbonServerListFilter() {
        return new PerfTestRibbonServerListFilter();
    }

    @Bean
    public ServiceGroupRibbonServerListFilter serviceGroupRibbonServerListFilter() {
        return new ServiceGroupRibbonServerListFilter();
    }

    /**
     * 并发的ping策略
     */
    private static class ConcurrentPingStrategy implements IPingStrategy, DisposableBean {
        /**
         * Fixed pool of 20 named threads, shared by all ping rounds; when there are more servers
         * than threads, the remaining pings wait in the pool's queue.
         */
        private final ExecutorService executor = Executors.newFixedThreadPool(20, new NamedThreadFactory("ribbonPing"));

        private static final Logger logger = LoggerFactory.getLogger(ConcurrentPingStrategy.class);

        /**
         * Returns one flag per server, in the order of the servers array, and a flag stays false
         * for any server whose result was not copied. For example, three servers and a null IPing
         * give [false, false, false] and no ping runs.
         */
        @Override
        public boolean[] pingServers(IPing ping, Server[] servers) {
            int numCandidates = servers.length;
            boolean[] results = new boolean[numCandidates];

            if (logger.isDebugEnabled()) {
                logger.debug("LoadBalancer:  PingTask executing [" + numCandidates + "] servers configured");
            }

            if (ping == null) {
                logger.error("IPing is null, will mark all servers as not alive");
                return results;
            }

            List<Callable<Boolean>> callables = new ArrayList<>();
            for (Server server : servers) {
                // Each task captures its own server, so the whole batch can be handed to the pool
                // at once.
                callables.add(() -> ping.isAlive(server));
            }

            // Once destroy has shut the pool down and its tasks have finished, every server is
            // reported as not alive.
            if (executor.isTerminated()) {
                return results;
            }

            try {
                // Blocks until the batch returns, then copies the flags by position from the
                // returned list.
                List<Boolean> ret = ConcurrentUtils.submitTasksBlocking(executor, callables);
                int i = 0;
                for (Boolean b : ret) {
                    results[i++] = b;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The exception comes from the blocking submit,
                // before any copying, so every flag stays false.
                Thread.currentThread().interrupt();
            }

            return results;
        }

        @Override
        public void destroy() throws Exception {
            // Called by the container through DisposableBean; after this, pingServers can end at
            // the isTerminated check.
            executor.shutdown();
        }
    }
}
