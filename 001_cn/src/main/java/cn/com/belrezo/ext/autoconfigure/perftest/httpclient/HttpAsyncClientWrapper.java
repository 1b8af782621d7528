/*
 * Makes every callback passed to this async HTTP client run with the perf-test mode flag that the
 * calling thread had when it called execute. Each execute overload forwards to the wrapped client
 * and passes the callback built by getPerfTestWrappedCallback in place of the caller's. start,
 * isRunning and close forward to the wrapped client unchanged. The flag is read at submit time,
 * set on whichever thread later fires the callback, and cleared to false once the callback returns
 * or throws.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.httpclient;

import cn.com.talrevex.boot.perftest.PerfTestContext;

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

public class HttpAsyncClientWrapper extends CloseableHttpAsyncClient {
    /**
     * The wrapped client that does all the real work; every override dereferences it, so a null
     * passed to the constructor makes each call throw NullPointerException.
     */
    private CloseableHttpAsyncClient original;

    public HttpAsyncClientWrapper(CloseableHttpAsyncClient original) {
        this.original = original;
    }

    /**
     * A null callback stays null, so the wrapped client sees the same argument it would have
     * without the wrapper. The mode is read here, on the thread calling execute, because the
     * callback later runs on whatever thread the wrapped client uses.
     */
    private <T> FutureCallback<T> getPerfTestWrappedCallback(final FutureCallback<T> callback) {
        if (callback == null) {
            return null;
        }
        // Example: a request issued while perf-test mode is true runs completed with true on the
        // callback thread, then the flag is set back to false.
        final boolean isCurrentInPerfTestMode = PerfTestContext.isCurrentInPerfTestMode();
        FutureCallback<T> wrappedCallback = new FutureCallback<T>() {
            @Override
            public void completed(T result) {
                PerfTestContext._setPerfTestMode(isCurrentInPerfTestMode);
                try {
                    callback.completed(result);
                } finally {
                    // The flag is cleared in finally so an exception from the user's callback
                    // still resets it; it is always set to false, not to the value the callback
                    // thread held before.
                    PerfTestContext._setPerfTestMode(false);
                }
            }

            @Override
            public void failed(Exception ex) {
                PerfTestContext._setPerfTestMode(isCurrentInPerfTestMode);
                try {
                    callback.failed(ex);
                } finally {
                    PerfTestContext._setPerfTestMode(false);
                }
            }

            @Override
            public void cancelled() {
                PerfTestContext._setPerfTestMode(isCurrentInPerfTestMode);
                try {
                    callback.cancelled();
                } finally {
                    PerfTestContext._setPerfTestMode(false);
                }
            }
        };
        return wrappedCallback;
    }

    @Override
    public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, HttpContext context, FutureCallback<T> callback) {
        // Only the callback is replaced; the Future comes straight from the wrapped client, so
        // code that blocks on it instead of using a callback gets no mode propagation.
        return this.original.execute(requestProducer, responseConsumer, context, getPerfTestWrappedCallback(callback));
    }

    @Override
    public boolean isRunning() {
        return this.original.isRunning();
    }

    @Override
    public void start() {
        this.original.start();
    }

    @Override
    public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, FutureCallback<T> callback) {
        return this.original.execute(requestProducer, responseConsumer, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(HttpHost target, HttpRequest request, HttpContext context, FutureCallback<HttpResponse> callback) {
        return this.original.execute(target, request, context, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(HttpHost target, HttpRequest request, FutureCallback<HttpResponse> callback) {
        return this.original.execute(target, request, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(HttpUriRequest request, HttpContext context, FutureCallback<HttpResponse> callback) {
        return this.original.execute(request, context, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        return this.original.execute(request, getPerfTestWrappedCallback(callback));
    }

    @Override
    public void close() throws IOException {
        this.original.close();
    }
}
