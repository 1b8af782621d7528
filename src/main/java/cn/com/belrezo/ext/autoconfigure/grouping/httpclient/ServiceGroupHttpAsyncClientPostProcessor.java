/*
 * Wraps each CloseableHttpAsyncClient bean after initialization so that outgoing async requests
 * carry the caller's service group key as a header. The wrapper reads the key on the submitting
 * thread and, if it is not blank, wraps the request producer. That producer puts the key on the
 * request when the request is generated and forwards every other call unchanged. Lifecycle calls
 * go straight to the original client.
 */
package cn.com.belrezo.ext.autoconfigure.grouping.httpclient;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupFilter;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.BeansException;

/**
 * 把当前线程的服务分组key通过请求头传给HttpAsyncClient调用的下游服务
 */
public class ServiceGroupHttpAsyncClientPostProcessor implements SpecifiedBeanPostProcessor<CloseableHttpAsyncClient> {

    @Override
    public Class<CloseableHttpAsyncClient> getBeanType() {
        return CloseableHttpAsyncClient.class;
    }

    @Override
    public Object postProcessBeforeInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        // The returned wrapper replaces the bean, so other beans that inject the client get the
        // wrapper, while the original is reached only through delegation.
        return new ServiceGroupHttpAsyncClientWrapper(bean);
    }

    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * Delegating wrapper: start, close, isRunning and execute go to the original client, and the
     * only change is the producer swap in execute.
     */
    public static class ServiceGroupHttpAsyncClientWrapper extends CloseableHttpAsyncClient {

        private final CloseableHttpAsyncClient original;

        public ServiceGroupHttpAsyncClientWrapper(CloseableHttpAsyncClient original) {
            this.original = original;
        }

        @Override
        public boolean isRunning() {
            return original.isRunning();
        }

        @Override
        public void start() {
            original.start();
        }

        @Override
        public void close() throws IOException {
            original.close();
        }

        @Override
        public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer,
                                     HttpContext context, FutureCallback<T> callback) {
            // 分组key在提交时读取，回调线程上没有调用方的上下文
            String groupKey = ServiceGroupContext.getCurrentGroupKey();
            // A null or blank key sends the request untouched, so no empty header is ever added.
            if (StringUtils.isNotBlank(groupKey)) {
                requestProducer = new GroupKeyRequestProducer(requestProducer, groupKey);
            }
            // Context and callback pass through unchanged; only the producer may have been
            // replaced.
            return original.execute(requestProducer, responseConsumer, context, callback);
        }
    }

    /**
     * Decorates a producer so that only request generation changes; target, content streaming,
     * completion, failure and closing go to the delegate.
     */
    private static class GroupKeyRequestProducer implements HttpAsyncRequestProducer {

        private final HttpAsyncRequestProducer delegate;

        private final String groupKey;

        GroupKeyRequestProducer(HttpAsyncRequestProducer delegate, String groupKey) {
            this.delegate = delegate;
            this.groupKey = groupKey;
        }

        @Override
        public HttpHost getTarget() {
            return delegate.getTarget();
        }

        @Override
        public HttpRequest generateRequest() throws IOException, HttpException {
            HttpRequest request = delegate.generateRequest();
            // setHeader replaces any existing value, so a key already present on the request is
            // overwritten rather than duplicated.
            request.setHeader(ServiceGroupFilter.SERVICE_GROUP_KEY_HEADER, groupKey);
            return request;
        }

        @Override
        public void produceContent(ContentEncoder encoder, IOControl ioctrl) throws IOException {
            delegate.produceContent(encoder, ioctrl);
        }

        @Override
        public void requestCompleted(HttpContext context) {
            delegate.requestCompleted(context);
        }

        @Override
        public void failed(Exception ex) {
            delegate.failed(ex);
        }

        @Override
        public boolean isRepeatable() {
            // Repeat and reset are forwarded; because the header is set inside generateRequest,
            // every generated request gets it.
            return delegate.isRepeatable();
        }

        @Override
        public void resetRequest() throws IOException {
            delegate.resetRequest();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
