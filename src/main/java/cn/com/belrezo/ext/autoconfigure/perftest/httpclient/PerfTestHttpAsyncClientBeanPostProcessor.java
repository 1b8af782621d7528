package cn.com.belrezo.ext.autoconfigure.perftest.httpclient;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.beans.BeansException;

/**
 * In the perf-test environment, hands out each CloseableHttpAsyncClient bean behind a proxy that adds the perf-test
 * headers to the requests it sends.
 */
public class PerfTestHttpAsyncClientBeanPostProcessor implements SpecifiedBeanPostProcessor<CloseableHttpAsyncClient> {

    @Override
    public Class<CloseableHttpAsyncClient> getBeanType() {
        return CloseableHttpAsyncClient.class;
    }

    @Override
    public Object postProcessBeforeInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        // Returned untouched here so that the proxy is built around the fully initialised client.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        // Every client of this type is proxied with no environment check here; the proxy sets
        // headers on any HttpRequest argument.
        return PerfTestHttpHeaderInterceptor.proxy(bean);
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
