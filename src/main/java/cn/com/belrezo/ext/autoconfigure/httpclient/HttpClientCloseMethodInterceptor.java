/*
 * Intercepts calls on the shared HttpClient proxy and swallows any no-argument close() until a
 * context-closed event arrives. After that event, close() and every other method pass through to
 * the client.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * 公用的HttpClient只能由容器关闭：容器关闭之前对close()的调用被忽略，否则所有使用者都会失效
 */
public class HttpClientCloseMethodInterceptor implements HttpClientMethodInterceptor, ApplicationListener<ContextClosedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientCloseMethodInterceptor.class);

    /**
     * volatile because the event thread sets it and request threads read it. It is never reset, so
     * once it is set, close() always proceeds.
     */
    private volatile boolean contextClosing = false;

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        contextClosing = true;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if ("close".equals(invocation.getMethod().getName()) && invocation.getMethod().getParameterCount() == 0
                && !contextClosing) {
            logger.warn("the shared httpClient is closed by the container only, close() ignored");
            // Returns null because close() is void. Overloads of close that take parameters are
            // not matched and proceed normally.
            return null;
        }
        return invocation.proceed();
    }

    @Override
    public int getOrder() {
        // -2 sorts before the header interceptor's -1, so this interceptor is entered first.
        return -2;
    }
}
