package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import java.lang.reflect.Method;

/**
 * Static counterpart of the instance interceptor. It receives the declaring class instead of an
 * instance, and its hooks declare no checked exceptions, so any failure must be unchecked.
 */
public interface StaticMethodsAroundInterceptor {

    /**
     * 被代理的方法调用，被拦截的方法执行之前
     *
     * @param clazz              被拦截的静态方法所在 class
     * @param method             被拦截方法
     * @param allArguments       被拦截方法的参数列表
     * @param parameterTypes     被拦截方法的参数类型列表
     * @param result change this result, if you want to truncate the method.
     */
    void beforeMethod(Class clazz, Method method, Object[] allArguments, Class<?>[] parameterTypes,
                      MethodInterceptResult result);

    /**
     * @param clazz              被拦截的静态方法所在 class
     * @param method             被拦截方法
     * @param allArguments       被拦截方法的参数列表
     * @param parameterTypes     被拦截方法的参数类型列表
     * @param ret                被代理的方法执行的返回值
     * @return 方法的返回值
     */
    Object afterMethod(Class clazz, Method method, Object[] allArguments, Class<?>[] parameterTypes,
                       Object ret);

    /**
     * 被代理的方法抛出异常时触发
     *
     * @param clazz              被拦截的静态方法所在 class
     * @param method             被拦截方法
     * @param allArguments       被拦截方法的参数列表
     * @param parameterTypes     被拦截方法的参数类型列表
     * @param t                  方法异常
     */
    void handleMethodException(Class clazz, Method method, Object[] allArguments,
                               Class<?>[] parameterTypes, Throwable t);
}
