package cn.com.belrezo.ext.autoconfigure.perftest.httpclient;

import cn.com.talrevex.boot.perftest.PerfTestUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.HttpRequest;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Adds the perf-test headers of this perf-test instance to every request that an HTTP client
 * sends, so the services it calls treat the request as perf-test traffic.
 */
class PerfTestHttpHeaderInterceptor implements MethodInterceptor {

    static Object proxy(Object client) {
        ProxyFactory factory = new ProxyFactory(client);
        // A class-based proxy is required because CloseableHttpClient and CloseableHttpAsyncClient
        // are abstract classes, not interfaces.
        factory.setProxyTargetClass(true);
        factory.addAdvice(new PerfTestHttpHeaderInterceptor());
        return factory.getProxy();
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        for (Object arg : invocation.getArguments()) {
            if (arg instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) arg;
                // setHeader replaces any earlier value, so a request sent through the proxy more
                // than once still carries one copy of each header.
                request.setHeader(PerfTestUtils.PERF_TEST_MODE_HEADER, "true");
                request.setHeader(PerfTestUtils.PERF_TEST_SCENE_ID_KEY, PerfTestUtils.getSceneId());
                request.setHeader(PerfTestUtils.PERF_TEST_CLUSTER_KEY, "true");
            }
        }
        return invocation.proceed();
    }
}
