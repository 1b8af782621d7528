/*
 * Starts one web application, Host, against a fake Eureka server built on the JDK HttpServer. The
 * fake server serves a registry of "stock" instances on each GET and records each POST body as a
 * registration. The tests check the registration's metadata, the EurekaInstanceChangedEvent that
 * follows a registry change, and the custom Ribbon rule's choice by service group, IP affinity,
 * weight and least active connections, plus the reactive group filter. All state is static and
 * shared: tests change apps or an instance's status, and the client sees the change on its next
 * one-second full fetch, so checks poll with await.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaClientPostProcessorAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaInstanceChangedEvent;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.RibbonCustomAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ReactiveServiceGroupFilter;
import cn.com.belrezo.ext.autoconfigure.httpclient.HttpClientAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;
import cn.com.talrevex.boot.utils.NetUtils;

import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInfo;
import com.netflix.discovery.converters.EurekaJacksonCodec;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.loadbalancer.ILoadBalancer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.cloud.autoconfigure.RefreshAutoConfiguration;
import org.springframework.cloud.commons.util.UtilAutoConfiguration;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration;
import org.springframework.cloud.netflix.eureka.config.DiscoveryClientOptionalArgsConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.netflix.ribbon.eureka.RibbonEurekaAutoConfiguration;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

/**
 * The host registers with a Eureka server played by an HTTP server here and reads the instances of "stock" from it.
 */
class DiscoveryAndLoadBalancingTest {

    /**
     * This host's own address; stock instances registered with it are the ones expected to be
     * chosen once IP affinity is on.
     */
    static final String LOCAL = NetUtils.getLocalIp();
    /**
     * Both lists are written from other threads (the fake server's handler and the event listener)
     * and read by the test thread, so they are copy-on-write.
     */
    static final List<String> registrations = new CopyOnWriteArrayList<>();
    static final List<Set<String>> changes = new CopyOnWriteArrayList<>();
    /**
     * The registry the fake server serializes for every GET, so changes to these objects show on
     * the client's next fetch.
     */
    static final Application stock = new Application("STOCK");
    static final Applications apps = new Applications();
    /**
     * Kept so a test can change its status and cause a registry change.
     */
    static InstanceInfo far;
    static HttpServer eureka;
    // they accept no connection, so a request to them holds its pooled connection
    static ServerSocket busyA;
    static ServerSocket busyB;
    static ServletWebServerApplicationContext context;

