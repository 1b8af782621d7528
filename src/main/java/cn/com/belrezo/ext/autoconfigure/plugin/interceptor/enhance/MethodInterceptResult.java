package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

/**
 * 传给拦截器 beforeMethod 的参数; 原方法总会执行
 */
public class MethodInterceptResult {
}
