package cn.com.belrezo.ext.autoconfigure.cloud.netflix;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaAutoServiceRegistrationPostProcessor;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.ServiceGroupRibbonServerListFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.WeightedRoundRobinRule;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaAutoServiceRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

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
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName("app").setHostName("127.0.0.1")
                .setIPAddr("127.0.0.1").setPort(port).setMetadata(map).build();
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
}
