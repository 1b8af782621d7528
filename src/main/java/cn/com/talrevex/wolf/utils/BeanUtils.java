/*
 * Creates a new target instance and copies matching properties from the source using Spring's bean
 * utilities. A null source gives null.
 */
package cn.com.talrevex.wolf.utils;

/**
 * 属性拷贝工具：按同名属性（getter 与 setter 类型兼容）拷贝
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * 新建一个 targetClass 的实例（需要无参构造函数），把 source 的属性拷贝过去；source 为null时返回null
     */
    public static <T> T copy(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        // instantiateClass throws BeanInstantiationException for an abstract class or an
        // interface.
        T target = org.springframework.beans.BeanUtils.instantiateClass(targetClass);
        org.springframework.beans.BeanUtils.copyProperties(source, target);
        return target;
    }
}
