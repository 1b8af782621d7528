/*
 * Around-advice for instance methods whose original body is invoked through the @Morph callable
 * with the same argument array that beforeMethod received, so element changes made there become
 * the arguments of the original call. The order and error handling match the plain instance
 * delegate: beforeMethod and the body, then either handleMethodException and a rethrow, or
 * afterMethod supplying the result.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.plugin.InterceptorInstanceLoader;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Morph;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

/**
 * 同 {@link InstMethodsInter}，但原方法以拦截器在 beforeMethod 中改过的参数调用
 */
public class InstMethodsInterWithOverrideArgs {

    private final InstanceMethodsAroundInterceptor interceptor;

    public InstMethodsInterWithOverrideArgs(String interceptorClassName, ClassLoader classLoader) {
        try {
            interceptor = InterceptorInstanceLoader.load(interceptorClassName, classLoader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create InstanceMethodsAroundInterceptor " + interceptorClassName, e);
        }
    }

    @RuntimeType
    public Object intercept(@This Object obj, @AllArguments Object[] allArguments, @Origin Method method,
                            @Morph OverrideCallable zuper) throws Throwable {
        MethodInterceptResult result = new MethodInterceptResult();
        interceptor.beforeMethod(obj, method, allArguments, method.getParameterTypes(), result);
        // The lambda captures the array reference, not a copy, so if afterMethod invokes this
        // callable, the body runs again with the array's contents at that moment.
        Callable<Object> zuperCall = () -> zuper.call(allArguments);
        Object ret = null;
        try {
            ret = zuperCall.call();
        } catch (Throwable t) {
            interceptor.handleMethodException(obj, method, allArguments, method.getParameterTypes(), t);
            throw t;
        }
        return interceptor.afterMethod(zuperCall, obj, method, allArguments, method.getParameterTypes(), ret);
    }
}
