package cn.com.belrezo.ext.autoconfigure.perftest.httpclient;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.BeansException;

/**
 * In the perf-test environment, hands out each CloseableHttpClient bean behind a proxy that adds the perf-test
 * headers to the requests it sends.
 */
public class PerfTestHttpClientBeanPostProcessor implements SpecifiedBeanPostProcessor<CloseableHttpClient> {

    @Override
    public Class<CloseableHttpClient> getBeanType() {
        return CloseableHttpClient.class;
    }

    @Override
    public Object postProcessBeforeInitialization(CloseableHttpClient bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(CloseableHttpClient bean, String beanName) throws BeansException {
        // Wrapped after initialisation, so any call that passes an HttpRequest gets the perf-test
        // headers before it runs.
        return PerfTestHttpHeaderInterceptor.proxy(bean);
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
