package cn.com.belrezo.ext.autoconfigure.httpclient;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.core.Ordered;

/**
 * Joins an AOP method interceptor with an order value; the Hystrix execute interceptor implements
 * it.
 */
public interface HttpClientMethodInterceptor extends MethodInterceptor, Ordered {
}
