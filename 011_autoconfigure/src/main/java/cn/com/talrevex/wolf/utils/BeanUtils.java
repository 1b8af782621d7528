package cn.com.talrevex.wolf.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cglib.beans.BeanCopier;

/**
 * 基于 cglib BeanCopier 的属性拷贝工具，按同名且类型相同的 getter/setter 拷贝
 */
public final class BeanUtils {

    private static final Map<String, BeanCopier> COPIERS = new ConcurrentHashMap<>();

    private BeanUtils() {
    }

    /**
     * 新建一个 targetClass 的实例（需要无参构造函数），把 source 的属性拷贝过去；source 为null时返回null
     */
    public static <T> T copy(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        T target;
        try {
            target = targetClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("can not instantiate " + targetClass.getName(), e);
        }
        String key = source.getClass().getName() + "->" + targetClass.getName();
        BeanCopier copier = COPIERS.computeIfAbsent(key, k -> BeanCopier.create(source.getClass(), targetClass, false));
        copier.copy(source, target, null);
        return target;
    }
}
