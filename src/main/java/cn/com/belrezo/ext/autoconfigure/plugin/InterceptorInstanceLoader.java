/*
 * Keeps one instance of each interceptor class per class loader of the enhanced class. It creates
 * an instance through the no-argument constructor on the first request and returns the cached
 * object afterwards, even when several threads race.
 */
package cn.com.belrezo.ext.autoconfigure.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类加载器缓存拦截器实例：同一类加载器下同名拦截器只创建一次
 */
public class InterceptorInstanceLoader {

    /**
     * The outer key is the target class's loader and the inner key is the interceptor class name.
     * Both maps are concurrent because classes can load on many threads at once.
     */
    private static final Map<ClassLoader, Map<String, Object>> INSTANCES = new ConcurrentHashMap<>();

    private InterceptorInstanceLoader() {
    }

    /**
     * @param className         拦截器类全名
     * @param targetClassLoader 被增强类的类加载器，为 null 时表示启动类加载器
     */
    @SuppressWarnings("unchecked")
    public static <T> T load(String className, ClassLoader targetClassLoader) throws ReflectiveOperationException {
        // ConcurrentHashMap rejects null keys, so the bootstrap case is stored under a placeholder
        // loader.
        ClassLoader key = targetClassLoader == null ? NullClassLoader.INSTANCE : targetClassLoader;
        Map<String, Object> instances = INSTANCES.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        Object instance = instances.get(className);
        if (instance == null) {
            // Class.forName with a null loader would search only the bootstrap loader, so this
            // class's own loader resolves the interceptor instead.
            ClassLoader loader = targetClassLoader == null ? InterceptorInstanceLoader.class.getClassLoader() : targetClassLoader;
            instance = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            // Two threads may both construct an instance; putIfAbsent keeps the first one stored,
            // and the other thread returns that one too.
            Object old = instances.putIfAbsent(className, instance);
            if (old != null) {
                instance = old;
            }
        }
        return (T) instance;
    }
}
