/*
 * Immutable record of a listener method, the bean it is invoked on, and the name of its output
 * channel.
 */
package cn.com.belrezo.ext.stream.binding;

import java.lang.reflect.Method;

public class StreamListenerHandlerMethodMapping {


    private final Object targetBean;

    private final Method method;

    private final String outputChannel;


    public StreamListenerHandlerMethodMapping(Object targetBean, Method method, String outputChannel) {
        this.targetBean = targetBean;
        this.method = method;
        this.outputChannel = outputChannel;
    }

    /**
     * The getters are package-private, so only classes in the binding package can read the
     * mapping.
     */
    Object getTargetBean() {
        return targetBean;
    }

    Method getMethod() {
        return method;
    }

    String getOutputChannel() {
        return outputChannel;
    }
}
