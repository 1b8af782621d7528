/*
 * Keeps at most one marker per thread telling instrumentation to ignore nested calls. The marker
 * is identified either by a string key or by a target instance or class, a method name and an
 * argument array. Each mark method replaces any existing marker on the current thread, the
 * is*Marked methods compare against it, and unmark clears it. The recorder entry points call
 * unmark before each new trace. Instance, class and argument matches use reference identity, so
 * only the very same objects match.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import org.apache.commons.lang3.StringUtils;

/**
 * 线程内的忽略子调用标记
 */
public final class IgnoreSubInvokesContext {

    /**
     * Lazy-holder idiom: the ThreadLocal is created on first use of this nested class.
     */
    private static class IgnoreSubInvokesThreadLocalHolder {
        private static final ThreadLocal<IgnoreSubInvokesContext> ignoreSubInvokesThreadLocal = new ThreadLocal<>();
    }

    public static void keyMark(String key) {
        // A blank key is ignored and leaves any existing marker in place.
        if (StringUtils.isBlank(key)) {
            return;
        }
        IgnoreSubInvokesContext marker = new IgnoreSubInvokesContext(key);
        IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.set(marker);
    }

    public static void instMark(Object inst, String methodName, Object[] allArguments) {
        if (inst == null || methodName == null) {
            return;
        }
        // clazz stays null, so isStaticMarked can never match this marker; only isInstMarked can.
        IgnoreSubInvokesContext marker = new IgnoreSubInvokesContext(inst, null, methodName, allArguments);
        IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.set(marker);
    }

    public static void staticMark(Class clazz, String methodName, Object[] allArguments) {
        if (clazz == null || methodName == null) {
            return;
        }
        IgnoreSubInvokesContext marker = new IgnoreSubInvokesContext(null, clazz, methodName, allArguments);
        IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.set(marker);
    }

    /**
     * True for any marker kind, keyed or call-based.
     */
    public static boolean isMarked() {
        IgnoreSubInvokesContext marker = IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.get();
        return marker != null;
    }

    public static boolean isKeyMarked(String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        IgnoreSubInvokesContext marker = IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.get();
        if (marker == null) {
            return false;
        }
        // Call markers have a null key, so they never match a key check.
        return key.equals(marker.key);
    }

    public static boolean isInstMarked(Object inst, String methodName, Object[] allArguments) {
        if (inst == null || methodName == null) {
            return false;
        }
        IgnoreSubInvokesContext marker = IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.get();
        if (marker == null) {
            return false;
        }
        // Key and static markers have a null inst, which fails the first comparison before
        // methodName is read, so a key marker's null methodName is never dereferenced. An argument
        // array with equal contents but a different reference does not match.
        return (marker.inst == inst) && marker.methodName.equals(methodName) && marker.allArguments == allArguments;
    }

    public static boolean isStaticMarked(Class clazz, String methodName, Object[] allArguments) {
        if (clazz == null || methodName == null) {
            return false;
        }
        IgnoreSubInvokesContext marker = IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.get();
        if (marker == null) {
            return false;
        }
        // Same identity rules as isInstMarked: a key or instance marker has a null clazz and fails
        // the first comparison.
        return (marker.clazz == clazz) && marker.methodName.equals(methodName) && marker.allArguments == allArguments;
    }

    public static void unmark() {
        // remove drops the thread's entry entirely, so a reused pooled thread starts with no
        // marker.
        IgnoreSubInvokesThreadLocalHolder.ignoreSubInvokesThreadLocal.remove();
    }

    private final Object inst;
    private final Class clazz;
    private final String methodName;
    private final Object[] allArguments;
    private final String key;

    private IgnoreSubInvokesContext(Object inst, Class clazz, String methodName, Object[] allArguments) {
        this.inst = inst;
        this.clazz = clazz;
        this.methodName = methodName;
        this.allArguments = allArguments;
        this.key = null;
    }

    private IgnoreSubInvokesContext(String key) {
        this.inst = null;
        this.clazz = null;
        this.methodName = null;
        this.allArguments = null;
        this.key = key;
    }
}
