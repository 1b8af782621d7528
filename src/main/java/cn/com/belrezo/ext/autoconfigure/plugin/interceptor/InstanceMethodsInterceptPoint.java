package cn.com.belrezo.ext.autoconfigure.plugin.interceptor;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Pairs an instance-method matcher with an interceptor class name; isOverrideArgs decides whether
 * that interceptor may replace the call's arguments.
 */
public interface InstanceMethodsInterceptPoint {

    /**
     * 获取被代理的实例方法的匹配器
     *
     * @return {@link ElementMatcher} for {@link MethodDescription}
     */
    ElementMatcher<MethodDescription> getMethodsMatcher();

    /**
     * 获取拦截器的类名
     *
     * @return 拦截器的类全名
     */
    String getMethodsInterceptor();

    /**
     * 是否可以改变方法参数 {@param EnhancedInstance} 不会被修改
     *
     * @return true 修改参数 false 不修改参数
     */
    boolean isOverrideArgs();
}
