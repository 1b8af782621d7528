/*
 * Callback that takes a whole argument array and returns an Object result.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

public interface OverrideCallable {
    Object call(Object[] allArguments);
}
