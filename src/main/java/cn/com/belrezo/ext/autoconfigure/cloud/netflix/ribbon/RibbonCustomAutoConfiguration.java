/*
 * Spring configuration, applied when Ribbon's load-balancer interfaces are on the classpath, that
 * registers server-list filters and hooks into Ribbon's start-up. On the main-context-refreshed
 * event it runs every available Ribbon context initializer. When a web or reactive web context
 * refreshes, it builds the client config of each enabled Feign client. On each context refresh it
 * uses reflection to swap the pingStrategy field of the ILoadBalancer bean for a shared strategy
 * that pings servers in parallel. The filter beans are a dev-only filter, a refresh-scoped IP
 * affinity filter, the service-group filter and a docker-or-VM filter, alongside the imported
 * LeastActiveServerListFilter.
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

import org.apache.http.pool.LeastActiveServerListFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.reactive.context.ReactiveWebApplicationContext;
import org.springframework.cloud.context.config.annotation.RefreshScope;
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
@ConditionalOnClass({IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class})
public class RibbonCustomAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(RibbonCustomAutoConfiguration.class);

    @Resource
    private SpringClientFactory springClientFactory;

    @Autowired
    private ObjectProvider<List<RibbonApplicationContextInitializer>> ribbonApplicationContextInitializersProvider;

    // Triggers each Ribbon context initializer with a null event, at highest precedence among
    // listeners of the main-context-refreshed event, and logs the elapsed milliseconds.
    @EventListener(MainContextRefreshedEvent.class)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onMainContextRefreshed() {
        long start = System.currentTimeMillis();
        // getIfAvailable yields null when no such list can be provided, and then nothing runs.
        List<RibbonApplicationContextInitializer> list = this.ribbonApplicationContextInitializersProvider.getIfAvailable();
        if (list != null) {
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
                //只处理web容器的刷新事件，提前初始化各feign客户端的ribbon配置
                if (event.getApplicationContext() instanceof WebApplicationContext || event.getApplicationContext() instanceof ReactiveWebApplicationContext) {
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();
                    for (String name : enabledFeignClientNames) {
                        // Called only for its side effect of building the named client's Ribbon
                        // context; the returned config is discarded.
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
     * 将ILoadBalancer中的pingStrategy替换为并发ping策略
     */
    @Bean
    public ApplicationListener<ContextRefreshedEvent> iLoadBalancerInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                try {
                    // Looked up in whichever context refreshed. Zero or several ILoadBalancer
                    // beans raise NoSuchBeanDefinitionException (or its
                    // NoUniqueBeanDefinitionException subclass), which is swallowed below.
                    ILoadBalancer bean = event.getApplicationContext().getBean(ILoadBalancer.class);
                    // 覆盖依赖包pingStrategy
                    Field pingStrategyField = ReflectionUtils.findField(bean.getClass(), "pingStrategy");
                    // findField also searches superclasses, so null means no field of that name
                    // exists anywhere in the hierarchy, and the existing strategy stays.
                    if (pingStrategyField != null) {
                        pingStrategyField.setAccessible(true);
                        // Calling the @Bean method on the proxied configuration class returns the
                        // container's singleton, so the injected strategy is the one Spring later
                        // destroys, which shuts down its pool.
                        ReflectionUtils.setField(pingStrategyField, bean, getConcurrentRibbonPingStrategy());
                    } else {
                        logger.error("[NOTIFYME]ILoadBalancer中的pingStrategy Field不存在，无法设置使用并发ping策略");
                    }

                } catch (NoSuchBeanDefinitionException e) {
                    // ignore
                }
            }
        };
    }


    // Registered only under the dev profile.
    @Bean
    @Profile("dev")
    public DevRibbonServerListFilter devRibbonServerListFilter() {
        return new DevRibbonServerListFilter(true);
    }


    // Refresh-scoped, so a new instance is built after a configuration refresh.
    @Bean
    @RefreshScope
    public IpAffinityServerListFilter ipAffinityServerListFilter() {
        return new IpAffinityServerListFilter();
    }


    /**
     * 服务分组的过滤器
     */
    @Bean
    public ServiceGroupRibbonServerListFilter serviceGroupRibbonServerListFilter() {
        return new ServiceGroupRibbonServerListFilter();
    }

    /**
     * 优先选择与当前实例同为docker或同为vm的服务，当前实例的环境与注册到eureka的run.in.docker取自同一配置
     */
    @Bean
    public DockerOrVmRibbonServerFilter dockerOrVmRibbonServerFilter(@Value("${run.in.docker:false}") boolean runInDocker) {
        return new DockerOrVmRibbonServerFilter(runInDocker);
    }

    // Pings every server of a round in parallel on a fixed pool of 20 named threads; Spring calls
    // destroy at shutdown to stop the pool.
    private static class ConcurrentPingStrategy implements IPingStrategy, DisposableBean {

        private final ExecutorService executor = Executors.newFixedThreadPool(20, new NamedThreadFactory("ribbonPing"));

        private static final Logger logger = LoggerFactory.getLogger(ConcurrentPingStrategy.class);

        @Override
        public boolean[] pingServers(IPing ping, Server[] servers) {
            int numCandidates = servers.length;
            // Every slot starts false, so any early return reports all servers as not alive.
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
                // One task per server; each task captures its own server and the shared IPing.
                callables.add(() -> ping.isAlive(server));
            }
            //手动关闭，再使用该executor得返回false
            if (executor.isTerminated()) {
                return results;
            }

            try {
                // Results are copied by position, so results[i] belongs to servers[i] as long as
                // submitTasksBlocking returns them in submission order.
                List<Boolean> ret = ConcurrentUtils.submitTasksBlocking(executor, callables);
                int i = 0;
                for (Boolean b : ret) {
                    results[i++] = b;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored. Since the copy loop never ran, every server is
                // reported as not alive.
                Thread.currentThread().interrupt();
            }
            return results;
        }

        @Override
        public void destroy() throws Exception {
            // shutdown lets queued pings finish but rejects new ones.
            executor.shutdown();
        }
    }


}
