/*
 * Changes what the Hystrix stream endpoint serves. After initialization the endpoint bean is
 * wrapped in a Spring AOP proxy. The proxy's interceptor answers calls to get with an
 * EndpointServlet for ThreadSafeHystrixMetricsStreamServlet that carries the endpoint's own init
 * parameters. Calls to any other method go through to the real endpoint.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Field;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.actuate.endpoint.web.EndpointServlet;
import org.springframework.cloud.netflix.hystrix.HystrixStreamEndpoint;

/**
 * 对HystrixStreamEndpoint进行代理，使得获取的数据可以保证线程安全性。
 */
public class HystrixStreamEndpointPostProcessor implements SpecifiedBeanPostProcessor<HystrixStreamEndpoint> {

    @Override
    public Class<HystrixStreamEndpoint> getBeanType() {
        return HystrixStreamEndpoint.class;
    }

    @Override
    public Object postProcessBeforeInitialization(HystrixStreamEndpoint bean, String beanName) throws BeansException {
        // Left untouched here; the proxy is applied only after initialization.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(HystrixStreamEndpoint bean, String beanName) throws BeansException {
        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(bean);
        factory.addAdvice(new HystrixStreamEndpointMethodInterceptor());
        return factory.getProxy();
    }

    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * 该method interceptor，在获取EndpointServlet时，使用线程安全的servlet. {@link ThreadSafeHystrixMetricsStreamServlet}
     */
    static class HystrixStreamEndpointMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            // Matched by method name alone, so any method named get on the endpoint is answered
            // here and never reaches the target.
            if (methodName.equals("get")) {
                HystrixStreamEndpoint e = (HystrixStreamEndpoint) invocation.getThis();
                // initParameters is a private field of HystrixStreamEndpoint, so it is read
                // reflectively from the proxied target. getDeclaredField throws
                // NoSuchFieldException if the class has no field of that name.
                Field field = HystrixStreamEndpoint.class.getDeclaredField("initParameters");
                field.setAccessible(true);
                Map<String, String> initParameters = (Map<String, String>) field.get(e);
                return new EndpointServlet(ThreadSafeHystrixMetricsStreamServlet.class)
                        .withInitParameters(initParameters);
            }

            return invocation.proceed();
        }
    }
}