    /**
     * The application under test: one REST controller plus the imported auto-configurations.
     * /chosen asks the stock load balancer for a server while an HTTP request is being handled, so
     * the request's group header can take part in the choice.
     */
    @RestController
    @ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
            WebMvcAutoConfiguration.class, UtilAutoConfiguration.class, RefreshAutoConfiguration.class, DiscoveryClientOptionalArgsConfiguration.class,
            EurekaClientAutoConfiguration.class,
            RibbonAutoConfiguration.class, RibbonEurekaAutoConfiguration.class, InitServerAutoConfiguration.class,
            EurekaClientPostProcessorAutoConfiguration.class, DiscoveryMetadataAutoConfiguration.class, RibbonCustomAutoConfiguration.class,
            HttpClientAutoConfiguration.class, ServiceGroupAutoConfiguration.class})
    public static class Host {
        @Autowired
        SpringClientFactory clients;

        @GetMapping("/chosen")
        public String chosen() {
            // A null key; the rule has to decide from its own context.
            return clients.getLoadBalancer("stock").chooseServer(null).getHostPort();
        }

        // Records the application names each change event reports.
        @EventListener
        public void changed(EurekaInstanceChangedEvent event) {
            changes.add(event.getAppNames());
        }
    }

    /**
     * Builds a STOCK instance with id "ip:port", VIP address "stock" and run.in.docker=true. Extra
     * metadata comes as alternating keys and values, so instance(LOCAL, 2,
     * "talrevex.service.group.key", "blue") gives the map {run.in.docker=true,
     * talrevex.service.group.key=blue}; an odd count throws at metadata[i + 1]. The instance is
     * added to stock as a side effect.
     */
    private static InstanceInfo instance(String ip, int port, String... metadata) {
        Map<String, String> map = new HashMap<>();
        map.put("run.in.docker", "true");
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName("STOCK").setInstanceId(ip + ":" + port).setHostName(ip)
                .setIPAddr(ip).setPort(port).setVIPAddress("stock").setMetadata(map)
                .setDataCenterInfo(new MyDataCenterInfo(DataCenterInfo.Name.MyOwn)).build();
        stock.addInstance(info);
        return info;
    }

    /**
     * Checks up to 200 times, 100 ms apart (about 20 seconds), then returns one last evaluation
     * for the caller to assert.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free port.
        busyA = new ServerSocket(0);
        busyB = new ServerSocket(0);
        // Four instances: busyA with weight 300, busyB with none set, one in group "blue" on port
        // 2, and far on another address. The /chosen test only reports the blue instance's host
        // and port and opens no connection to it.
        instance(LOCAL, busyA.getLocalPort(), "weight", "300");
        instance(LOCAL, busyB.getLocalPort());
        instance(LOCAL, 2, "talrevex.service.group.key", "blue");
        far = instance("198.51.100.9", 1);
        apps.addApplication(stock);
        // Bound to loopback on a free port; its port goes into defaultZone below.
        eureka = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        eureka.createContext("/eureka/", exchange -> {
            String method = exchange.getRequestMethod();
            // Each GET gets the whole registry as JSON from Eureka's Jackson codec. A POST, the
            // registration, is recorded and answered 204 with no body; a length of -1 tells
            // HttpExchange there is no body. Any other method gets 200 with an empty body.
            byte[] body = "GET".equals(method) ? EurekaJacksonCodec.getInstance().writeToString(apps).getBytes(StandardCharsets.UTF_8) : new byte[0];
            if ("POST".equals(method)) {
                registrations.add(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders("POST".equals(method) ? 204 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        eureka.start();
        // Hystrix plug-ins are static: one left by a host started earlier in this JVM would wrap the HTTP client's commands
        HystrixPlugins.reset();
        // A free web port, application name "shop", a registry fetch every second with deltas off
        // so every fetch is full, the custom RuntimeRule for the stock client, and IP affinity
        // turned on.
        context = (ServletWebServerApplicationContext) SpringApplication.run(Host.class, "--server.port=0", "--spring.application.name=shop",
                "--run.in.docker=true", "--eureka.client.service-url.defaultZone=http://127.0.0.1:" + eureka.getAddress().getPort() + "/eureka/",
                "--eureka.client.registry-fetch-interval-seconds=1", "--eureka.client.disable-delta=true", "--eureka.client.refresh.enable=false",
                "--stock.ribbon.NFLoadBalancerRuleClassName=cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer.RuntimeRule",
                "--talrevex.ribbon.loadbalance.ip.affinity.enabled=true");
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        eureka.stop(0);
        busyA.close();
        busyB.close();
    }

    /**
     * The first registration must carry the app name, a weight of 100 although none is configured
     * here, run.in.docker and serverStartUpTime.
     */
    @Test
    void registersWithItsMetadataOnceStarted() throws Exception {
        assertThat(await(() -> !registrations.isEmpty())).isTrue();
        assertThat(registrations.get(0)).contains("\"app\":\"SHOP\"", "\"weight\":\"100\"", "\"run.in.docker\":\"true\"", "serverStartUpTime");
    }

    @Test
    void registryRefreshAnnouncesTheApplicationsWhoseInstancesChanged() throws Exception {
        // The first event is awaited and cleared, so only the status change below can cause the
        // next one.
        assertThat(await(() -> !changes.isEmpty())).isTrue();
        changes.clear();
        far.setStatus(InstanceInfo.InstanceStatus.OUT_OF_SERVICE);
        assertThat(await(() -> !changes.isEmpty())).isTrue();
        // The next change must name STOCK alone.
        assertThat(changes.get(0)).containsExactly("STOCK");
    }

    /**
     * Adding CART must produce an event naming it, and removing it must produce a second one, so
     * the count reaches 2.
     */
    @Test
    void registryRefreshAnnouncesAnApplicationWhoseInstancesAllLeft() throws Exception {
        Application cart = new Application("CART");
        cart.addInstance(InstanceInfo.Builder.newBuilder().setAppName("CART").setInstanceId(LOCAL + ":3").setHostName(LOCAL).setIPAddr(LOCAL)
                .setPort(3).setVIPAddress("cart").setDataCenterInfo(new MyDataCenterInfo(DataCenterInfo.Name.MyOwn)).build());
        apps.addApplication(cart);
        assertThat(await(() -> changes.stream().anyMatch(names -> names.contains("CART")))).isTrue();
        apps.removeApplication(cart);
        assertThat(await(() -> changes.stream().filter(names -> names.contains("CART")).count() == 2)).isTrue();
    }

    @Test
    void chosenServerFollowsGroupIpAffinityWeightsAndLeastActiveConnections() throws Exception {
        HttpHeaders blue = new HttpHeaders();
        blue.set("_talrevexServiceGroupKey", "blue");
        String url = "http://127.0.0.1:" + context.getWebServer().getPort() + "/chosen";
        // With the blue group header, only the blue instance on port 2 may be chosen.
        assertThat(new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(blue), String.class).getBody()).isEqualTo(LOCAL + ":2");

        // without a group (none on this thread): the ungrouped instances on this host's network, by their weights; the
        // load balancer reads its server list again a second after it is made
        Thread.sleep(1500);
        // Clears any group left on the test thread, so the choice below is ungrouped.
        ServiceGroupContext.removeGroupKey();
        ILoadBalancer lb = context.getBean(SpringClientFactory.class).getLoadBalancer("stock");
        // Exact counts over 400 picks: 300 for busyA and 100 for busyB, following their weights.
        // The blue and far instances must never be chosen.
        assertThat(choose(lb, 400)).containsOnly(entry(LOCAL + ":" + busyA.getLocalPort(), 300), entry(LOCAL + ":" + busyB.getLocalPort(), 100));

        // Switches the balance type while the application runs: the property is applied, then an
        // EnvironmentChangeEvent names it.
        TestPropertyValues.of("talrevex.ribbon.loadbalance.type=leastactive").applyTo(context);
        context.publishEvent(new EnvironmentChangeEvent(context, Collections.singleton("talrevex.ribbon.loadbalance.type")));
        String first = lb.chooseServer(null).getHostPort();
        // With no connection busy, 100 picks must all land on the same server.
        assertThat(choose(lb, 100)).containsOnlyKeys(first);
        HttpClient client = context.getBean("apacheHttpClient", HttpClient.class);
        ExecutorService callers = Executors.newFixedThreadPool(6);
        for (int i = 0; i < 6; i++) {
            // Six requests through the application's pooled Apache client go to the chosen server,
            // which never accepts, so they stay open and count as active connections.
            callers.submit(() -> client.execute(new HttpGet("http://" + first + "/")));
        }
        // Once those connections are active, the rule must move away from the busy server and keep
        // away from it over 100 picks.
        assertThat(await(() -> !first.equals(lb.chooseServer(null).getHostPort()))).isTrue();
        assertThat(choose(lb, 100)).doesNotContainKey(first);
        callers.shutdownNow();
    }

    /**
     * Counts the picks per host:port; with times 3 and picks A, B, A the result is {A=2, B=1}.
     */
    private static Map<String, Integer> choose(ILoadBalancer lb, int times) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < times; i++) {
            counts.merge(lb.chooseServer(null).getHostPort(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * With only ServiceGroupAutoConfiguration loaded, the reactive filter must copy the request's
     * group header into the map stored under the "_loadBalancerKeyAttr" exchange attribute; the
     * rest of the chain does nothing.
     */
    @Test
    void reactiveGroupFilterHandsTheRequestsGroupToTheLoadBalancer() {
        new ReactiveWebApplicationContextRunner().withConfiguration(AutoConfigurations.of(ServiceGroupAutoConfiguration.class)).run(reactive -> {
            MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/x").header("_talrevexServiceGroupKey", "blue"));
            reactive.getBean(ReactiveServiceGroupFilter.class).filter(exchange, e -> Mono.empty()).block();
            assertThat((Map<String, Object>) exchange.getAttribute("_loadBalancerKeyAttr")).containsEntry("_talrevexServiceGroupKey", "blue");
        });
    }
}
