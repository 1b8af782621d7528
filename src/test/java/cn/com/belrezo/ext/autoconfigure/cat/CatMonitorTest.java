/*
 * Tests the CAT instrumentation pieces: the auto-configured aspects and wrappers for business
 * methods, Jest, HBase, MongoDB, Elasticsearch and Redis clients. It also covers the Hystrix
 * wrapper, the servlet and reactive URL recorders, the HTTP client wrappers, application start,
 * the RPC interceptor and the enabled switch. Each test compares the flattened messages under its
 * root against expected strings. An entry ending in 0 is a successful call, while a failure
 * carries the exception class name as its status.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransaction;
import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransactionAspect;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix.CustomHystrixConcurrencyStrategy;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.catmonitor.CatInstance;
import cn.com.talrevex.wolf.redis.RedisClient;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import reactor.core.publisher.Mono;
import redis.clients.jedis.JedisPool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Each test runs inside a root CAT transaction; what the job records shows as its children.
 */
class CatMonitorTest {

    private Transaction root;

    @BeforeEach
    void openRoot() {
        // Points CAT_HOME into the build output before any Cat call in the test.
        System.setProperty("CAT_HOME", "target/cat/");
        root = Cat.newTransaction("Test", "root");
    }

    @AfterEach
    void closeRoot() {
        // Assertions run before this, while the root is still open.
        root.complete();
    }

    /** The messages recorded under the root, each followed by its own children. */
    private List<String> recorded() {
        // skip(1) drops the root itself, leaving its descendants in depth-first order.
        return flatten(root).skip(1).collect(Collectors.toList());
    }

    private static Stream<String> flatten(Message m) {
        // Entries look like "Biz|work|0". Events gain a trailing "|event" so they differ from
        // transactions with the same fields.
        Stream<String> self = Stream.of(m.getType() + "|" + m.getName() + "|" + m.getStatus() + (m instanceof Event ? "|event" : ""));
        // Only transactions have children, so the recursion stops at events.
        return m instanceof Transaction
                ? Stream.concat(self, ((Transaction) m).getChildren().stream().flatMap(CatMonitorTest::flatten)) : self;
    }

    public static class Service {
        /**
         * The annotation makes the auto-configured aspect record a Biz/work transaction for each
         * call through the bean.
         */
        @CatTransaction(type = "Biz", name = "work")
        public String work(boolean fail) {
            if (fail) {
                throw new IllegalStateException("boom");
            }
            return "done";
        }
    }

