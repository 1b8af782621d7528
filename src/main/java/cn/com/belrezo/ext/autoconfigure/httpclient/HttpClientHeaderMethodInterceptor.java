/*
 * On each call to a method named execute, copies the current thread's service group key into a
 * request header. Other methods, and calls made while the key is blank, pass through untouched.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupFilter;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

/**
 * 在HttpClient发出的请求上带上当前线程的服务分组key，下游按同一分组路由
 */
public class HttpClientHeaderMethodInterceptor implements HttpClientMethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if ("execute".equals(invocation.getMethod().getName())) {
            String groupKey = ServiceGroupContext.getCurrentGroupKey();
            if (StringUtils.isNotBlank(groupKey)) {
                // Only the first HttpRequest argument gets the header. setHeader overwrites an
                // existing header of the same name rather than adding a second one.
                for (Object arg : invocation.getArguments()) {
                    if (arg instanceof HttpRequest) {
                        ((HttpRequest) arg).setHeader(ServiceGroupFilter.SERVICE_GROUP_KEY_HEADER, groupKey);
                        break;
                    }
                }
            }
        }
        return invocation.proceed();
    }

    @Override
    public int getOrder() {
        // -1 places this after the close interceptor (-2) in the proxy's advice chain.
        return -1;
    }
}
