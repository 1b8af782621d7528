/*
 * Wraps each HttpClient execute call in a Hystrix command keyed by target host, so each host gets
 * its own circuit breaker and concurrency limit. The host is read from the first argument that is
 * an HttpUriRequest or an HttpHost; calls without either skip Hystrix. IOExceptions wrapped by
 * Hystrix are unwrapped again. A returned CloseableHttpResponse is wrapped in a proxy whose
 * no-argument close() closes only the entity's content stream.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import java.io.IOException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.aop.framework.ProxyFactory;

/**
 * 对httpclient的execute()方法执行进行hystrix 保护
 * 根据host的不同,创建不同的HystrixCommand
 * <pre>
 *     groupKey: httpClient
 *     commandKey: httpClient(xxx,com)
 * </pre>
 */
class HttpClientHystrixMethodInterceptor implements HttpClientMethodInterceptor {


    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Only methods named execute are guarded; every other client method is passed straight
        // through.
        if (!"execute".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        }

        Object[] args = invocation.getArguments();
        HttpUriRequest httpUriRequest = null;
        HttpHost httpHost = null;
        // Arguments are scanned in order and the scan stops at the first match, so for
        // execute(HttpHost, HttpRequest) the HttpHost decides the host.
        for (Object arg : args) {
            if (arg instanceof HttpUriRequest) {
                httpUriRequest = (HttpUriRequest) arg;
                break;
            } else if (arg instanceof HttpHost) {
                httpHost = (HttpHost) arg;
                break;
            }
        }

        String host;
        if (httpUriRequest != null) {
            // A relative URI yields a null host. StringUtils.replace keeps null, so the command
            // key becomes "httpClient(null)".
            host = httpUriRequest.getURI().getHost();
        } else if (httpHost != null) {
            host = httpHost.getHostName();
        } else {
            // With neither a request URI nor a host there is nothing to key a command on, so the
            // call runs without Hystrix.
            return invocation.proceed();
        }

        HttpClientHystrixCommand hystrixCommand = new HttpClientHystrixCommand(invocation, host);

        Object obj;
        try {
            // A failure, a rejection or an open circuit arrives as HystrixRuntimeException. An
            // IOException cause is rethrown as is, so callers see the same checked exception the
            // bare client would throw.
            obj = hystrixCommand.execute();
        } catch (HystrixRuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
        if (obj instanceof CloseableHttpResponse) {
            ProxyFactory proxyFactory = new ProxyFactory();
            proxyFactory.setTarget(obj);

            proxyFactory.addAdvice(new HttpResponseMethodInterceptor());

            return proxyFactory.getProxy();
        }

        return obj;
    }

    @Override
    public int getOrder() {
        // Gives this interceptor's position among the ordered interceptors.
        return 1;
    }


    /**
     * 拦截响应的close()方法,只关闭响应体的输入流
     *
     * @see ProxyFactory
     */
    private static class HttpResponseMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Only the no-argument close() is replaced. When the entity is null, nothing is closed
            // and the call simply returns.
            if ("close".equals(invocation.getMethod().getName()) && invocation.getMethod().getParameterCount() == 0) {
                Object obj = invocation.getThis();
                HttpEntity entity = ((CloseableHttpResponse) obj).getEntity();
                if (entity != null) {
                    entity.getContent().close();
                }

                return null;
            }

            return invocation.proceed();
        }
    }

    private static class HttpClientHystrixCommand extends HystrixCommand<Object> {

        MethodInvocation invocation;
        String host;

        HttpClientHystrixCommand(MethodInvocation invocation, String host) {
            // Semaphore isolation runs run() on the caller's thread, so thread-locals such as
            // RpcContext stay visible. Each host key allows 200 concurrent calls before Hystrix
            // rejects more. Timeouts are left to the client's socket settings.
            super(Setter
                    .withGroupKey(HystrixCommandGroupKey.Factory.asKey("httpClient"))
                    .andCommandKey(
                            HystrixCommandKey.Factory.asKey(
                                    "httpClient("
                                            + StringUtils.replace(host, ".", ",")//将.替换为,
                                            + ")"))
                    .andCommandPropertiesDefaults(
                            HystrixCommandProperties.defaultSetter()
                                    .withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE)
                                    .withExecutionIsolationSemaphoreMaxConcurrentRequests(200)
                                    .withExecutionTimeoutEnabled(false)
                    ));

            this.invocation = invocation;
            this.host = host;
        }

        @Override
        protected Object run() throws Exception {
            // proceed() declares Throwable while run() may throw only Exception, so Exceptions and
            // Errors are rethrown unchanged and any other Throwable is wrapped.
            try {
                return invocation.proceed();
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        }
    }
}
