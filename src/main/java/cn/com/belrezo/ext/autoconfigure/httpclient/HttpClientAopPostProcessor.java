/*
 * After each HttpClient bean is initialized, wraps it in a Spring AOP proxy that runs every
 * HttpClientMethodInterceptor bean, sorted by order, around each method call.
 * BeanPostProcessorOfSpecified applies it only to beans that are instances of the type getBeanType
 * returns. The before-initialization hook returns the bean untouched.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 给HttpClient bean加上所有{@link HttpClientMethodInterceptor}（按order排序）
 */
public class HttpClientAopPostProcessor implements SpecifiedBeanPostProcessor<HttpClient>, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Class<HttpClient> getBeanType() {
        return HttpClient.class;
    }

    @Override
    public Object postProcessBeforeInitialization(HttpClient bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(HttpClient bean, String beanName) throws BeansException {
        // Interceptors are looked up anew for each bean being processed. With none defined, the
        // original bean is returned without a proxy.
        List<HttpClientMethodInterceptor> interceptors =
                new ArrayList<>(applicationContext.getBeansOfType(HttpClientMethodInterceptor.class).values());
        if (interceptors.isEmpty()) {
            return bean;
        }
        // Lower order comes first. With the close interceptor (-2) and the header interceptor
        // (-1), the close check is the outermost advice.
        AnnotationAwareOrderComparator.sort(interceptors);
        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(bean);
        // 保留CloseableHttpClient等具体类型，按类型注入的地方仍能拿到代理
        factory.setProxyTargetClass(true);
        interceptors.forEach(factory::addAdvice);
        return factory.getProxy();
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
