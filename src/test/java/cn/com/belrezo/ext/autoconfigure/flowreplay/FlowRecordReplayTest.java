/*
 * End-to-end test of flow recording and replay across two processes. Host first runs in this JVM
 * with recording on. It serves a lookup, a send and an RPC-style entry call, plus calls that must
 * not be recorded, then stops and reports the recorded use-case set. A second JVM is launched with
 * the same class path, the same JVM arguments and the replay property, and is asked to replay that
 * set. Both instances reach AthenaFileServer, from the stubs package, through --athena.port. The
 * test then checks the replay counts and which step arguments differ.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.talrevex.boot.flowreplay.FlowReplayCustomizeSpan;
import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.RestTemplateCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.SocketUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Records requests on a normal instance and replays the use-case set on a replay instance: a second
 * JVM started with -Dtalrevex.flowreplay.env=replay, since a replay instance installs a JVM-wide
 * security manager and clock.
 */
class FlowRecordReplayTest {

    /**
     * The default RestTemplate throws RestClientException on refused connections and error
     * statuses, which await relies on while the replay instance starts.
     */
    private static final RestTemplate CLIENT = new RestTemplate();

    @Test
    void aReplayInstanceAnswersTheRecordedStepsAndReportsTheArgumentThatDiffers() throws Exception {
        // Port 0 lets the server pick a free port; that port is handed to both instances as
        // --athena.port.
        HttpServer athena = stubs.athena.AthenaFileServer.start(0, Files.createTempDirectory("athena"));
        String athenaPort = "--athena.port=" + athena.getAddress().getPort();
        // Both ports are chosen up front because the replay instance runs in another process and
        // its URL must be known before it starts.
        int port = SocketUtils.findAvailableTcpPort(), replayPort = SocketUtils.findAvailableTcpPort();
        String base = "http://127.0.0.1:" + port, replayBase = "http://127.0.0.1:" + replayPort;
        JSONObject record;
        try (ConfigurableApplicationContext context = SpringApplication.run(Host.class, "--server.port=" + port, athenaPort)) {
            // Starts recording use-case set 1, limited to 1048576 bytes of file and 5 minutes,
            // with stack frames kept only for the given package prefix.
            assertThat(post(base + "/flow/record", "{\"usecaseSetId\":1,\"maxFileSize\":1048576,\"maxMinutes\":5,"
                    + "\"samplerPercentage\":1.0,\"stackFramesPrefixWhitelist\":[\"cn.com.belrezo\"]}")).contains("\"success\":true");
            // a-1 because this is the first call on the LookupService counter.
            assertThat(CLIENT.getForObject(base + "/test/lookup?name=a", String.class)).contains("a-1");
            assertThat(CLIENT.getForObject(base + "/test/send", String.class)).contains("msg-");
            // b-2 because the remote service shares the controller's LookupService, so its counter
            // is already at 1.
            assertThat(context.getBean(RemoteLookupServiceImpl.class).find("b")).containsEntry("value", "b-2");
            // not recorded: a remote call that failed
            assertThatThrownBy(() -> context.getBean(RemoteLookupServiceImpl.class).find("")).isInstanceOf(IllegalArgumentException.class);
            // not recorded: an RPC request (recorded on the RPC side) and an upload
            HttpHeaders rpc = new HttpHeaders();
            // The existing comment above names this header as the mark of an RPC request, which is
            // skipped here.
            rpc.set("X-Rpc", "true");
            CLIENT.exchange(base + "/test/lookup?name=c", HttpMethod.GET, new HttpEntity<>(rpc), String.class);
            LinkedMultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
            // A map holding a resource makes RestTemplate send multipart/form-data, which is the
            // upload case.
            upload.add("file", new ByteArrayResource("x".getBytes()));
            CLIENT.postForObject(base + "/test/lookup?name=d", upload, String.class);
            // Recording is stopped first; the result then becomes available later, so it is polled
            // until it reports success.
            post(base + "/flow/record/stop", "{}");
            record = JSON.parseObject(await(() -> CLIENT.getForObject(base + "/flow/record/result", String.class), "\"success\":true"))
                    .getJSONObject("data");
            // Three traces: lookup a, the send, and find("b").
            assertThat(record.getIntValue("traceCount")).isEqualTo(3);
        }

        // Rebuilds a java command from this JVM's home and class path so the replay instance loads
        // the same classes.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        // Carries this JVM's own options over to the child.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // The replay property goes before the main class so it becomes a JVM system property; the
        // Spring arguments follow the class name.
        command.addAll(Arrays.asList("-D" + FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY + "=replay", Host.class.getName(),
                "--server.port=" + replayPort, athenaPort));
        // Output goes to a log file, so the child can never block on a full pipe and its log can
        // be read after a failure.
        Process replayInstance = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/replay-instance.log")).start();
        try {
            // a refused start leaves the replay instance ready for a correct one
            await(() -> post(replayBase + "/flow/replay", "{\"reportId\":3,\"replayThreadPoolSize\":1}"), "\"success\":false");
            // Report 3 is started with the use-case set URL and start time taken from the record
            // result; the calls below refer to this report id.
            assertThat(post(replayBase + "/flow/replay", "{\"reportId\":3,\"replayThreadPoolSize\":1,\"usecaseSetUrl\":\""
                    + record.getString("usecaseSetUrl") + "\",\"startTime\":" + record.getLong("startTime") + "}")).contains("\"success\":true");
            // timeInit for a report other than the running one (4) is refused; 3 matches and is
            // accepted.
            assertThat(post(replayBase + "/flow/replay/timeInit", "{\"reportId\":4}")).contains("\"success\":false");
            assertThat(post(replayBase + "/flow/replay/timeInit", "{\"reportId\":3}")).contains("\"success\":true");
            // The replay runs in the background, so its result is polled until it reports success.
            JSONObject data = JSON.parseObject(await(() -> CLIENT.getForObject(replayBase + "/flow/replay/result?reportId=3", String.class),
                    "\"success\":true")).getJSONObject("data");
            // All three recorded traces were replayed and each one passed.
            assertThat(data.getIntValue("totalCount")).isEqualTo(3);
            assertThat(data.getIntValue("successCount")).isEqualTo(3);
            // the end time is read from the real clock, not from the replayed one
            assertThat(data.getLongValue("endTime")).isGreaterThanOrEqualTo(data.getLongValue("startTime"));
            List<Object> stepDiffColumns = new ArrayList<>();
            for (Object it : data.getJSONArray("traceResults")) {
                // the recorded lookup values and send result were returned again
                assertThat(((JSONObject) it).getJSONArray("responseDiffColumns")).isEmpty();
                // The lookup traces for a and b pass System.nanoTime() as the nonce, so that
                // argument (index 1 of span 1) differs from the recording once per trace, giving 2
                // diffs; the send trace adds none.
                stepDiffColumns.addAll(((JSONObject) it).getJSONArray("stepDiffColumns"));
            }
            // only the nonce argument of each lookup differs
            assertThat(stepDiffColumns).hasSize(2).allSatisfy(it -> assertThat((JSONObject) it)
                    .containsEntry("spanIdx", 1).containsEntry("paramIdx", 1).containsEntry("columnPath", "_value"));
        } finally {
            // waitFor makes sure the child has exited before the file server is stopped and the
            // test ends.
            replayInstance.destroy();
            replayInstance.waitFor();
            athena.stop(0);
        }
    }