    @Test
    void aspectsOfTheAutoConfigurationRecordTheCallsOfTheirClients() throws Exception {
        Connection hbase = mock(Connection.class);
        // getTable returns a mock table, so the HBase get runs through the instrumented path.
        when(hbase.getTable(any(TableName.class))).thenReturn(mock(Table.class));
        // A real pool with default settings, closed after the context finishes.
        try (JedisPool pool = new JedisPool()) {
            new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(CatAutoConfiguration.class))
                    .withPropertyValues("spring.application.name=cat-test-app", "talrevex.hbase.zk-quorum=127.0.0.1:1")
                    .withBean(Service.class).withBean(Connection.class, () -> hbase)
                    .withBean(JestClient.class, () -> mock(JestClient.class)).withBean(MongoOperations.class, () -> mock(MongoOperations.class))
                    .withBean(ElasticsearchOperations.class, () -> mock(ElasticsearchOperations.class))
                    .withBean(RedisClient.class, () -> new RedisClient(pool))
                    .withBean(JedisConnectionFactory.class).withBean(LettuceConnectionFactory.class)
                    .run(context -> {
                        Service service = context.getBean(Service.class);
                        // One success and one failure give two Biz entries; the second has the
                        // exception class as its status.
                        assertThat(service.work(false)).isEqualTo("done");
                        assertThatThrownBy(() -> service.work(true)).hasMessage("boom");
                        context.getBean(JestClient.class).execute(mock(Action.class));
                        Table table = context.getBean(Connection.class).getTable(TableName.valueOf("t"));
                        table.get(new Get("r".getBytes()));
                        // getName is called, but no entry is expected for it.
                        table.getName();
                        context.getBean(MongoOperations.class).findAll(Object.class);
                        context.getBean(ElasticsearchOperations.class).exists("1", IndexCoordinates.of("i"));
                        context.getBean(RedisClient.class).getResource().close();
                        // Both Redis connection factory types are exercised with a key expected to
                        // be absent.
                        for (Class<? extends RedisConnectionFactory> type : Arrays.asList(JedisConnectionFactory.class, LettuceConnectionFactory.class)) {
                            try (RedisConnection connection = context.getBean(type).getConnection()) {
                                connection.get("cat:missing".getBytes());
                            }
                        }
                    });
        }
        // containsExactly also fixes the order. Each missing key adds a "get:missed" event after
        // its get transaction. The Jedis factory's get appears under Cache.Redis, and the Lettuce
        // one appears under Cache.Lettuce as "get:get".
        assertThat(recorded()).containsExactly("Biz|work|0", "Biz|work|" + IllegalStateException.class.getName(), "Jest|execute|0",
                "Hbase|get|0", "MongoDB|findAll|0", "ElasticSearch|exists|0", "Cache.Redis|getResource|0", "Cache.Redis|get|0",
                "Cache.Redis|get:missed|0|event", "Cache.Lettuce|get:get|0", "Cache.Lettuce|get:missed|0|event");
    }

    @Test
    void hystrixCallableThatThrowsIsRecordedWithTheException() {
        // The wrapped callable throws, and both the callable and call transactions must carry that
        // exception.
        Callable<String> callable = new CustomHystrixConcurrencyStrategy().wrapCallable(() -> {
            throw new IllegalStateException("boom");
        });
        assertThatThrownBy(callable::call).hasMessage("boom");

        assertThat(recorded()).contains("ThreadPool|hystrix.callable|" + IllegalStateException.class.getName(),
                "ThreadPool|hystrix.call|" + IllegalStateException.class.getName());
    }

    @Test
    void handlerInterceptorRecordsTheMatchedPatternAsUrl() throws Exception {
        CatHandlerInterceptor interceptor = new CatHandlerInterceptor(new CatProperties());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/users/7");
        // The transaction must be named after the matched pattern, not the raw "/users/7", so all
        // ids share one URL name.
        request.setAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, "/users/{id}");
        interceptor.preHandle(request, new MockHttpServletResponse(), null);
        // Passing an exception to afterCompletion makes it the transaction status.
        interceptor.afterCompletion(request, new MockHttpServletResponse(), null, new IllegalArgumentException());

        assertThat(recorded()).contains("URL|/users/{id}|" + IllegalArgumentException.class.getName());
    }

    @Test
    void reactiveWebFilterRecordsUrlButSkipsRpcCalls() {
        CatReactiveWebFilter filter = new CatReactiveWebFilter();
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/orders")), exchange -> Mono.empty()).block();
        // The X-Rpc header marks an RPC call, which the filter must leave out, so only /orders is
        // recorded.
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/rpc").header("X-Rpc", "true")),
                exchange -> Mono.empty()).block();

        assertThat(recorded()).containsExactly("URL|/orders|" + Message.SUCCESS);
    }

    @Test
    void httpClientInterceptorNamesTheTransactionByHostAndMarksFailures() throws Exception {
        HttpClient target = mock(HttpClient.class);
        // The mock returns null once and then throws.
        when(target.execute(any(HttpGet.class))).thenReturn(null).thenThrow(new IllegalStateException());
        ProxyFactory factory = new ProxyFactory(target);
        // The CAT interceptor is applied through a Spring AOP proxy around the mock client.
        factory.addAdvice(new CatHttpClientMethodInterceptor());
        HttpClient client = (HttpClient) factory.getProxy();

        client.execute(new HttpGet("http://svc.local/a"));
        assertThatThrownBy(() -> client.execute(new HttpGet("http://svc.local/b"))).isInstanceOf(IllegalStateException.class);
        // The transaction is named after the target host. A failure is marked by a "(failed)"
        // suffix on the name, while the status stays 0.
        assertThat(recorded()).containsExactly("HttpClient|svc.local|0", "HttpClient|svc.local(failed)|0");
    }

    @Test
    @SuppressWarnings("unchecked")
    void httpAsyncClientWrapperRecordsWhenTheCallbackCompletes() {
        CloseableHttpAsyncClient original = mock(CloseableHttpAsyncClient.class);
        // The post-processor returns a wrapper around the original client.
        CloseableHttpAsyncClient client = (CloseableHttpAsyncClient) new CatHttpAsyncClientPostProcessor()
                .postProcessAfterInitialization(original, "asyncClient");
        FutureCallback<org.apache.http.HttpResponse> callback = mock(FutureCallback.class);
        client.execute(new HttpGet("http://svc.local/a"), callback);

        ArgumentCaptor<FutureCallback<org.apache.http.HttpResponse>> wrapped = ArgumentCaptor.forClass(FutureCallback.class);
        // The original client receives a wrapping callback, captured here, instead of the caller's
        // callback.
        verify(original).execute(any(HttpGet.class), wrapped.capture());
        // Failing the wrapped callback must reach the caller's callback and record one failed
        // entry.
        wrapped.getValue().failed(new RuntimeException());
        verify(callback).failed(any());
        assertThat(recorded()).containsExactly("HttpAsyncClient|svc.local(failed)|0");
    }

    @Test
    void runListenerPublishesTheApplicationNameForTheCatClient() {
        // Object.class as the source gives an empty application; starting it is enough to set the
        // system property checked below.
        new SpringApplicationBuilder(Object.class).web(WebApplicationType.NONE)
                .run("--spring.application.name=cat-run-app", "--spring.main.banner-mode=off").close();
        // This is a system property, so it stays set for the rest of the JVM.
        assertThat(System.getProperty("cat.app.name")).isEqualTo("cat-run-app");
    }

    /**
     * The interface carries the Feign name while the controller implements it, so the naming can
     * be checked against the interface.
     */
    @FeignClient("orders")
    public interface OrderApi {
        String find(String id);
    }

    public static class OrderController implements OrderApi {
        @Override
        public String find(String id) {
            return id;
        }
    }

    @Test
    void rpcInterceptorNamesTheServerTransactionAfterTheFeignInterface() throws Exception {
        CatRpcHandlerInterceptor interceptor = new CatRpcHandlerInterceptor();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/find");
        request.addHeader("X-Rpc", "true");
        // The handler method belongs to the controller, yet the expected name is OrderApi.find,
        // taken from the Feign interface.
        HandlerMethod handler = new HandlerMethod(new OrderController(), "find", String.class);
        interceptor.preHandle(request, new MockHttpServletResponse(), handler);
        // The server transaction keeps status 0, and a separate BizException entry holds the
        // message.
        interceptor.afterCompletion(request, new MockHttpServletResponse(), handler, new BizException("no such order"));

        assertThat(recorded()).startsWith("PigeonService|OrderApi.find|0")
                .anyMatch(m -> m.startsWith("BizException|BizException(message:no such order"));
    }

    @Test
    void autoConfigurationSwitchesCatWithTheEnabledProperty() {
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(CatAutoConfiguration.class))
                .withPropertyValues("spring.application.name=cat-test-app", "cat.enabled=false")
                .run(context -> {
                    // With cat.enabled=false, the aspect and RPC interceptor beans still exist,
                    // because the switch acts at runtime.
                    assertThat(context).hasSingleBean(CatTransactionAspect.class).hasSingleBean(CatRpcHandlerInterceptor.class);
                    try {
                        // Publishing the main-context refresh event is what turns the global
                        // switch off.
                        context.publishEvent(new MainContextRefreshedEvent(context));
                        assertThat(CatInstance.isEnable()).isFalse();
                    } finally {
                        // CatInstance is static, so it is switched back on to keep the other tests
                        // reporting.
                        CatInstance.enable();
                    }
                });
    }
}
