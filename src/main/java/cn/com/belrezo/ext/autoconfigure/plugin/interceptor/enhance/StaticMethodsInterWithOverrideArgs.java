/*
 * Around-advice for static methods that resolves the interceptor by name through the class's
 * loader on each call. It invokes the original body through the @Morph callable with the array
 * beforeMethod saw, so element changes made there become the arguments used. afterMethod's return
 * value replaces the body's result.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.plugin.InterceptorInstanceLoader;

import java.lang.reflect.Method;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Morph;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

/**
 * 同 {@link StaticMethodsInter}，但原方法以拦截器在 beforeMethod 中改过的参数调用
 */
public class StaticMethodsInterWithOverrideArgs {

    private final String staticMethodsAroundInterceptorClassName;

    public StaticMethodsInterWithOverrideArgs(String staticMethodsAroundInterceptorClassName) {
        this.staticMethodsAroundInterceptorClassName = staticMethodsAroundInterceptorClassName;
    }

    @RuntimeType
    public Object intercept(@Origin Class<?> clazz, @AllArguments Object[] allArguments, @Origin Method method,
                            @Morph OverrideCallable zuper) throws Throwable {
        // Reflective load errors propagate out before any interceptor hook runs.
        StaticMethodsAroundInterceptor interceptor = InterceptorInstanceLoader.load(staticMethodsAroundInterceptorClassName,
                clazz.getClassLoader());
        MethodInterceptResult result = new MethodInterceptResult();
        interceptor.beforeMethod(clazz, method, allArguments, method.getParameterTypes(), result);
        Object ret = null;
        try {
            // The same array instance is passed on, so element edits made in beforeMethod take
            // effect here.
            ret = zuper.call(allArguments);
        } catch (Throwable t) {
            interceptor.handleMethodException(clazz, method, allArguments, method.getParameterTypes(), t);
            // Rethrown unchanged after the interceptor sees it; afterMethod is given no callable
            // in this variant.
            throw t;
        }
        return interceptor.afterMethod(clazz, method, allArguments, method.getParameterTypes(), ret);
    }
}
