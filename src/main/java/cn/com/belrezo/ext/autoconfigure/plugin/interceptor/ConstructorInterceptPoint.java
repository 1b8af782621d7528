package cn.com.belrezo.ext.autoconfigure.plugin.interceptor;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Pairs a constructor matcher with the fully qualified name of the interceptor class applied to
 * the constructors it matches.
 */
public interface ConstructorInterceptPoint {

    /**
     * Constructor matcher.
     *
     * @return {@link ElementMatcher} for {@link MethodDescription}
     */
    ElementMatcher<MethodDescription> getConstructorMatcher();

    /**
     * Represents an interceptor implementation instance.
     *
     * @return a full qualified class name of the interceptor implementation.
     */
    String getConstructorInterceptor();
}
