/*
 * Replays a recorded Spring MVC entry request by sending it over HTTP to this same service on
 * localhost at server.port. It then turns the per-trace context gathered during that call into a
 * ReplayTraceResult. The start and end events bracket a replay run: the start listener builds the
 * pooled client and the end listener closes it, so replay only works between them. Before the
 * request is sent, the trace is put in FlowReplayTraceMapHolder and a context is preset for its
 * traceId. The trace-id header carries that id with the request. After the call, replay removes
 * the context and reads the outcome from it.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayEndEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayStartEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpringMvcFlowReplaySpan;

import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;

/**
 * 通过apache httpclient向本机服务重放录制的SpringMvc入口请求
 */
public class SpringMvcReplayer implements Replayer {

    private static final Logger log = LoggerFactory.getLogger(SpringMvcReplayer.class);

    /**
     * 携带traceId的请求头
     */
    public static final String TRACE_ID = "Flow-Replay-Trace-Id";

    /**
     * volatile so that a client assigned by the start listener is visible to the threads that
     * later call replay. It stays null until the first ReplayStartEvent.
     */
    private volatile CloseableHttpClient httpClient;

    @Value("${server.port}")
    private int httpServerPort;

    @EventListener(classes = ReplayStartEvent.class)
    public void replayStartEventListener(ReplayStartEvent event) {
        // Timeouts are 5 s to connect, 60 s to read and 10 ms to lease a pooled connection. Every
        // request goes to the single localhost route, so the per-route limit of 100 is the
        // effective cap, not 5000. Retries and redirects are off, so each recorded request is sent
        // once and its raw response is kept. Cookies are off, so no state carries over between
        // replayed requests.
        httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                                                 .setConnectTimeout(5000)
                                                 .setSocketTimeout(60000)
                                                 .setConnectionRequestTimeout(10)
                                                 .build())
                .setMaxConnPerRoute(100)
                .setMaxConnTotal(5000)
                .disableAutomaticRetries()
                .disableCookieManagement()
                .disableRedirectHandling()
                .useSystemProperties()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        // The parent returns -1 when the response has no Keep-Alive timeout, which
                        // means keep the connection indefinitely. That case is capped at 30000 ms,
                        // while a header of "timeout=5" still yields 5000.
                        long time = super.getKeepAliveDuration(response, context);
                        if (time == -1){
                            time = 30000;
                        }
                        return time;
                    }
                })
                .build();
    }

    @EventListener(classes = ReplayEndEvent.class)
    public void replayEndEventListener(ReplayEndEvent event) {
        // closeQuietly swallows any IOException from close. The field still points at the closed
        // client until the next start event replaces it.
        IOUtils.closeQuietly(httpClient);
    }

    @Override
    public ReplayTraceResult replay(FlowReplayTrace trace) {
        // The cast requires the main span to be a SpringMvcFlowReplaySpan; any other span type
        // throws ClassCastException here.
        SpringMvcFlowReplaySpan span = (SpringMvcFlowReplaySpan) trace.getMainSpan();
        String traceId = trace.getTraceId();
        // Both registrations happen before the request is sent, so they are in place while the
        // service handles it.
        FlowReplayTraceMapHolder.put(trace);
        ReplayTraceContextMapHolder.preset(traceId);
        HttpUriRequest request = buildHttpUriRequest(span);
        //response可能有异常
        byte[] replayResultValue = null;
        ReplayTraceContext context = null;
        // execute does not throw on 4xx or 5xx statuses. The status is not checked, so an error
        // response body is still captured as the replay value.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Stays null when the response has no entity, and a success result then carries a
                // null body.
                replayResultValue = EntityUtils.toByteArray(entity);
            }
        } catch (Exception e) {
            //对比结果异常 or 执行过程异常
            log.error("SpringMvcReplayer_httpClient_error", e);
            throw new FlowReplayException(e);

        } finally {
            // Runs even when execute throws, so the context entry for this traceId is always
            // removed. On an exception the FlowReplayException still propagates after the removal.
            context = ReplayTraceContextMapHolder.getAndRemove(traceId);
        }

        // A missing context becomes an exception rather than a failed result.
        if (context == null) {
            throw new FlowReplayException("单个用例回归上下文丢失_traceId=" + traceId);
        }
        // An error-marked context gives a failed result, and the response body is not attached to
        // the detail trace.
        if (context.isErrorMarked()) {
            return ReplayTraceResult.failResult(trace
                    , context.getReplayDetailTrace()
                    , context.getErrorMsgType()
                    , context.getErrorMsgDetail()
                    , context.getStepDiffColumns()
            );
        }

        // Only on the success path does the replayed body get written onto the detail trace's main
        // span.
        setReplayDetailTraceResp(context, replayResultValue);

        return ReplayTraceResult.successResult(trace
                , context.getReplayDetailTrace()
                , replayResultValue
                , context.getStepDiffColumns()
        );
    }

    private void setReplayDetailTraceResp(ReplayTraceContext context, byte[] replayResultValue) {
        FlowReplayTrace replayDetailTrace = context.getReplayDetailTrace();
        if (replayDetailTrace != null) {
            ((SpringMvcFlowReplaySpan) replayDetailTrace.getMainSpan()).setResponseBody(replayResultValue);
        }
    }

    private HttpUriRequest buildHttpUriRequest(SpringMvcFlowReplaySpan span) {
        RequestBuilder requestBuilder = RequestBuilder
                .create(span.getMethod().name())
                .setUri("http://localhost:" + httpServerPort + span.getUri());
        Map<String, String> headers = span.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.setHeader(entry.getKey(), entry.getValue());
            }
            //traceId
            requestBuilder.setHeader(TRACE_ID, span.getTraceId());
        }

        Map<String, String[]> parameters = span.getParameters();
        if (parameters != null) {
            // A parameter with several values is added once per value, e.g. id=["1","2"] becomes
            // id=1&id=2.
            for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
                for (String value : entry.getValue()) {
                    requestBuilder.addParameter(entry.getKey(), value);
                }
            }
        }

        /**
         * 添加requestBody前 需要先删掉Content-Length
         * 不然会出现 错误ProtocolException: Content-Length header already present
         *
         * @see org.apache.http.client.protocol.RequestContentLength#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
         */
        requestBuilder.removeHeaders("Content-Length");

        byte[] requestBody = span.getRequestBody();
        if (requestBody != null) {
            // The entity is typed application/json whatever Content-Type header was recorded. With
            // no body, RequestBuilder sends the parameters as a form body for POST and PUT and in
            // the query string for other methods.
            requestBuilder.setEntity(new ByteArrayEntity(requestBody, ContentType.APPLICATION_JSON));
        }
        return requestBuilder.build();
    }


}
