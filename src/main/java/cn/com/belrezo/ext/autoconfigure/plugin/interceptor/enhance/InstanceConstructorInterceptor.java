package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

/**
 * Receives the enhanced instance and the intercepted constructor's arguments.
 */
public interface InstanceConstructorInterceptor {

    /**
     * 构造方法调用
     *
     * @param objInst       被增强实例 (this)
     * @param allArguments  拦截的构造方法的参数
     */
    void onConstruct(Object objInst, Object[] allArguments);

}
