/*
 * Around-advice for static methods: on every call the interceptor is looked up by name through the
 * intercepted class's loader, then beforeMethod, the original body and afterMethod run in turn,
 * and afterMethod's return value reaches the caller.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.plugin.InterceptorInstanceLoader;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

/**
 * 静态方法的委托目标：依次调用拦截器的 beforeMethod、原方法、afterMethod
 */
public class StaticMethodsInter {

    /**
     * Only the name is stored; the interceptor is resolved on each call in intercept.
     */
    private final String staticMethodsAroundInterceptorClassName;

    public StaticMethodsInter(String staticMethodsAroundInterceptorClassName) {
        this.staticMethodsAroundInterceptorClassName = staticMethodsAroundInterceptorClassName;
    }

    @RuntimeType
    public Object intercept(@Origin Class<?> clazz, @AllArguments Object[] allArguments, @Origin Method method,
                            @SuperCall Callable<?> zuper) throws Throwable {
        // Load failures are not caught here; they propagate to the caller of the static method
        // before beforeMethod runs.
        StaticMethodsAroundInterceptor interceptor = InterceptorInstanceLoader.load(staticMethodsAroundInterceptorClassName,
                clazz.getClassLoader());
        MethodInterceptResult result = new MethodInterceptResult();
        interceptor.beforeMethod(clazz, method, allArguments, method.getParameterTypes(), result);
        Object ret = null;
        try {
            ret = zuper.call();
        } catch (Throwable t) {
            // The throwable is reported, then rethrown unchanged; afterMethod does not run on this
            // path.
            interceptor.handleMethodException(clazz, method, allArguments, method.getParameterTypes(), t);
            throw t;
        }
        return interceptor.afterMethod(clazz, method, allArguments, method.getParameterTypes(), ret);
    }
}
