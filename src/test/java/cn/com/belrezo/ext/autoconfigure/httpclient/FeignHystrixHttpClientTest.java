/*
 * Integration tests for the HTTP client and Feign/Hystrix setup and for request batching. The
 * first test starts Host as a web server and calls it back through StockClient. It checks the
 * headers a Feign call carries, how error statuses become FeignClientException, the circuit
 * breaker endpoint, the SSRF guard on injected HttpClients, a call by indexed query parameters,
 * and the servlet class behind the Hystrix stream. The second test runs Stock with the batch
 * interceptor. It checks that concurrent calls to a @MergeRequest method are answered from batched
 * findAll calls.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import cn.com.belrezo.ext.autoconfigure.batch.BatchHandler;
import cn.com.belrezo.ext.autoconfigure.batch.BatchProperties;
import cn.com.belrezo.ext.autoconfigure.batch.MergeRequest;
import cn.com.belrezo.ext.autoconfigure.batch.ReqBucket;
import cn.com.belrezo.ext.autoconfigure.batch.ReqInterceptor;
import cn.com.belrezo.ext.autoconfigure.batch.ReqPacker;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.CustomRequestInterceptor;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.TalrevexFeignProperties;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix.CircuitBreakerEndpoint;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignClientException;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix.HystrixFeignConfiguration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix.ThreadSafeHystrixMetricsStreamServlet;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;
import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;

import com.netflix.hystrix.strategy.HystrixPlugins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.actuate.autoconfigure.endpoint.EndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.server.ManagementContextAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.servlet.ServletManagementContextAutoConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.cloud.client.circuitbreaker.EnableCircuitBreaker;
import org.springframework.cloud.netflix.hystrix.HystrixAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.openfeign.CustomFeignClientsRegistrar;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.ribbon.FeignRibbonClientAutoConfiguration;
import org.springframework.cloud.sleuth.autoconfig.TraceAutoConfiguration;
import org.springframework.cloud.sleuth.instrument.web.TraceHttpAutoConfiguration;
import org.springframework.cloud.sleuth.instrument.web.client.feign.TraceFeignClientAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class FeignHystrixHttpClientTest {

    /**
     * local.server.port is resolved once the server has its random port, so the client calls this
     * same app. The Hystrix thread timeout for its commands is set to 20000 ms.
     */
    @FeignClient(name = "stock", url = "http://127.0.0.1:${local.server.port}")
    @FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "20000")
    public interface StockClient {
        @GetMapping("/seen")
        String seen();

        @GetMapping("/conflict")
        String conflict();

        @GetMapping("/outage")
        String outage();
    }

    /**
     * Host implements this and serves reserve on /reserve, which the test calls with _p0 and _p1
     * query parameters.
     */
    @AdvancedFeignClient("stock-app")
    public interface RemoteStock {
        String reserve(List<Long> ids, String note);
    }

    /**
     * The qualifier on the second field selects a client that may reach the inside network; the
     * plain field gets the guarded one.
     */
    public static class Caller {
        @Autowired
        HttpClient guarded;

        @Autowired
        @CanAccessInsideNetwork
        HttpClient trusted;
    }

    @RestController
    @EnableCircuitBreaker
    @EnableFeignClients(clients = StockClient.class)
    @Import({CustomFeignClientsRegistrar.class, Caller.class})
    @ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
            WebMvcAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class, EndpointAutoConfiguration.class,
            WebEndpointAutoConfiguration.class, ManagementContextAutoConfiguration.class, ServletManagementContextAutoConfiguration.class,
            HystrixAutoConfiguration.class, TraceAutoConfiguration.class, TraceHttpAutoConfiguration.class,
            TraceFeignClientAutoConfiguration.class, RibbonAutoConfiguration.class, FeignAutoConfiguration.class, FeignRibbonClientAutoConfiguration.class,
            InitServerAutoConfiguration.class, HystrixFeignConfiguration.class, HttpClientAutoConfiguration.class,
            TalrevexFeignProperties.class, CustomRequestInterceptor.class})
    public static class Host implements RemoteStock {
        // Echoes five request headers, each followed by '|'; a missing header is written as null.
        @GetMapping("/seen")
        public String seen(HttpServletRequest request) {
            StringBuilder seen = new StringBuilder();
            for (String header : new String[]{"User-Agent", "X-Rpc", "X-Rpc-Client", "X-Rpc-Server", "_talrevexServiceGroupKey"}) {
                seen.append(request.getHeader(header)).append('|');
            }
            return seen.toString();
        }

        // A 409 with a JSON body naming an exception class and message, both of which the Feign
        // error should carry.
        @GetMapping("/conflict")
        public ResponseEntity<String> conflict() {
            return ResponseEntity.status(409).header("Content-Type", "application/json")
                    .body("{\"exception\":\"java.lang.IllegalStateException\",\"message\":\"taken\"}");
        }

        // Redirects to /seen on this same server's local address.
        @GetMapping("/moved")
        public ResponseEntity<String> moved(HttpServletRequest request) {
            return ResponseEntity.status(302).header("Location", "http://127.0.0.1:" + request.getLocalPort() + "/seen").build();
        }

        @GetMapping("/outage")
        public ResponseEntity<String> outage() {
            return ResponseEntity.status(502).header("Content-Type", "text/html").body("<html><body>Bad Gateway</body></html>");
        }

        // Returns note followed by the list text, so "rush" and [1, 2] give rush[1, 2].
        @Override
        @GetMapping("/reserve")
        public String reserve(List<Long> ids, String note) {
            return note + ids;
        }
    }

    @Test
    void feignCallsGoThroughTheCustomFactoryBeanAndTheSharedHttpClient() throws Exception {
        // Hystrix keeps its plug-ins in static state: one that a host started earlier in this JVM registered would
        // wrap the commands with that host's closed context
        HystrixPlugins.reset();
        // The application name shop becomes the calling side in the headers and the top key of the
        // circuit breaker view. Exposing hystrix.stream makes the stream servlet get registered.
        try (ServletWebServerApplicationContext context = (ServletWebServerApplicationContext) SpringApplication.run(Host.class,
                "--server.port=0", "--spring.application.name=shop", "--feign.hystrix.enabled=true",
                "--management.endpoints.web.exposure.include=hystrix.stream")) {
            String local = "http://127.0.0.1:" + context.getWebServer().getPort();
            StockClient client = context.getBean(StockClient.class);
            // The group key set here is expected back in the _talrevexServiceGroupKey header; it
            // is removed in finally whatever the call does.
            ServiceGroupContext.setGroupKey("blue");
            try {
                // Worked through: User-Agent starts with Mozilla/5.0, X-Rpc is true, X-Rpc-Client
                // is shop, X-Rpc-Server is the client name stock, and the group is blue.
                assertThat(client.seen()).startsWith("Mozilla/5.0").endsWith("|true|shop|stock|blue|");
            } finally {
                ServiceGroupContext.removeGroupKey();
            }
            assertThat(CustomFeignClientsRegistrar.getEnabledFeignClientNames()).contains("stock");
            // The thrown exception has FeignClientException as its cause; its message carries the
            // status and the exception class read from the JSON body.
            assertThatThrownBy(client::conflict).satisfies(e -> assertThat(e.getCause()).isInstanceOf(FeignClientException.class)
                    .hasMessageContaining("status 409").hasMessageContaining("IllegalStateException"));
            // An HTML error body still yields FeignClientException with the status.
            assertThatThrownBy(client::outage).satisfies(e -> assertThat(e.getCause()).isInstanceOf(FeignClientException.class)
                    .hasMessageContaining("status 502"));
            // The endpoint's map is keyed by application, then client name, then command key.
            Map<String, Object> shown = context.getBean(CircuitBreakerEndpoint.class).invoke();
            assertThat((Map<String, Object>) ((Map<String, Object>) shown.get("shop")).get("stock")).containsKey("StockClient#seen()");

            // SSRF guard: an injected client refuses the inside network unless the field allows it
            Caller caller = context.getBean(Caller.class);
            assertThatThrownBy(() -> caller.guarded.execute(new HttpGet(local + "/seen"))).hasMessageContaining("SSRF");
            // ... also where an outside address, reached here through a proxy, redirects there
            HttpGet moved = new HttpGet("http://203.0.113.7/moved");
            moved.setConfig(RequestConfig.custom().setProxy(new HttpHost("127.0.0.1", context.getWebServer().getPort())).build());
            assertThatThrownBy(() -> caller.guarded.execute(moved)).hasStackTraceContaining("SSRF");
            // The trusted client reaches the same local URL.
            assertThat(EntityUtils.toString(caller.trusted.execute(new HttpGet(local + "/seen")).getEntity())).contains("Mozilla");
            // Nothing is expected to listen on port 1, and the trusted client passes the
            // IOException through.
            assertThatThrownBy(() -> caller.trusted.execute(new HttpGet("http://127.0.0.1:1/"))).isInstanceOf(IOException.class);

            // The template fills in the JSON values [1,2] and "rush", which Host reads as a List
            // of Long and a String.
            assertThat(new RestTemplate().getForObject(local + "/reserve?_p0={ids}&_p1={note}", String.class, "[1,2]", "\"rush\""))
                    .isEqualTo("rush[1, 2]");
            assertThat(context.getServletContext().getServletRegistration("hystrix.stream-actuator-endpoint").getClassName())
                    .isEqualTo(ThreadSafeHystrixMetricsStreamServlet.class.getName());
        }
    }

    /**
     * batches records each argument list given to findAll. A CopyOnWriteArrayList is used because
     * batch threads add to it while the test reads it.
     */
    public static class Stock {
        final List<List<String>> batches = new CopyOnWriteArrayList<>();

        /**
         * Returns single so the result shows whether a call ran alone or was answered by findAll
         * through the merge.
         */
        @MergeRequest(method = "findAll", timeout = 2000)
        public String find(String id) {
            return "single " + id;
        }

        public List<List<String>> getBatches() {
            return batches;
        }

        /**
         * Throws for bad before recording anything; otherwise records the batch and returns one
         * merged result per id, in the order of ids.
         */
        public List<String> findAll(List<String> ids) {
            if (ids.contains("bad")) {
                throw new IllegalStateException("bad id");
            }
            batches.add(ids);
            List<String> ret = new ArrayList<>();
            ids.forEach(id -> ret.add("merged " + id));
            return ret;
        }
    }

    @Test
    void mergedRequestsGetTheirOwnResultsFromOneBatchCall() {
        // Batching is on with a pool size of 2.
        new ApplicationContextRunner().withPropertyValues("talrevex.batch.enable=true", "talrevex.batch.poolsize=2")
                .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, ConfigurationPropertiesAutoConfiguration.class,
                        BatchProperties.class, ReqBucket.class, BatchHandler.class, ReqPacker.class, ReqInterceptor.class))
                .withBean(Stock.class).run(context -> {
                    Stock stock = context.getBean(Stock.class);
                    List<CompletableFuture<String>> calls = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        String id = "id" + i;
                        // Five calls run at once on the common pool so they can be merged.
                        calls.add(CompletableFuture.supplyAsync(() -> stock.find(id)));
                    }
                    // a call that finds the queue's oldest request waiting too long runs on its own
                    int merged = 0;
                    for (int i = 0; i < 5; i++) {
                        assertThat(calls.get(i).get()).isIn("merged id" + i, "single id" + i);
                        merged += calls.get(i).get().startsWith("merged") ? 1 : 0;
                    }
                    // The ids counted over all recorded batches equal the merged answers, and at
                    // least one call was merged.
                    assertThat(stock.getBatches().stream().mapToInt(List::size).sum()).isEqualTo(merged).isPositive();
                    // a failed batch throws its exception to each caller
                    assertThatThrownBy(() -> stock.find("bad")).hasRootCauseMessage("bad id");
                });
    }
}
