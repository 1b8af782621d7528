/*
 * A reusable plugin definition that routes the instance methods of one named class through a given
 * interceptor. Which methods are affected is decided by a caller-supplied Byte Buddy matcher. The
 * matcher and interceptor name are fixed at construction and returned by the single
 * instance-method intercept point. Constructors are left alone.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Instruments the matched instance methods of one class by name with a method interceptor: the
 * cache builders' build methods, for the perf-test routing wrappers and the cache monitor's recorder.
 */
public class MethodInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private final String enhanceClass;
    /**
     * Selects the methods to intercept. For example, ElementMatchers.named("build") picks every
     * method called build, whatever its parameters.
     */
    private final ElementMatcher<MethodDescription> methodsMatcher;
    private final String methodsInterceptor;

    public MethodInstrumentation(String enhanceClass, ElementMatcher<MethodDescription> methodsMatcher, String methodsInterceptor) {
        this.enhanceClass = enhanceClass;
        this.methodsMatcher = methodsMatcher;
        this.methodsInterceptor = methodsInterceptor;
    }

    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(enhanceClass);
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        // An empty array rather than null, so no constructor of the class is intercepted.
        return new ConstructorInterceptPoint[0];
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        // Builds a new array with one point on each call, backed by the same final fields.
        return new InstanceMethodsInterceptPoint[]{new InstanceMethodsInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getMethodsMatcher() {
                return methodsMatcher;
            }

            @Override
            public String getMethodsInterceptor() {
                return methodsInterceptor;
            }

            @Override
            public boolean isOverrideArgs() {
                // Returns false, so this point does not ask for argument overriding.
                return false;
            }
        }};
    }
}
