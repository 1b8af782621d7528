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
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignErrorDecoder;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix.HystrixFeignConfiguration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix.HystrixStreamEndpointPostProcessor;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix.ThreadSafeHttpServletResponseWrapper;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix.ThreadSafeHystrixMetricsStreamServlet;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;
import cn.com.belrezo.ext.autoconfigure.initserver.BeanPostProcessorOfSpecified;
import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.SsreBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.web.mvc.AdvancedFeignClientArgumentResolver;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import com.sun.net.httpserver.HttpServer;

import feign.Feign;
import feign.RequestLine;
import feign.Target;
import feign.Request;
import feign.RequestTemplate;
import feign.Response;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.actuate.endpoint.web.EndpointServlet;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.netflix.hystrix.HystrixStreamEndpoint;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class FeignHystrixHttpClientTest {

    static class Caller {
        HttpClient guarded;

        @CanAccessInsideNetwork
        HttpClient trusted;
    }

    @Test
    void ssrfGuardRefusesInsideAddressesBeforeSending() throws Exception {
        Caller caller = new Caller();
        HttpClient raw = HttpClients.createMinimal();
        caller.guarded = raw;
        caller.trusted = raw;
        new SsreBeanPostProcessor().postProcessBeforeInitialization(caller, "caller");
        assertThat(caller.trusted).isSameAs(raw);
        assertThat(caller.guarded).isNotSameAs(raw);
        assertThatThrownBy(() -> caller.guarded.execute(new HttpGet("http://10.20.30.40/admin")))
                .hasMessageContaining("10.20.30.40");
        assertThatThrownBy(() -> caller.guarded.execute(new HttpGet("http://127.0.0.1:1/")))
                .hasMessageContaining("127.0.0.1");
    }

    @Test
    void hystrixInterceptorRunsEachCallAsAHostCommand() throws Exception {
        CloseableHttpClient client = mock(CloseableHttpClient.class);
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        when(client.execute(any(HttpGet.class))).thenReturn(response);
        ProxyFactory factory = new ProxyFactory(client);
        factory.setProxyTargetClass(true);
        factory.addAdvice(new HttpClientHystrixMethodInterceptor());
        CloseableHttpClient proxy = (CloseableHttpClient) factory.getProxy();

        CloseableHttpResponse got = proxy.execute(new HttpGet("http://svc.example.test/x"));
        got.close();
        assertThat(HystrixCommandMetrics.getInstance(HystrixCommandKey.Factory.asKey("httpClient(svc,example,test)"))).isNotNull();
        // close() of the wrapped response only releases the body, the shared connection stays
        org.mockito.Mockito.verify(response, org.mockito.Mockito.never()).close();
    }

    private static Response response(int status, String body) {
        Request request = Request.create(Request.HttpMethod.GET, "http://svc/x", Collections.emptyMap(), null, StandardCharsets.UTF_8, new RequestTemplate());
        return Response.builder().status(status).request(request)
                .headers(Collections.singletonMap("content-type", Collections.singletonList("application/json")))
                .body(body, StandardCharsets.UTF_8).build();
    }

    @Test
    void errorDecoderTurnsRemoteExceptionsIntoLocalOnes() {
        FeignErrorDecoder decoder = new FeignErrorDecoder();
        Exception biz = decoder.decode("Api#get()", response(500,
                "{\"exception\":\"" + BizException.class.getName() + "\",\"message\":\"no stock\",\"code\":\"E1\"}"));
        // a business exception reaches the caller without opening the circuit
        assertThat(biz).isInstanceOf(HystrixBadRequestException.class);
        assertThat(biz.getCause()).isInstanceOf(BizException.class).hasMessage("no stock");
        assertThat(((BizException) biz.getCause()).getCode()).isEqualTo("E1");

        Exception bad = decoder.decode("Api#get()", response(400,
                "{\"exception\":\"java.lang.IllegalArgumentException\",\"message\":\"bad id\"}"));
        assertThat(bad).isInstanceOf(HystrixBadRequestException.class);

        Exception other = decoder.decode("Api#get()", response(503, "{\"message\":\"down\"}"));
        assertThat(other).isInstanceOf(FeignClientException.class).hasMessageContaining("status 503 reading Api#get()");
        assertThat(((FeignClientException) other).getStatus()).isEqualTo(503);
    }

    @Test
    void feignRequestsAreMarkedAsRpcCalls() {
        RequestTemplate template = new RequestTemplate();
        new CustomRequestInterceptor(new TalrevexFeignProperties()).apply(template);
        assertThat(template.headers().get(CustomRequestInterceptor.X_RPC)).containsExactly("true");
    }

    public static class Stock {
        final List<List<String>> batches = new CopyOnWriteArrayList<>();

        @MergeRequest(method = "findAll", timeout = 2000)
        public String find(String id) {
            return "single " + id;
        }

        public List<List<String>> getBatches() {
            return batches;
        }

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

    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    static class MergeConfig {
        @Bean
        BatchProperties batchProperties() {
            BatchProperties p = new BatchProperties();
            p.setEnable(true);
            p.setPoolsize(2);
            return p;
        }

        @Bean
        ReqBucket reqBucket() {
            return new ReqBucket();
        }

        @Bean
        BatchHandler batchHandler() {
            return new BatchHandler();
        }

        @Bean
        ReqPacker reqPacker() {
            return new ReqPacker();
        }

        @Bean
        ReqInterceptor reqInterceptor() {
            return new ReqInterceptor();
        }

        @Bean
        Stock stock() {
            return new Stock();
        }
    }

    @Test
    void mergedRequestsGetTheirOwnResultsFromOneBatchCall() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MergeConfig.class)) {
            Stock stock = context.getBean(Stock.class);
            List<CompletableFuture<String>> calls = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                String id = "id" + i;
                calls.add(CompletableFuture.supplyAsync(() -> stock.find(id)));
            }
            for (int i = 0; i < 5; i++) {
                assertThat(calls.get(i).get()).isEqualTo("merged id" + i);
            }
            assertThat(stock.getBatches().stream().mapToInt(List::size).sum()).isEqualTo(5);
            assertThatThrownBy(() -> stock.find("bad")).hasRootCauseMessage("bad id");
        }
    }

    @Test
    void httpClientBeanCarriesTheGroupKeyThroughItsInterceptors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> seen = new AtomicReference<>();
        server.createContext("/", exchange -> {
            seen.set(exchange.getRequestHeaders().getFirst("_talrevexServiceGroupKey"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            new ApplicationContextRunner().withBean(BeanPostProcessorOfSpecified.class)
                    .withUserConfiguration(HttpClientAutoConfiguration.class).run(context -> {
                        CloseableHttpClient client = context.getBean("apacheHttpClient", CloseableHttpClient.class);
                        assertThat(AopUtils.isAopProxy(client)).isTrue();
                        ServiceGroupContext.setGroupKey("blue");
                        try (CloseableHttpResponse r = client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/"))) {
                            assertThat(r.getStatusLine().getStatusCode()).isEqualTo(204);
                        } finally {
                            ServiceGroupContext.removeGroupKey();
                        }
                        assertThat(seen.get()).isEqualTo("blue");
                    });
        } finally {
            server.stop(0);
        }
    }

    interface StockApi {
        @RequestLine("GET /stock")
        String stock();
    }

    @Test
    void feignBuildersGetTheHystrixSettersAndShowTheirCommands() {
        new ApplicationContextRunner().withPropertyValues("spring.application.name=shop")
                .withBean(BeanPostProcessorOfSpecified.class)
                .withUserConfiguration(HystrixFeignConfiguration.class)
                .withBean("customBuilder", Feign.Builder.class, feign.hystrix.HystrixFeign::builder)
                .run(context -> {
                    Feign.Builder builder = context.getBean("customBuilder", Feign.Builder.class);
                    builder.target(new Target.HardCodedTarget<>(StockApi.class, "stock-service", "http://127.0.0.1:1"));
                    Map<String, Object> shown = context.getBean(CircuitBreakerEndpoint.class).invoke();
                    assertThat(shown).containsKey("shop");
                    assertThat((Map<String, Object>) ((Map<String, Object>) shown.get("shop")).get("stock-service"))
                            .containsKey("StockApi#stock()");
                });
    }

    public static class CountingWriter extends PrintWriter {
        int flushes;

        public CountingWriter(StringWriter out) {
            super(out);
        }

        @Override
        public void flush() {
            flushes++;
            super.flush();
        }
    }

    @Test
    void hystrixStreamIsServedThroughTheThreadSafeServletAndWriter() throws Exception {
        HystrixStreamEndpoint endpoint = new HystrixStreamEndpoint(Collections.singletonMap("k", "v"));
        HystrixStreamEndpoint proxied = (HystrixStreamEndpoint) new HystrixStreamEndpointPostProcessor()
                .postProcessAfterInitialization(endpoint, "hystrixStreamEndpoint");
        EndpointServlet servlet = proxied.get();
        assertThat(ReflectionTestUtils.getField(servlet, "servlet")).isInstanceOf(ThreadSafeHystrixMetricsStreamServlet.class);
        assertThat((Map<String, String>) ReflectionTestUtils.getField(servlet, "initParameters")).containsEntry("k", "v");

        StringWriter out = new StringWriter();
        CountingWriter raw = new CountingWriter(out);
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(raw);
        ThreadSafeHttpServletResponseWrapper wrapper = new ThreadSafeHttpServletResponseWrapper(response);
        PrintWriter writer = wrapper.getWriter();
        assertThat(wrapper.getWriter()).isSameAs(writer);
        writer.print("data: {}\n");
        // each write is flushed at once under the writer's lock; a flush from outside is dropped
        int flushes = raw.flushes;
        assertThat(flushes).isPositive();
        writer.flush();
        assertThat(raw.flushes).isEqualTo(flushes);
        assertThat(out.toString()).isEqualTo("data: {}\n");
        assertThat(writer.checkError()).isFalse();
    }

    @AdvancedFeignClient("stock-app")
    public interface RemoteStock {
        String reserve(List<Long> ids, String note);
    }

    public static class RemoteStockController implements RemoteStock {
        @Override
        public String reserve(List<Long> ids, String note) {
            return note;
        }
    }

    @Test
    void providerArgumentsAreReadFromTheirIndexedParameters() throws Exception {
        AdvancedFeignClientArgumentResolver resolver = new AdvancedFeignClientArgumentResolver();
        Method reserve = RemoteStockController.class.getMethod("reserve", List.class, String.class);
        MethodParameter ids = new MethodParameter(reserve, 0);
        MethodParameter note = new MethodParameter(reserve, 1);
        assertThat(resolver.supportsParameter(ids)).isTrue();
        assertThat(resolver.supportsParameter(new MethodParameter(Stock.class.getMethod("find", String.class), 0))).isFalse();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("_p0", "[1,2]");
        request.addParameter("_p1", "\"rush\"");
        ServletWebRequest web = new ServletWebRequest(request);
        assertThat(resolver.resolveArgument(ids, null, web, null)).isEqualTo(Arrays.asList(1L, 2L));
        assertThat(resolver.resolveArgument(note, null, web, null)).isEqualTo("rush");
        assertThat((List<Object>) request.getAttribute("Http-Req-Attr-Rpc-Args")).hasSize(2);
    }
}
