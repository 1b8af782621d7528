/*
 * Unwraps any Spring AOP proxies around the given EurekaClient until the raw object is reached,
 * then calls DiscoveryClient's refreshRegistry through reflection after making it accessible.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Method;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ReflectionUtils;

/**
 * eureka客户端工具类
 */
public final class EurekaClientUtils {

    private EurekaClientUtils() {
    }

    /**
     * 立即从eureka服务端拉取一次注册表，而不是等待下一次定时刷新。
     */
    public static void refreshRegistry(EurekaClient eurekaClient) {
        Object target = eurekaClient;
        try {
            // Loops because proxies may be nested. Each step asks the proxy's target source for
            // its target, and any failure there becomes an IllegalStateException.
            while (AopUtils.isAopProxy(target) && target instanceof Advised) {
                target = ((Advised) target).getTargetSource().getTarget();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Method method = ReflectionUtils.findMethod(DiscoveryClient.class, "refreshRegistry");
        // Fails fast when the unwrapped object is not a DiscoveryClient, for example another
        // EurekaClient implementation, or when the method cannot be found.
        if (method == null || !(target instanceof DiscoveryClient)) {
            throw new IllegalStateException("can not refresh registry of " + eurekaClient);
        }
        ReflectionUtils.makeAccessible(method);
        ReflectionUtils.invokeMethod(method, target);
    }
}
