package cn.com.talrevex.boot.utils;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * 获取spring aop代理背后的原始对象
 */
public final class AopTargetUtils {

    private AopTargetUtils() {
    }

    /**
     * 逐层剥掉jdk或cglib代理，返回最里层的目标对象；不是代理时原样返回
     */
    public static Object getTarget(Object proxy) {
        Object current = proxy;
        try {
            while (AopUtils.isAopProxy(current) && current instanceof Advised) {
                Object target = ((Advised) current).getTargetSource().getTarget();
                if (target == null) {
                    break;
                }
                current = target;
            }
        } catch (Exception e) {
            throw new IllegalStateException("can not get target of " + proxy, e);
        }
        return current;
    }
}
