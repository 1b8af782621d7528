package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import java.lang.reflect.Method;

/**
 * Around hooks for instance methods. beforeMethod can short-circuit the call through result, and
 * afterMethod's return value is what the caller receives. Unlike the static variant, before and
 * after may throw any Throwable.
 */
public interface InstanceMethodsAroundInterceptor {

    /**
     * 被代理的方法调用，被拦截的方法执行之前
     *
     * @param objInst            被增强实例 (this)
     * @param method             被拦截方法
     * @param allArguments       被拦截方法的参数列表
     * @param argumentsTypes     被拦截方法的参数类型列表
     * @param result change this result, if you want to truncate the method.
     */
    void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                      MethodInterceptResult result) throws Throwable;

    /**
     * @param zuperCall          再次调用被拦截方法的 {@link java.util.concurrent.Callable}
     * @param objInst            被拦截实例 (this)
     * @param method             被拦截方法
     * @param allArguments       被拦截方法的参数列表
     * @param argumentsTypes     被拦截方法的参数类型列表
     * @param ret                被代理的方法执行的返回值
     * @return 方法的返回值
     */
    Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                       Object ret) throws Throwable;

    /**
     * 被代理的方法抛出异常时触发
     *
     * @param objInst            被拦截实例 (this)
     * @param method             被拦截方法
     * @param allArguments       被拦截方法的参数列表
     * @param argumentsTypes     被拦截方法的参数类型列表
     * @param t                  方法异常
     */
    void handleMethodException(Object objInst, Method method, Object[] allArguments,
                               Class<?>[] argumentsTypes, Throwable t);
}
