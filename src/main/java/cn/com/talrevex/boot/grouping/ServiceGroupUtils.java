package cn.com.talrevex.boot.grouping;

import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;

/**
 * 当前线程的多场景 groupKey，存取都在 {@link ServiceGroupContext} 中
 */
public final class ServiceGroupUtils {

    private ServiceGroupUtils() {
    }

    public static String getCurrentGroupKey() {
        return ServiceGroupContext.getCurrentGroupKey();
    }

    public static void setGroupKey(String groupKey) {
        ServiceGroupContext.setGroupKey(groupKey);
    }
}
