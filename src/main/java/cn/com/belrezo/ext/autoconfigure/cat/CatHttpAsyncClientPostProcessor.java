/*
 * Wraps each CloseableHttpAsyncClient bean that Spring hands to this processor in a delegate that
 * reports asynchronous requests to Cat. The bean comes back unchanged before initialization and is
 * replaced by CatHttpAsyncClientWrapper after it. Each execute overload works out a host name from
 * its arguments, wraps the caller's callback, and passes everything to the original client. start,
 * isRunning and close go straight through. The wrapped callback records one Cat transaction when
 * the request ends, with its duration counted from the moment the callback was wrapped.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.internal.DefaultTransaction;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.BeansException;

public class CatHttpAsyncClientPostProcessor implements SpecifiedBeanPostProcessor<CloseableHttpAsyncClient> {

    /**
     * Cat transaction type shared by all async HTTP transactions; the resolved host, plus an
     * outcome suffix, is the transaction name.
     */
    private static final String CAT_HTTP_ASYNC_CLIENT_NAME = "HttpAsyncClient";

    /**
     * The bean type this processor is declared for, matching its generic parameter.
     */
    @Override
    public Class<CloseableHttpAsyncClient> getBeanType() {
        return CloseableHttpAsyncClient.class;
    }

    @Override
    public Object postProcessBeforeInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Replaces the bean with a wrapper; from here on the original client is reachable only through
     * the wrapper's field, and every call is delegated to it.
     */
    @Override
    public Object postProcessAfterInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        return new CatHttpAsyncClientWrapper(bean);
    }

    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * Delegating subclass: every operation forwards to original, and Cat timing is added only
     * around the execute overloads.
     */
    public static class CatHttpAsyncClientWrapper extends CloseableHttpAsyncClient {

        private CloseableHttpAsyncClient original;

        public CatHttpAsyncClientWrapper(CloseableHttpAsyncClient original) {
            this.original = original;
        }

        /**
         * With Cat disabled the caller's callback is returned as is, possibly null, so nothing is
         * recorded. Otherwise each of the three outcomes opens a transaction, moves its duration
         * start back to start, completes it, and then forwards to the caller's callback if there
         * is one. A null callback still gets a transaction recorded.
         */
        private <T> FutureCallback<T> getCatWrappedCallback(FutureCallback<T> callback, String host) {
            if (!CatUtils.isCatEnabled()) {
                return callback;
            }
            // Taken on the submitting thread before original.execute runs, so the recorded time
            // spans the whole request up to the callback; wrapped at t=0 and completed at t=120ms
            // gives a 120ms transaction.
            long start = System.nanoTime();
            FutureCallback<T> wrappedCallback = new FutureCallback<T>() {

                @Override
                public void completed(T result) {
                    // The transaction is created only now, on the callback thread; the cast gives
                    // access to setDurationStart so the duration reaches back to submission.
                    DefaultTransaction transaction = (DefaultTransaction) Cat.newTransaction(CAT_HTTP_ASYNC_CLIENT_NAME, host);
                    transaction.setDurationStart(start);
                    transaction.setStatus(Message.SUCCESS);
                    transaction.complete();
                    if (callback != null) {
                        callback.completed(result);
                    }
                }

                @Override
                public void failed(Exception ex) {
                    // Failures are named with "(failed)" appended to the host, so host "orders"
                    // becomes "orders(failed)".
                    DefaultTransaction transaction = (DefaultTransaction) Cat.newTransaction(CAT_HTTP_ASYNC_CLIENT_NAME, host + "(failed)");
                    transaction.setDurationStart(start);
                    transaction.setStatus(Message.SUCCESS);
                    transaction.complete();
                    if (callback != null) {
                        callback.failed(ex);
                    }
                }

                @Override
                public void cancelled() {
                    // Cancellations get "(cancelled)", so the three outcomes show up under
                    // separate names of the same type.
                    DefaultTransaction transaction = (DefaultTransaction) Cat.newTransaction(CAT_HTTP_ASYNC_CLIENT_NAME, host + "(cancelled)");
                    transaction.setDurationStart(start);
                    transaction.setStatus(Message.SUCCESS);
                    transaction.complete();
                    if (callback != null) {
                        callback.cancelled();
                    }
                }
            };
            return wrappedCallback;
        }

        /**
         * Both producer-based overloads take the host from the producer's target.
         */
        @Override
        public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, HttpContext context, FutureCallback<T> callback) {
            return original.execute(requestProducer, responseConsumer, context,
                    getCatWrappedCallback(callback, getHostName(requestProducer)));
        }

        /**
         * Falls back to "unknown" when the producer reports no target.
         */
        private String getHostName(HttpAsyncRequestProducer requestProducer) {
            String hostname = "unknown";
            HttpHost host = requestProducer.getTarget();
            if (host != null) {
                hostname = host.getHostName();
            }
            return hostname;
        }

        /**
         * An explicit target wins; otherwise the host comes from the request URI, which only an
         * HttpUriRequest provides. URI.getHost() returns null for a URI without a host part, and
         * that null then becomes the name.
         */
        private String getHostName(HttpHost target, HttpRequest request) {
            String hostname = "unknown";
            if (target != null) {
                hostname = target.getHostName();
            } else if (request != null && request instanceof HttpUriRequest) {
                hostname = ((HttpUriRequest) request).getURI().getHost();
            }
            return hostname;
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
        public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, FutureCallback<T> callback) {
            return original.execute(requestProducer, responseConsumer,
                    getCatWrappedCallback(callback, getHostName(requestProducer)));
        }

        @Override
        public Future<HttpResponse> execute(HttpHost target, HttpRequest request, HttpContext context, FutureCallback<HttpResponse> callback) {
            return original.execute(target, request, context,
                    getCatWrappedCallback(callback, getHostName(target, request)));
        }

        @Override
        public Future<HttpResponse> execute(HttpHost target, HttpRequest request, FutureCallback<HttpResponse> callback) {
            return original.execute(target, request,
                    getCatWrappedCallback(callback, getHostName(target, request)));
        }

        /**
         * Passing null as the target forces the URI branch of getHostName.
         */
        @Override
        public Future<HttpResponse> execute(HttpUriRequest request, HttpContext context, FutureCallback<HttpResponse> callback) {
            return original.execute(request, context,
                    getCatWrappedCallback(callback, getHostName(null, request)));
        }

        @Override
        public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback) {
            return original.execute(request,
                    getCatWrappedCallback(callback, getHostName(null, request)));
        }

        /**
         * Closing the wrapper closes the delegate, just as start and isRunning reflect the wrapped
         * client's own state.
         */
        @Override
        public void close() throws IOException {
            original.close();
        }
    }

}
