/*
 * Replaces each CloseableHttpAsyncClient bean with an HttpAsyncClientWrapper after initialization.
 * getBeanType declares the single bean type it handles.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.httpclient;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.beans.BeansException;

/**
 * Wraps each CloseableHttpAsyncClient bean in {@link HttpAsyncClientWrapper}, so callbacks run
 * with the perf-test mark of the thread that sent the request.
 */
public class HttpAsyncClientPostProcessor implements SpecifiedBeanPostProcessor<CloseableHttpAsyncClient> {

    @Override
    public Class<CloseableHttpAsyncClient> getBeanType() {
        return CloseableHttpAsyncClient.class;
    }

    @Override
    public Object postProcessBeforeInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        // Nothing happens before initialization; the raw client passes through.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(CloseableHttpAsyncClient bean, String beanName) throws BeansException {
        // A bean that is already the wrapper is returned as is, so processing it again never nests
        // one wrapper inside another.
        if (bean instanceof HttpAsyncClientWrapper) {
            return bean;
        }
        // Returning the wrapper here means injection points receive it instead of the raw client.
        return new HttpAsyncClientWrapper(bean);
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
