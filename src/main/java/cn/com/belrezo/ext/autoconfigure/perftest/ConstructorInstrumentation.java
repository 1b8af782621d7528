/*
 * A reusable plugin definition that makes one class, matched by name, run a given interceptor
 * around its constructors. The class name and interceptor name are plain strings fixed at
 * construction. enhanceClass and the single constructor intercept point return them to the caller,
 * and no instance methods are intercepted.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments the constructors of one class by name with a constructor interceptor: elastic-job's
 * registry center and job scheduler for the job monitor, LettuceConnectionFactory for the perf-test
 * check that every factory is a Spring bean.
 */
public class ConstructorInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private final String enhanceClass;
    private final String constructorInterceptor;

    public ConstructorInstrumentation(String enhanceClass, String constructorInterceptor) {
        this.enhanceClass = enhanceClass;
        this.constructorInterceptor = constructorInterceptor;
    }

    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(enhanceClass);
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        // Builds a new array with one point on each call; that single point covers all
        // constructors.
        return new ConstructorInterceptPoint[]{new ConstructorInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getConstructorMatcher() {
                // any() accepts every constructor regardless of parameters, so a no-arg and a
                // two-arg overload get the same interceptor.
                return ElementMatchers.any();
            }

            @Override
            public String getConstructorInterceptor() {
                return constructorInterceptor;
            }
        }};
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        // An empty array rather than null, so code iterating the points simply finds none.
        return new InstanceMethodsInterceptPoint[0];
    }
}
