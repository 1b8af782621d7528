/*
 * Holds the scenario group key of the current thread in a TransmittableThreadLocal, wrapped in a
 * small holder object, so code running for a routed message can read it through
 * getCurrentGroupKey. Callers set the key before the work and remove it afterwards.
 */
package cn.com.belrezo.ext.autoconfigure.grouping;

import com.alibaba.ttl.TransmittableThreadLocal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过TransmittableThreadLocal保存当前线程的多场景groupKey，默认的 groupKey 是 null
 */
public final class ServiceGroupContext {
    private static final Logger log = LoggerFactory.getLogger(ServiceGroupContext.class);
    private String talrevexServiceGroupKey;

    private ServiceGroupContext() {
    }

    private static class TransmittableThreadLocalHolder {
        protected final static TransmittableThreadLocal<ServiceGroupContext> threadLocal2ServiceGroup = new TransmittableThreadLocal<>();
    }

    /**
     * Null when nothing was set, or after removal.
     */
    public static String getCurrentGroupKey() {
        ServiceGroupContext c = TransmittableThreadLocalHolder.threadLocal2ServiceGroup.get();
        if (c == null) {
            return null;
        }
        return c.talrevexServiceGroupKey;
    }

    /**
     * Blank keys are ignored, so passing one leaves any earlier key in place; only removeGroupKey
     * clears it.
     */
    public static void setGroupKey(String groupKey) {
        if (StringUtils.isBlank(groupKey)) {
            return;
        }
        ServiceGroupContext c = TransmittableThreadLocalHolder.threadLocal2ServiceGroup.get();
        if (c == null) {
            c = new ServiceGroupContext();
        }
        c.talrevexServiceGroupKey = groupKey;
        TransmittableThreadLocalHolder.threadLocal2ServiceGroup.set(c);
    }


    public static void removeGroupKey() {
        TransmittableThreadLocalHolder.threadLocal2ServiceGroup.remove();
    }

}
