package cn.com.belrezo.ext.autoconfigure.cloud.netflix;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaAutoServiceRegistrationPostProcessor;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaClientBeanDefinitionRegistryPostProcessor;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.DockerOrVmRibbonServerFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.ServiceGroupRibbonServerListFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.IpAffinityServerListFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.RuntimeRule;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedLeastConnectionRule;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedRandomRule;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedRoundRobinRule;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ReactiveServiceGroupFilter;
import cn.com.belrezo.ext.autoconfigure.initserver.BeanPostProcessorOfSpecified;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupFilter;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupHandler;
import cn.com.talrevex.boot.event.MainContextRefreshedEvent;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.LeastActiveServerListFilter;
import org.apache.http.HttpHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaAutoServiceRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.util.ReflectionTestUtils;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class DiscoveryAndLoadBalancingTest {

    @AfterEach
    void clearGroup() {
        ServiceGroupContext.removeGroupKey();
    }

    private static DiscoveryEnabledServer server(int port, String... metadata) {
        return server("127.0.0.1", port, metadata);
    }

    private static DiscoveryEnabledServer server(String ip, int port, String... metadata) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName("app").setHostName(ip)
                .setIPAddr(ip).setPort(port).setMetadata(map).build();
        return new DiscoveryEnabledServer(info, false);
    }

    @Test
    void serviceGroupFilterPrefersTheCallersGroupThenUngroupedDockerNodes() {
        ServiceGroupRibbonServerListFilter filter = new ServiceGroupRibbonServerListFilter();
        Server blue = server(1, "talrevex.service.group.key", "blue", "run.in.docker", "true");
        Server prod = server(2, "run.in.docker", "true");
        Server vm = server(3);
        List<Server> all = Arrays.asList(blue, prod, vm);

        ServiceGroupContext.setGroupKey("blue");
        assertThat(filter.filter(all, null)).containsExactly(blue);
        // the load balancer key of a gateway request wins over the thread's group
        Map<String, Object> key = Collections.singletonMap("_talrevexServiceGroupKey", "green");
        assertThat(filter.filter(all, key)).containsExactly(prod);
        ServiceGroupContext.removeGroupKey();
        assertThat(filter.filter(all, null)).containsExactly(prod);
        assertThat(filter.filter(Arrays.asList(blue, vm), null)).containsExactly(blue, vm);
        ServiceGroupContext.setGroupKey("dev_ip_127.0.0.1");
        assertThat(filter.filter(all, null)).containsExactly(blue, prod, vm);
    }

    @Test
    void weightedRoundRobinFollowsTheRegisteredWeights() {
        Server heavy = server(1, "weight", "300");
        Server light = server(2, "weight", "100");
        BaseLoadBalancer lb = new BaseLoadBalancer();
        lb.addServers(Arrays.asList(heavy, light));
        heavy.setAlive(true);
        light.setAlive(true);
        WeightedRoundRobinRule rule = new WeightedRoundRobinRule(lb, Collections.emptyList());
        int heavyCount = 0;
        for (int i = 0; i < 400; i++) {
            if (rule.choose(null) == heavy) {
                heavyCount++;
            }
        }
        assertThat(heavyCount).isEqualTo(300);
    }

    @Test
    void servletGroupFilterHoldsTheKeyForTheRequestOnlyAndLetsAHandlerAnswer() throws Exception {
        ServiceGroupFilter filter = new ServiceGroupFilter();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        request.addHeader("_talrevexServiceGroupKey", "blue");
        AtomicReference<String> seen = new AtomicReference<>();
        filter.doFilter(request, new MockHttpServletResponse(), (req, resp) -> seen.set(ServiceGroupContext.getCurrentGroupKey()));
        assertThat(seen.get()).isEqualTo("blue");
        assertThat(ServiceGroupContext.getCurrentGroupKey()).isNull();

        filter.setHandlers(new java.util.ArrayList<>(Collections.singletonList(new ServiceGroupHandler() {
            @Override
            public boolean support(HttpServletRequest request, HttpServletResponse response) {
                return true;
            }

            @Override
            public void doHandler(HttpServletRequest request, HttpServletResponse response) {
                response.setStatus(202);
            }
        })));
        MockHttpServletResponse response = new MockHttpServletResponse();
        seen.set(null);
        filter.doFilter(request, response, (req, resp) -> seen.set("chain"));
        assertThat(response.getStatus()).isEqualTo(202);
        assertThat(seen.get()).isNull();
    }

    @Test
    void registersWhenTheMainContextIsRefreshedAndDeregistersOnClose() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        EurekaServiceRegistry registry = mock(EurekaServiceRegistry.class);
        EurekaRegistration registration = mock(EurekaRegistration.class);
        TalrevexEurekaAutoServiceRegistration autoRegistration = new TalrevexEurekaAutoServiceRegistration(context, registry, registration);

        ApplicationContext child = new GenericApplicationContext();
        autoRegistration.onMainContextRefreshed(new MainContextRefreshedEvent(child));
        verify(registry, never()).register(any(EurekaRegistration.class));

        autoRegistration.onMainContextRefreshed(new MainContextRefreshedEvent(context));
        autoRegistration.onMainContextRefreshed(new MainContextRefreshedEvent(context));
        verify(registry, times(1)).register(registration);
        assertThat(autoRegistration.isRunning()).isTrue();

        autoRegistration.onContextClosed(new ContextClosedEvent(context));
        verify(registry).deregister(registration);
        assertThat(autoRegistration.isRunning()).isFalse();
        context.close();
    }

    @Test
    void officialAutoRegistrationIsKeptFromStartingByItself() {
        EurekaAutoServiceRegistration official = new EurekaAutoServiceRegistration(new GenericApplicationContext(),
                mock(EurekaServiceRegistry.class), mock(EurekaRegistration.class));
        Object processed = new EurekaAutoServiceRegistrationPostProcessor().postProcessAfterInitialization(official, "eurekaAutoServiceRegistration");
        assertThat(official.isAutoStartup()).isTrue();
        assertThat(((EurekaAutoServiceRegistration) processed).isAutoStartup()).isFalse();
    }

    @Test
    void runtimeRuleNarrowsThroughTheFiltersAndSwitchesTypeOnRefresh() {
        Server docker = server(1, "run.in.docker", "true");
        Server vm = server(2, "run.in.docker", "false");
        Server unmarked = server(3);
        BaseLoadBalancer lb = new BaseLoadBalancer();
        lb.addServers(Arrays.asList(docker, vm, unmarked));
        Arrays.asList(docker, vm, unmarked).forEach(s -> s.setAlive(true));
        GenericApplicationContext context = new GenericApplicationContext();
        MockEnvironment env = new MockEnvironment().withProperty("talrevex.ribbon.loadbalance.type", "weightedRandom");
        context.setEnvironment(env);

        RuntimeRule rule = new RuntimeRule();
        rule.applicationContext = context;
        rule.setRibbonServerListFilters(Collections.singletonList(new DockerOrVmRibbonServerFilter(false)));
        rule.init();
        rule.setLoadBalancer(lb);
        assertThat(ReflectionTestUtils.getField(rule, "delegate")).isInstanceOf(WeightedRandomRule.class);
        for (int i = 0; i < 30; i++) {
            assertThat(rule.choose(null)).isIn(vm, unmarked);
        }
        // a docker caller keeps to docker servers, and with none left it falls back to the whole list
        DockerOrVmRibbonServerFilter inDocker = new DockerOrVmRibbonServerFilter(true);
        assertThat(inDocker.filter(Arrays.asList(docker, vm, unmarked), null)).containsExactly(docker);
        assertThat(inDocker.filter(Arrays.asList(vm, unmarked), null)).containsExactly(vm, unmarked);

        env.setProperty("talrevex.ribbon.loadbalance.type", "leastactive");
        rule.onApplicationEvent(new EnvironmentChangeEvent(context, Collections.singleton("other.key")));
        assertThat(ReflectionTestUtils.getField(rule, "delegate")).isInstanceOf(WeightedRandomRule.class);
        rule.onApplicationEvent(new EnvironmentChangeEvent(context, Collections.singleton("talrevex.ribbon.loadbalance.type")));
        assertThat(ReflectionTestUtils.getField(rule, "delegate")).isInstanceOf(WeightedLeastConnectionRule.class);
        assertThat(rule.choose(null)).isIn(vm, unmarked);
    }

    @Test
    void ipAffinityKeepsTheCallersHostAndSubnetOnlyWhenSwitchedOn() {
        String local = NetUtils.getLocalIp();
        String subnet = local.substring(0, local.lastIndexOf('.'));
        Server same = server(local, 1);
        Server near = server(subnet + (local.endsWith(".7") ? ".8" : ".7"), 1);
        Server far = server("198.51.100.9", 1);
        IpAffinityServerListFilter filter = new IpAffinityServerListFilter();
        List<Server> all = Arrays.asList(same, near, far);
        assertThat(filter.filter(all, null)).isSameAs(all);
        ReflectionTestUtils.setField(filter, "ipAffinityEnabled", true);
        assertThat(filter.filter(all, null)).containsExactly(same, near);
        assertThat(filter.filter(Collections.singletonList(far), null)).containsExactly(far);
    }

    @Test
    void leastActiveDropsServersHoldingManyMoreLeasedConnections() throws Exception {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setDefaultMaxPerRoute(10);
        LeastActiveServerListFilter filter = new LeastActiveServerListFilter();
        filter.setHttpClient(HttpClients.custom().setConnectionManager(cm).build());
        Server busy = server(1);
        Server idle = server(2);
        List<Server> all = Arrays.asList(busy, idle);
        HttpRoute route = new HttpRoute(new HttpHost("127.0.0.1", 1, "http"));
        for (int i = 0; i < 6; i++) {
            cm.requestConnection(route, null).get(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertThat(filter.filter(all, null)).isSameAs(all);
        ReflectionTestUtils.setField(filter, "loadBalanceType", "leastactive");
        assertThat(filter.filter(all, null)).containsExactly(idle);
        cm.shutdown();
    }

    @Test
    void instanceMetadataIsFilledFromTheRegistersWhenTheInstanceConfigIsCreated() {
        new ApplicationContextRunner()
                .withPropertyValues("run.in.docker=true", "talrevex.service.group.key=blue")
                .withBean(BeanPostProcessorOfSpecified.class)
                .withUserConfiguration(DiscoveryMetadataAutoConfiguration.class)
                .withBean(EurekaInstanceConfigBean.class, () -> new EurekaInstanceConfigBean(new InetUtils(new InetUtilsProperties())))
                .run(context -> {
                    Map<String, String> metadata = context.getBean(EurekaInstanceConfigBean.class).getMetadataMap();
                    assertThat(metadata).containsEntry("run.in.docker", "true").containsEntry("weight", "100")
                            .containsEntry("talrevex.service.group.key", "blue").containsKey("serverStartUpTime");
                });
    }

    @Test
    void eurekaClientScopeIsLeftAloneOnAnotherSpringCloudVersion() {
        GenericApplicationContext registry = new GenericApplicationContext();
        RootBeanDefinition definition = new RootBeanDefinition(Object.class);
        definition.setScope("refresh");
        registry.registerBeanDefinition("eurekaClient", definition);
        new EurekaClientBeanDefinitionRegistryPostProcessor().postProcessBeanDefinitionRegistry(registry);
        assertThat(registry.getBeanDefinition("eurekaClient").getScope()).isEqualTo("refresh");
    }

    @Test
    void reactiveGroupFilterHandsTheRequestsGroupToTheLoadBalancer() {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/x").header("_talrevexServiceGroupKey", "blue"));
        new ReactiveServiceGroupFilter().filter(exchange, e -> Mono.empty()).block();
        Map<String, Object> key = exchange.getAttribute("_loadBalancerKeyAttr");
        assertThat(key).containsEntry("_talrevexServiceGroupKey", "blue");
        MockServerWebExchange plain = MockServerWebExchange.from(MockServerHttpRequest.get("/x"));
        new ReactiveServiceGroupFilter().filter(plain, e -> Mono.empty()).block();
        assertThat((Object) plain.getAttribute("_loadBalancerKeyAttr")).isNull();
    }
}
