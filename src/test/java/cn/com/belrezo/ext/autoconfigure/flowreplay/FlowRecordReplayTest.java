package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.talrevex.boot.flowreplay.FlowReplayCustomizeSpan;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;
import cn.com.talrevex.catmonitor.CatInstance;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayMockSupport;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayResultBuilder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceLoader;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceResultWriter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayCustomizeFlowReplaySpanPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplaySpringMvcFilter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayResultMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayTimeInitMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.ConcreateReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.RemoteServiceReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.Replayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.SpringMvcReplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.loadbalancer.RestTemplateCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.util.SocketUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Records requests through the auto-configured record filter and customize-span aspect, then
 * replays the use-case set in the same application: the customize span returns its recorded value
 * and the step whose argument changed is reported.
 */
class FlowRecordReplayTest {

    private static final RestTemplate CLIENT = new RestTemplate();

    @Test
    void recordThenReplayReportsTheStepWhoseParametersDiffer() throws Exception {
        HttpServer athena = stubs.athena.AthenaFileServer.start(0, Files.createTempDirectory("athena"));
        Host.athenaPort = athena.getAddress().getPort();
        int port = SocketUtils.findAvailableTcpPort();
        ReplayMockSupport.setOffsetMillis(0);
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class)
                .run("--server.port=" + port, "--spring.main.banner-mode=off", "--eureka.client.enabled=false")) {
            MainApplicationContextHolder._setApplicationContext(context);
            String base = "http://127.0.0.1:" + port;

            assertThat(post(base + "/flow/record", "{\"usecaseSetId\":1,\"maxFileSize\":1048576,\"maxMinutes\":5,"
                    + "\"samplerPercentage\":1.0,\"stackFramesPrefixWhitelist\":[\"cn.com.belrezo\"]}")).contains("\"success\":true");
            assertThat(CLIENT.getForObject(base + "/test/lookup?name=a", String.class)).contains("a-1");
            assertThat(CLIENT.getForObject(base + "/test/text", String.class)).isEqualTo("plain");
            assertThat(context.getBean(RemoteLookupServiceImpl.class).find("b")).containsEntry("value", "b-2");
            post(base + "/flow/record/stop", "{}");
            JSONObject record = await(() -> JSON.parseObject(CLIENT.getForObject(base + "/flow/record/result", String.class)));
            assertThat(record.getJSONObject("data").getIntValue("traceCount")).isEqualTo(2);

            System.setProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY, "replay");
            assertThat(post(base + "/flow/replay", "{\"reportId\":3,\"replayThreadPoolSize\":1,\"usecaseSetUrl\":\""
                    + record.getJSONObject("data").getString("usecaseSetUrl") + "\",\"startTime\":"
                    + record.getJSONObject("data").getLong("startTime") + "}")).contains("\"success\":true");
            assertThat(post(base + "/flow/replay/timeInit", "{\"reportId\":4}")).contains("\"success\":false");
            assertThat(post(base + "/flow/replay/timeInit", "{\"reportId\":3}")).contains("\"success\":true");
            JSONObject replay = await(() -> JSON.parseObject(CLIENT.getForObject(base + "/flow/replay/result?reportId=3", String.class)));
            JSONObject data = replay.getJSONObject("data");
            assertThat(data.getIntValue("successCount")).isEqualTo(2);
            for (Object it : data.getJSONArray("traceResults")) {
                JSONObject trace = (JSONObject) it;
                // the recorded lookup values were returned again, and only the nonce argument of step 1 differs
                assertThat(trace.getJSONArray("responseDiffColumns")).isEmpty();
                assertThat(trace.getJSONArray("stepDiffColumns")).hasSize(1);
                assertThat(trace.getJSONArray("stepDiffColumns").getJSONObject(0))
                        .containsEntry("spanIdx", 1).containsEntry("paramIdx", 1).containsEntry("columnPath", "_value");
            }
        } finally {
            System.clearProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY);
            CatInstance.enable();
            athena.stop(0);
        }
    }

    private static String post(String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return CLIENT.postForObject(url, new org.springframework.http.HttpEntity<>(json, headers), String.class);
    }

    private static JSONObject await(Supplier<JSONObject> result) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            JSONObject json = result.get();
            if (json.getBooleanValue("success")) {
                return json;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no result");
    }

    @Configuration
    @ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
            DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class, JacksonAutoConfiguration.class,
            HttpMessageConvertersAutoConfiguration.class, AopAutoConfiguration.class, FlowReplayAutoConfiguration.class})
    static class Host {

        static int athenaPort;

        @Bean(destroyMethod = "close")
        public CloseableHttpClient httpClient() {
            return HttpClients.createDefault();
        }

        /**
         * Stands for the load balancer: sends the file service calls to the stand-in.
         */
        @Bean
        public RestTemplateCustomizer athenaWebCustomizer() {
            return restTemplate -> restTemplate.getInterceptors().add((request, body, execution) ->
                    execution.execute(new HttpRequestWrapper(request) {
                        @Override
                        public URI getURI() {
                            return UriComponentsBuilder.fromUri(request.getURI()).host("127.0.0.1").port(athenaPort).build(true).toUri();
                        }
                    }, body));
        }

        @Bean
        public LookupService lookupService() {
            return new LookupService();
        }

        @Bean
        public RemoteLookupServiceImpl remoteLookupServiceImpl() {
            return new RemoteLookupServiceImpl(lookupService());
        }

        @Bean
        public LookupController lookupController() {
            return new LookupController(lookupService());
        }

        // the replay beans of FlowReplayAutoConfiguration, without its JVM-wide security manager
        @Bean
        public ReplayMvcEndpoint replayMvcEndpoint() {
            return new ReplayMvcEndpoint();
        }

        @Bean
        public ReplayTimeInitMvcEndpoint replayTimeInitMvcEndpoint() {
            return new ReplayTimeInitMvcEndpoint();
        }

        @Bean
        public ReplayResultMvcEndpoint replayResultMvcEndpoint() {
            return new ReplayResultMvcEndpoint();
        }

        @Bean
        public ReplayTraceLoader replayTraceLoader() {
            return new ReplayTraceLoader();
        }

        @Bean
        public ReplayTraceReplayer replayTraceReplayer() {
            return new ReplayTraceReplayer();
        }

        @Bean
        public ReplayTraceResultWriter replayTraceResultWriter() {
            return new ReplayTraceResultWriter();
        }

        @Bean
        public ReplayResultBuilder replayResultBuilder() {
            return new ReplayResultBuilder();
        }

        @Bean
        public RemoteServiceReplayer remoteServiceReplayer() {
            return new RemoteServiceReplayer();
        }

        @Bean
        public SpringMvcReplayer springMvcReplayer() {
            return new SpringMvcReplayer();
        }

        @Bean
        public Replayer replayer() {
            return new ConcreateReplayer();
        }

        @Bean
        public ReplayCustomizeFlowReplaySpanPlugin replayCustomizeFlowReplaySpanPlugin() {
            return new ReplayCustomizeFlowReplaySpanPlugin();
        }

        @Bean
        public FilterRegistrationBean<ReplaySpringMvcFilter> replaySpringMvcFilter() {
            FilterRegistrationBean<ReplaySpringMvcFilter> registration = new FilterRegistrationBean<>(new ReplaySpringMvcFilter());
            registration.setUrlPatterns(Collections.singletonList("/*"));
            return registration;
        }
    }

    static class LookupService {

        private final AtomicInteger calls = new AtomicInteger();

        @FlowReplayCustomizeSpan
        public String lookup(String name, long nonce) {
            return name + "-" + calls.incrementAndGet();
        }
    }

    @RestController
    static class LookupController {

        private final LookupService lookupService;

        LookupController(LookupService lookupService) {
            this.lookupService = lookupService;
        }

        @GetMapping("/test/lookup")
        public Map<String, Object> lookup(@RequestParam("name") String name) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("value", lookupService.lookup(name, System.nanoTime()));
            return result;
        }

        @GetMapping("/test/text")
        public String text() {
            return "plain";
        }
    }
}
