/*
 * Before each bean is initialized, scans its instance fields, inherited ones included, for
 * HttpClient values. It swaps each one for a proxy that resolves the target host of every execute
 * call before the request is sent. Redirects are covered too: the proxy plants a RedirectLocations
 * object in the request context whose add method runs the same host check. A redirect to a refused
 * host therefore fails at the moment the client records it. Fields annotated
 * CanAccessInsideNetwork are left alone, as are static fields.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient.ssre;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * 防SSRF：bean中注入的httpclient字段（未标注{@link CanAccessInsideNetwork}）被替换为包装后的client，
 * 请求的目标（包括跟随的重定向地址）是内网、本机地址时在发出前抛出{@link SsreRiskException}。
 */
public class SsreBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // doWithFields walks the class and its superclasses. Static fields are filtered out, so
        // only this bean's own field values are replaced.
        ReflectionUtils.doWithFields(bean.getClass(), field -> wrapField(bean, field),
                field -> !Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(CanAccessInsideNetwork.class));
        return bean;
    }

    private void wrapField(Object bean, Field field) {
        // A new wrapper per field, because each wrapper holds the one proxy for the client it was
        // given.
        ClientWrapper wrapper = new HttpClientSsreWrapper();
        // Checks the declared field type, not the value. A field declared as Object that holds an
        // HttpClient is skipped, while one declared as CloseableHttpClient is accepted.
        if (!wrapper.acceptableClass().isAssignableFrom(field.getType())) {
            return;
        }
        ReflectionUtils.makeAccessible(field);
        Object client = ReflectionUtils.getField(field, bean);
        // A field that is still null at this point is left as it is and never wrapped.
        if (client != null && wrapper.trySetClient(client)) {
            ReflectionUtils.setField(field, bean, ((HttpClientSsreWrapper) wrapper).getProxy());
        }
    }

    /**
     * 检查目标host：解析出的地址是内网、回环、链路本地或任意地址时抛出异常
     */
    static void checkHost(String host) {
        // A request with no host, e.g. a URI without an authority part, skips the check.
        if (host == null) {
            return;
        }
        InetAddress[] addresses;
        try {
            // Resolves every address of the name, so a host whose DNS answer has one public and
            // one private address is still refused.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            // 无法解析的地址无法访问，交给client自己报错
            return;
        }
        for (InetAddress address : addresses) {
            if (address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress()) {
                throw new SsreRiskException("SSRF risk: access to inside network address " + host + "(" + address.getHostAddress()
                        + ") is refused, mark the field with @CanAccessInsideNetwork if it must");
            }
        }
    }

    /**
     * 包装{@link HttpClient}：execute前检查目标地址
     */
    static class HttpClientSsreWrapper implements ClientWrapper, MethodInterceptor {

        /**
         * Null until trySetClient accepts a client.
         */
        private Object proxy;

        @Override
        public boolean trySetClient(Object object) {
            if (!(object instanceof HttpClient)) {
                return false;
            }
            ProxyFactory factory = new ProxyFactory();
            factory.setTarget(object);
            // Class-based proxying keeps the concrete client type, so a field declared as a
            // subclass such as CloseableHttpClient can still hold the proxy.
            factory.setProxyTargetClass(true);
            factory.addAdvice(this);
            proxy = factory.getProxy();
            return true;
        }

        @Override
        public Class acceptableClass() {
            return HttpClient.class;
        }

        Object getProxy() {
            return proxy;
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            if ("execute".equals(invocation.getMethod().getName())) {
                // The first HttpHost or HttpUriRequest argument decides which host is checked. For
                // execute(HttpHost, HttpRequest), the HttpHost comes first, so the host is taken
                // from it and not from the request.
                for (Object arg : invocation.getArguments()) {
                    if (arg instanceof HttpHost) {
                        checkHost(((HttpHost) arg).getHostName());
                        break;
                    }
                    if (arg instanceof HttpUriRequest) {
                        checkHost(((HttpUriRequest) arg).getURI().getHost());
                        break;
                    }
                }
                // 重定向地址同样检查：默认的重定向策略把每个要跟随的地址加入上下文中的RedirectLocations
                Class<?>[] types = invocation.getMethod().getParameterTypes();
                Object[] args = invocation.getArguments();
                // An overload counts as taking a context only when its last declared parameter is
                // exactly HttpContext.
                boolean hasContext = types.length > 0 && types[types.length - 1] == HttpContext.class;
                // A null context argument is replaced with a fresh BasicHttpContext so the
                // checking redirect list can still be installed.
                HttpContext context = hasContext && args[args.length - 1] != null ? (HttpContext) args[args.length - 1] : new BasicHttpContext();
                // Replaces any REDIRECT_LOCATIONS attribute already in the caller's context. Each
                // redirect URI's host is checked before super.add records it.
                context.setAttribute(HttpClientContext.REDIRECT_LOCATIONS, new RedirectLocations() {
                    @Override
                    public void add(URI uri) {
                        checkHost(uri.getHost());
                        super.add(uri);
                    }
                });
                if (hasContext) {
                    // Puts the context back into the argument array so proceed passes it on; this
                    // matters when the original argument was null.
                    args[args.length - 1] = context;
                } else {
                    Class<?>[] typesWithContext = Arrays.copyOf(types, types.length + 1);
                    typesWithContext[types.length] = HttpContext.class;
                    // For an overload without a context, e.g. execute(HttpUriRequest), looks up
                    // execute(HttpUriRequest, HttpContext) on the target's class with exactly
                    // those parameter types. It then calls that overload with the new context
                    // appended.
                    Method withContext = ReflectionUtils.findMethod(invocation.getThis().getClass(), "execute", typesWithContext);
                    // Without a matching overload, the call falls through to proceed below with
                    // the original arguments.
                    if (withContext != null) {
                        Object[] argsWithContext = Arrays.copyOf(args, args.length + 1);
                        argsWithContext[args.length] = context;
                        return AopUtils.invokeJoinpointUsingReflection(invocation.getThis(), withContext, argsWithContext);
                    }
                }
            }
            // Methods not named execute, such as close, reach the target unchanged.
            return invocation.proceed();
        }
    }
}
