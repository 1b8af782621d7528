package cn.com.talrevex.boot.netflix.feign.hystrix.conf;

import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;

import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * 把 {@link FeignHystrixProperty} 列表转成hystrix的command及线程池配置，属性名与取值规则同 hystrix-javanica
 * （未知的属性名抛 IllegalArgumentException）
 */
public final class HystrixPropertiesManager {

    private HystrixPropertiesManager() {
    }

    public static HystrixCommandProperties.Setter initializeCommandProperties(List<FeignHystrixProperty> properties) {
        return com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.initializeCommandProperties(toJavanica(properties, false));
    }

    public static HystrixThreadPoolProperties.Setter initializeThreadPoolProperties(List<FeignHystrixProperty> properties) {
        return com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.initializeThreadPoolProperties(toJavanica(properties, true));
    }

    /**
     * 线程池属性与command属性写在同一个列表中，各自只取自己认识的那部分
     */
    private static List<HystrixProperty> toJavanica(List<FeignHystrixProperty> properties, boolean threadPool) {
        List<HystrixProperty> result = new ArrayList<>();
        if (properties == null) {
            return result;
        }
        for (FeignHystrixProperty p : properties) {
            if (isThreadPoolProperty(p.name()) == threadPool) {
                result.add(new HystrixProperty() {
                    @Override
                    public String name() {
                        return p.name();
                    }

                    @Override
                    public String value() {
                        return p.value();
                    }

                    @Override
                    public Class<? extends Annotation> annotationType() {
                        return HystrixProperty.class;
                    }
                });
            }
        }
        return result;
    }

    private static boolean isThreadPoolProperty(String name) {
        switch (name) {
            case "coreSize":
            case "maximumSize":
            case "allowMaximumSizeToDivergeFromCoreSize":
            case "keepAliveTimeMinutes":
            case "maxQueueSize":
            case "queueSizeRejectionThreshold":
                return true;
            default:
                return false;
        }
    }
}
