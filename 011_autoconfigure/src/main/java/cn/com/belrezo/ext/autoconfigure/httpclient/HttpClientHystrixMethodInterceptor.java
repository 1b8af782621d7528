/*
 * Wraps every execute call on an intercepted HTTP client in a Hystrix command keyed by the target
 * host, so calls to one host share one semaphore limit. invoke takes the host from the first
 * HttpUriRequest or HttpHost argument, runs the original invocation through
 * HttpClientHystrixCommand, unwraps IOException failures, and proxies any CloseableHttpResponse so
 * its close() goes through HttpResponseMethodInterceptor. Calls not named execute, or carrying
 * neither argument type, pass straight through.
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

class HttpClientHystrixMethodInterceptor implements HttpClientMethodInterceptor {

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        if (!"execute".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        }

        final Object[] args = invocation.getArguments();
        HttpUriRequest httpUriRequest = null;
        HttpHost httpHost = null;
        // The loop stops at the first argument of either type, so for execute(HttpHost, request)
        // the HttpHost wins even when the request is also an HttpUriRequest.
        for (Object arg : args) {
            if (arg instanceof HttpUriRequest) {
                httpUriRequest = (HttpUriRequest) arg;
                break;
            } else if (arg instanceof HttpHost) {
                httpHost = (HttpHost) arg;
                break;
            }
        }

        final String host;
        if (httpUriRequest != null) {
            host = httpUriRequest.getURI().getHost();
        } else if (httpHost != null) {
            host = httpHost.getHostName();
        } else {
            // With no host to build a command key from, the call runs without Hystrix.
            return invocation.proceed();
        }

        final HttpClientHystrixCommand hystrixCommand = new HttpClientHystrixCommand(invocation,
                host);
        final Object obj;
        try {
            obj = hystrixCommand.execute();
        } catch (HystrixRuntimeException e) {
            // Hystrix reports failures as HystrixRuntimeException; rethrowing an IOException cause
            // keeps the exception type that execute callers expect. Other failures, such as a
            // rejection once the 200 semaphore permits are taken, propagate unchanged.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
        if (obj instanceof CloseableHttpResponse) {
            final ProxyFactory proxyFactory = new ProxyFactory();
            proxyFactory.setTarget(obj);
            proxyFactory.addAdvice(new HttpResponseMethodInterceptor());
            return proxyFactory.getProxy();
        }
        return obj;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    private static class HttpResponseMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(final MethodInvocation invocation) throws Throwable {
            // A no-arg close() only closes the entity's content stream and returns without
            // proceeding, so the target response's own close() is not reached; every other method,
            // including close overloads with arguments, goes to the target.
            if ("close".equals(invocation.getMethod().getName()) && invocation.getMethod()
                    .getParameterCount() == 0) {
                final HttpEntity entity = ((CloseableHttpResponse) invocation.getThis())
                        .getEntity();
                if (entity != null) {
                    entity.getContent().close();
                }
                return null;
            }
            return invocation.proceed();
        }

    }

    private static class HttpClientHystrixCommand extends HystrixCommand<Object> {


        HttpClientHystrixCommand(MethodInvocation invocation, String host) {
            // The key puts the host in with dots turned to commas, e.g. host api.example.com gives
            // httpClient(api,example,com). Semaphore isolation runs the call on the caller's
            // thread, and with timeouts off a slow host keeps its permit until the call returns.
            super(HystrixCommand.Setter
                    .withGroupKey(HystrixCommandGroupKey.Factory.asKey("httpClient"))
                    .andCommandKey(HystrixCommandKey.Factory
                            .asKey("httpClient(" + StringUtils.replace(host, ".", ",") + ")"))
                    .andCommandPropertiesDefaults(HystrixCommandProperties.defaultSetter()
                            .withExecutionIsolationStrategy(
                                    HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE)
                            .withExecutionIsolationSemaphoreMaxConcurrentRequests(
                                    200) //用于指定多少个并发请求命令，如果超过，则其余的请求默认会拒绝
                            .withExecutionTimeoutEnabled(false)));

            this.invocation = invocation;
            this.host = host;
        }

        MethodInvocation invocation;
        String host;

        /**
         * Exceptions and Errors pass through unchanged; any other Throwable is wrapped in
         * RuntimeException because run may only throw Exception.
         */
        @Override
        protected Object run() throws Exception {
            try {
                return invocation.proceed();
            } catch (Exception e) {
                throw e;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

    }

}
