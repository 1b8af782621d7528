package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Instruments an elastic-job class so that its constructors go through one of the job monitor's
 * constructor interceptors: the registry center's through ElasticjobRegistryInterceptor, the job
 * scheduler's through JobSchedulerInterceptor.
 */
public class ElasticjobConstructorInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private final String enhanceClass;
    private final String constructorInterceptor;

    public ElasticjobConstructorInstrumentation(String enhanceClass, String constructorInterceptor) {
        this.enhanceClass = enhanceClass;
        this.constructorInterceptor = constructorInterceptor;
    }

    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(enhanceClass);
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        return new ConstructorInterceptPoint[]{new ConstructorInterceptPoint() {
            @Override
            public ElementMatcher<MethodDescription> getConstructorMatcher() {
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
        return new InstanceMethodsInterceptPoint[0];
    }
}
