/*
 * Spring configuration, active only when the Ribbon load balancer interfaces are on the classpath,
 * that warms up Ribbon early and replaces its server ping with a concurrent one. On the main
 * context refresh it runs every RibbonApplicationContextInitializer. On a web context refresh it
 * fetches the client config of each enabled Feign client. On each ContextRefreshedEvent it swaps
 * the ILoadBalancer's ping strategy for ConcurrentPingStrategy by reflection. It also registers
 * two server list filter beans, one of them refresh-scoped, and the ping strategy's 20-thread pool
 * is shut down by Spring through DisposableBean.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.talrevex.wolf.utils.ConcurrentUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.IpAffinityServerListFilter;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.reactive.context.ReactiveWebApplicationContext;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.ribbon.RibbonApplicationContextInitializer;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.CustomFeignClientsRegistrar;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;

@Configuration
@ConditionalOnClass({
        IPing.class,
        IRule.class,
        ILoadBalancer.class,
        IPingStrategy.class
})
public class RibbonCustomAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(RibbonCustomAutoConfiguration.class);

    @Resource
    private SpringClientFactory springClientFactory;
    @Autowired
    private ObjectProvider<List<RibbonApplicationContextInitializer>> ribbonApplicationContextInitializersProvider;

    /**
     * 事件监听：提前初始化Ribbon增加的配置
     */
    @EventListener(MainContextRefreshedEvent.class)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onMainContextRefreshed() {
        long start = System.currentTimeMillis();
        // getIfAvailable returns null when no initializer list can be resolved, hence the null
        // check.
        List<RibbonApplicationContextInitializer> list = ribbonApplicationContextInitializersProvider.getIfAvailable();
        if (list != null) {
            // The event argument is null because the initializers are invoked directly here
            // instead of through event publishing.
            list.forEach(ribbonApplicationContextInitializer -> ribbonApplicationContextInitializer.onApplicationEvent(null));
        }
        long cost = System.currentTimeMillis() - start;
        logger.info("ribbon context initted in {}ms", cost);
    }

    /**
     * web容器刷新后，预先获取已启用的Feign客户端对应的ribbon客户端配置
     */
    @Bean
    public ApplicationListener<ContextRefreshedEvent> springClientFactoryInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {

                // Only web contexts trigger the warm-up, so refreshes of other, non-web contexts
                // do nothing here.
                if (event.getApplicationContext() instanceof WebApplicationContext ||
                        event.getApplicationContext() instanceof ReactiveWebApplicationContext) {
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();
                    for (String name : enabledFeignClientNames) {
                        // This is called for its side effect: getClientConfig makes the factory
                        // build the named client's child context now instead of on the first
                        // request.
                        springClientFactory.getClientConfig(name);
                    }
                }
            }
        };
    }

    @Bean
    public IPingStrategy getConcurrentRibbonPingStrategy() {
        return new ConcurrentPingStrategy();
    }

    /**
     * 容器刷新后，通过反射把ILoadBalancer的ping策略替换为并发ping策略
     */
    @Bean
    public ApplicationListener<ContextRefreshedEvent> iLoadBalancerInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {

            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                try {
                    // Looks up a single ILoadBalancer in the refreshed context. With none, or with
                    // more than one (NoUniqueBeanDefinitionException extends the caught type), the
                    // swap is skipped silently.
                    ILoadBalancer bean = event.getApplicationContext().getBean(ILoadBalancer.class);
                    // findField also searches superclasses, so a pingStrategy field inherited from
                    // a base load balancer is found.
                    Field pingStrategyField = ReflectionUtils.findField(bean.getClass(), "pingStrategy");
                    if (pingStrategyField != null) {
                        pingStrategyField.setAccessible(true);
                        // The call goes through the @Configuration proxy, so the field receives
                        // the same singleton strategy whose pool Spring later shuts down.
                        ReflectionUtils.setField(pingStrategyField, bean, getConcurrentRibbonPingStrategy());
                    } else {
                        logger.error("[NOTIFYME]ILoadBalancer中的pingStrategy Field不存在，无法设置使用并发ping策略");
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    /* ignore */
                }
            }
        };
    }

    // Refresh scope re-creates this filter when the scope is refreshed.
    @Bean
    @RefreshScope
    public IpAffinityServerListFilter ipAffinityServerListFilter() {
        return new IpAffinityServerListFilter();
    }


    @Bean
    public ServiceGroupRibbonServerListFilter serviceGroupRibbonServerListFilter() {
        return new ServiceGroupRibbonServerListFilter();
    }


    /**
     * 用线程池并发ping所有服务的策略
     */
    private static class ConcurrentPingStrategy implements IPingStrategy, DisposableBean {
        /**
         * The pool is fixed at 20 threads, so with more servers than that the extra ping tasks
         * queue behind the running ones.
         */
        private final ExecutorService executor = Executors.newFixedThreadPool(20, new NamedThreadFactory("ribbonPing"));
        private static final Logger logger = LoggerFactory.getLogger(ConcurrentPingStrategy.class);

        ConcurrentPingStrategy() {
        }

        @Override
        public boolean[] pingServers(IPing ping, Server[] servers) {
            int numCandidates = servers.length;
            boolean[] results = new boolean[numCandidates];
            if (logger.isDebugEnabled()) {
                logger.debug("LoadBalancer:  PingTask executing [" + numCandidates + "] servers configured");
            }
            // The array is returned still all false. Example: 3 servers with a null ping give
            // [false, false, false].
            if (ping == null) {
                logger.error("IPing is null, will mark all servers as not alive");
                return results;
            }

            // 每台服务一个ping任务
            List<Callable<Boolean>> callables = new ArrayList<>();
            // 遍历候选服务
            for (final Server server : servers) {
                // Each lambda captures its own server, so the tasks share no state and can run in
                // any order.
                callables.add(() -> ping.isAlive(server));
            }
            // Once the pool has terminated after destroy, no tasks are submitted and every server
            // is reported down.
            if (executor.isTerminated()) {
                return results;
            }
            try {
                // This blocks until the tasks finish, and the values are copied by position, the
                // i-th returned value going to results[i].
                List<Boolean> ret = ConcurrentUtils.submitTasksBlocking(executor, callables);
                int i = 0;
                for (Boolean b : ret) {
                    results[i++] = b;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; entries not yet filled keep their default false, so
                // those servers count as down.
                Thread.currentThread().interrupt();
            }

            return results;
        }

        @Override
        public void destroy() throws Exception {
            // shutdown lets running pings finish but accepts no new tasks; pingServers checks
            // isTerminated before submitting.
            executor.shutdown();
        }
    }
}
