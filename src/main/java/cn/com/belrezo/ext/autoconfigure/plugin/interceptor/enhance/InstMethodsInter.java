/*
 * Around-advice for instance methods: each call runs the interceptor's beforeMethod, then the
 * original body through the super call, then afterMethod, whose return value becomes the caller's
 * result. The interceptor is loaded once in the constructor and shared by every call through this
 * delegate.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.plugin.InterceptorInstanceLoader;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;

/**
 * 实例方法的委托目标：依次调用拦截器的 beforeMethod、原方法、afterMethod
 */
public class InstMethodsInter {

    private final InstanceMethodsAroundInterceptor interceptor;

    public InstMethodsInter(String interceptorClassName, ClassLoader classLoader) {
        try {
            interceptor = InterceptorInstanceLoader.load(interceptorClassName, classLoader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create InstanceMethodsAroundInterceptor " + interceptorClassName, e);
        }
    }

    @RuntimeType
    public Object intercept(@This Object obj, @AllArguments Object[] allArguments, @SuperCall Callable<?> zuper,
                            @Origin Method method) throws Throwable {
        // Created per call and not read again here; the original body runs unless beforeMethod
        // throws.
        MethodInterceptResult result = new MethodInterceptResult();
        interceptor.beforeMethod(obj, method, allArguments, method.getParameterTypes(), result);
        Object ret = null;
        try {
            ret = zuper.call();
        } catch (Throwable t) {
            // On failure the interceptor sees the throwable, which is then rethrown unchanged, and
            // afterMethod is skipped.
            interceptor.handleMethodException(obj, method, allArguments, method.getParameterTypes(), t);
            throw t;
        }
        // afterMethod also receives the super call and may return something other than ret.
        return interceptor.afterMethod(zuper, obj, method, allArguments, method.getParameterTypes(), ret);
    }
}
