package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;

/**
 * http servlet response wrapper,能够使得PrintWriter线程安全。
 */
public class ThreadSafeHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private PrintWriter delegateWriter;

    public ThreadSafeHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public synchronized PrintWriter getWriter() throws IOException {
        // The proxy is created once and reused, and the method is synchronized, so concurrent
        // callers all share the same wrapped writer.
        if (delegateWriter == null) {
            PrintWriter writer = super.getWriter();
            ProxyFactory factory = new ProxyFactory();
            factory.setTarget(writer);
            factory.addAdvice(new PrintWriterMethodInterceptor());
            delegateWriter = (PrintWriter) factory.getProxy();
        }

        return delegateWriter;
    }

    static class PrintWriterMethodInterceptor implements MethodInterceptor {
        private volatile boolean errorOccurred;

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            PrintWriter originalWriter = (PrintWriter) invocation.getThis();
            if (methodName.equals("print") || methodName.equals("write") || methodName.equals("println")) {
                // Locking on the real writer keeps one print, write or println, together with its
                // error check and flush, from interleaving with another thread's output.
                synchronized (originalWriter) {
                    Object obj = invocation.proceed();
                    // The error state is captured before the flush, and later checkError calls
                    // return this cached value rather than the live state of the writer.
                    errorOccurred = originalWriter.checkError();
                    originalWriter.flush();
                    return obj;
                }
            } else if (methodName.equals("checkError")) {
                return errorOccurred;
            } else if (methodName.equals("flush")) {
                // Outside flushes are dropped, because each write is already flushed inside the
                // lock.
                return null;
            } else {
                return invocation.proceed();
            }
        }

    }
}
