/*
 * Wraps an async HTTP client so that every call is delegated to the wrapped client, while each
 * non-null callback is replaced by one that restores the perf-test marking of the thread that
 * issued the request. The marking is captured when execute is called, on the calling thread. It is
 * reapplied on whichever thread later runs completed, failed or cancelled, and afterwards that
 * thread is always reset to normal. start, isRunning and close pass straight through.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.httpclient;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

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

/**
 * 包装 CloseableHttpAsyncClient，使回调线程中恢复发起请求时的压测标记
 */
public class HttpAsyncClientWrapper extends CloseableHttpAsyncClient {

    /**
     * The client that actually performs the requests; every override delegates to it.
     */
    private CloseableHttpAsyncClient original;

    public HttpAsyncClientWrapper(CloseableHttpAsyncClient original) {
        this.original = original;
    }

    /**
     * Returns null for a null callback, so the delegate sees the same null it would see without
     * the wrapper.
     */
    private <T> FutureCallback<T> getPerfTestWrappedCallback(FutureCallback<T> callback) {
        if (callback == null) {
            return null;
        }
        // These three values are read now, on the thread calling execute, because the callback may
        // run on another thread whose context lacks this marking.
        final boolean isCurrentInPerfTestMode = InternalPerfTestContext.isCurrentInPerfTestMode();
        final String currentPerfTestSceneId = InternalPerfTestContext.getCurrentSceneId();
        final boolean isTestCluster = InternalPerfTestContext.isTestCluster();
        FutureCallback<T> wrappedCallback = new FutureCallback<T>() {
            @Override
            public void completed(T result) {
                // A request sent outside perf-test mode is explicitly marked normal, so a callback
                // thread left marked by earlier work cannot carry that marking into this callback.
                if (isCurrentInPerfTestMode) {
                    InternalPerfTestContext.markAsPerfTest(currentPerfTestSceneId, isTestCluster);
                } else {
                    InternalPerfTestContext.markAsNormal();
                }
                try {
                    // A null callback is passed through unwrapped, so callback is non-null here.
                    callback.completed(result);
                } finally {
                    // Resetting in finally clears the marking even when the user callback throws,
                    // so the callback thread is not left in perf-test mode.
                    InternalPerfTestContext.markAsNormal();
                }
            }

            @Override
            public void failed(Exception ex) {
                // Restores the marking exactly as completed does before delegating the failure.
                if (isCurrentInPerfTestMode) {
                    InternalPerfTestContext.markAsPerfTest(currentPerfTestSceneId, isTestCluster);
                } else {
                    InternalPerfTestContext.markAsNormal();
                }
                try {
                    callback.failed(ex);
                } finally {
                    InternalPerfTestContext.markAsNormal();
                }
            }

            @Override
            public void cancelled() {
                if (isCurrentInPerfTestMode) {
                    InternalPerfTestContext.markAsPerfTest(currentPerfTestSceneId, isTestCluster);
                } else {
                    InternalPerfTestContext.markAsNormal();
                }
                try {
                    // Cancellation gets the same marking, so code reacting to it sees the
                    // request's mode.
                    callback.cancelled();
                } finally {
                    InternalPerfTestContext.markAsNormal();
                }
            }
        };
        return wrappedCallback;
    }

    @Override
    public <T> Future<T> execute(
            HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer,
            HttpContext context, FutureCallback<T> callback) {
        // Each execute overload wraps only the callback; producers, consumers, requests and
        // contexts pass through unchanged.
        return original.execute(requestProducer, responseConsumer, context, getPerfTestWrappedCallback(callback));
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
    public <T> Future<T> execute(
            HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer,
            FutureCallback<T> callback) {
        return original.execute(requestProducer, responseConsumer, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(
            HttpHost target, HttpRequest request, HttpContext context,
            FutureCallback<HttpResponse> callback) {
        return original.execute(target, request, context, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(
            HttpHost target, HttpRequest request,
            FutureCallback<HttpResponse> callback) {
        return original.execute(target, request, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(
            HttpUriRequest request,
            HttpContext context, FutureCallback<HttpResponse> callback) {
        return original.execute(request, context, getPerfTestWrappedCallback(callback));
    }

    @Override
    public Future<HttpResponse> execute(
            HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        return original.execute(request, getPerfTestWrappedCallback(callback));
    }

    @Override
    public void close() throws IOException {
        // Closing the wrapper closes the wrapped client.
        original.close();
    }


}