    /**
     * Posts a JSON body and returns the response text; an error status throws RestClientException.
     */
    private static String post(String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return CLIENT.postForObject(url, new HttpEntity<>(json, headers), String.class);
    }

    /**
     * Retries up to 240 times, 500 ms apart (about two minutes), and returns the first answer that
     * contains expected. A RestClientException counts as not ready yet. If no answer matches in
     * time it fails with AssertionError.
     */
    private static String await(Callable<String> call, String expected) throws Exception {
        for (int i = 0; i < 240; i++) {
            try {
                String answer = call.call();
                if (answer.contains(expected)) {
                    return answer;
                }
            } catch (RestClientException e) {
                // not started yet
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no answer with " + expected);
    }

    /**
     * Minimal web app with only the auto-configurations the flow needs; the same class runs in
     * this JVM and, through main, in the replay process.
     */
    @Configuration
    @ImportAutoConfiguration({InitServerAutoConfiguration.class, PropertyPlaceholderAutoConfiguration.class,
            ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class,
            JacksonAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class, AopAutoConfiguration.class,
            FlowReplayAutoConfiguration.class})
    static class Host {

        // Entry point of the replay process started by the test.
        public static void main(String[] args) {
            SpringApplication.run(Host.class, args);
        }

        // The HTTP client is closed together with the context.
        @Bean(destroyMethod = "close")
        public CloseableHttpClient httpClient() {
            return HttpClients.createDefault();
        }

        /**
         * Stands for the load balancer: sends the file service calls to the stand-in.
         */
        @Bean
        public RestTemplateCustomizer athenaWebCustomizer(@Value("${athena.port}") int athenaPort) {
            return restTemplate -> restTemplate.getInterceptors().add((request, body, execution) ->
                    execution.execute(new HttpRequestWrapper(request) {
                        @Override
                        public URI getURI() {
                            return UriComponentsBuilder.fromUri(request.getURI()).host("127.0.0.1").port(athenaPort).build(true).toUri();
                        }
                    }, body));
        }

        // Calls to lookupService() inside this @Configuration class return the same singleton, so
        // the controller and RemoteLookupServiceImpl share one counter.
        @Bean
        public LookupService lookupService() {
            return new LookupService();
        }

        @Bean
        public RemoteLookupServiceImpl remoteLookupServiceImpl() {
            return new RemoteLookupServiceImpl(lookupService());
        }

        @Bean
        public BrokerlessProducer producer() {
            return new BrokerlessProducer();
        }

        @Bean
        public LookupController lookupController() {
            return new LookupController(lookupService(), producer());
        }
    }

    /**
     * Each result depends on call order through the counter. The nonce is ignored, but as the
     * second argument of an annotated call it is compared on replay, where it always differs.
     */
    static class LookupService {

        private final AtomicInteger calls = new AtomicInteger();

        @FlowReplayCustomizeSpan
        public String lookup(String name, long nonce) {
            return name + "-" + calls.incrementAndGet();
        }
    }

    /**
     * Answers sends itself, in place of a broker.
     */
    public static class BrokerlessProducer extends DefaultMQProducer {

        /**
         * Answers at once with SEND_OK and a message id from System.nanoTime(), so each real send
         * gives a new id; on replay the recorded id came back unchanged.
         */
        @Override
        public SendResult send(Message msg) {
            return new SendResult(SendStatus.SEND_OK, "msg-" + System.nanoTime(), "off", new MessageQueue("topic", "broker", 0), 0L);
        }
    }

    @RestController
    static class LookupController {

        private final LookupService lookupService;

        private final DefaultMQProducer producer;

        LookupController(LookupService lookupService, DefaultMQProducer producer) {
            this.lookupService = lookupService;
            this.producer = producer;
        }

        /**
         * Puts System.nanoTime() in as the nonce, which makes this argument differ between
         * recording and replay.
         */
        @RequestMapping("/test/lookup")
        public Map<String, Object> lookup(@RequestParam("name") String name) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("value", lookupService.lookup(name, System.nanoTime()));
            return result;
        }

        /**
         * A JSON text of fixed length (Content-Length) rather than a chunked answer.
         */
        @GetMapping("/test/send")
        public String send() throws Exception {
            return "{\"msgId\":\"" + producer.send(new Message("topic", "one".getBytes())).getMsgId() + "\"}";
        }
    }
}
