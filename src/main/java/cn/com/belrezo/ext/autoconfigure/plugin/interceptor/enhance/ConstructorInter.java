/*
 * Delegation target that passes each intercepted instance and its constructor arguments to an
 * InstanceConstructorInterceptor, which is loaded by class name through the given class loader
 * once per delegate.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.plugin.InterceptorInstanceLoader;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

/**
 * 构造方法的委托目标：原构造方法执行完后调用拦截器的 onConstruct
 */
public class ConstructorInter {

    private final InstanceConstructorInterceptor interceptor;

    public ConstructorInter(String interceptorClassName, ClassLoader classLoader) {
        // A load failure is rethrown unchecked with the class name attached, so a bad name fails
        // when this delegate is built rather than on the first constructor call.
        try {
            interceptor = InterceptorInstanceLoader.load(interceptorClassName, classLoader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create InstanceConstructorInterceptor " + interceptorClassName, e);
        }
    }

    @RuntimeType
    public void intercept(@This Object obj, @AllArguments Object[] allArguments) {
        interceptor.onConstruct(obj, allArguments);
    }
}
