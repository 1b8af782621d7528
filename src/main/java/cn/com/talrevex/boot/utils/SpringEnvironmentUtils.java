/*
 * Reads the Spring environment in three ways. It flattens the enumerable property sources into one
 * ordered map, and it derives the current profile and a production flag from the main application
 * context. The last two return null or false while no context is held.
 */
package cn.com.talrevex.boot.utils;

import java.util.LinkedHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * spring Environment 工具类
 */
public final class SpringEnvironmentUtils {

    private SpringEnvironmentUtils() {
    }

    /**
     * 把environment中所有可枚举的属性展开成一个map，同名属性取优先级最高的属性源中的值
     */
    public static LinkedHashMap<String, Object> getFlatEnvironments(Environment environment) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Environments that expose no property sources give an empty map.
        if (!(environment instanceof ConfigurableEnvironment)) {
            return result;
        }
        // Property sources iterate from highest to lowest precedence, so putIfAbsent keeps the
        // first, winning value. A key found in both a higher and a lower source keeps the higher
        // source's value.
        for (PropertySource<?> source : ((ConfigurableEnvironment) environment).getPropertySources()) {
            // Non-enumerable sources cannot list their names, so they are skipped.
            if (source instanceof EnumerablePropertySource) {
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    result.putIfAbsent(name, source.getProperty(name));
                }
            }
        }
        return result;
    }

    /**
     * 当前环境，即主容器的第一个 active profile，没有 active profile 时为第一个 default profile（通常是default）；容器未就绪时返回null
     */
    public static String getCurrentEnv() {
        ApplicationContext context = MainApplicationContextHolder.getApplicationContext();
        if (context == null) {
            return null;
        }
        String[] profiles = context.getEnvironment().getActiveProfiles();
        // Example: no active profiles and default profiles ["default"] give "default"; if both are
        // empty the result is null.
        if (profiles.length == 0) {
            profiles = context.getEnvironment().getDefaultProfiles();
        }
        return profiles.length > 0 ? profiles[0] : null;
    }

    /**
     * 是否线上环境（有以prod开头的 active profile）
     */
    public static boolean isProdEnv() {
        ApplicationContext context = MainApplicationContextHolder.getApplicationContext();
        if (context == null) {
            return false;
        }
        // Matches by prefix, so "prod" and "prod-east" both count. Default profiles are not
        // consulted here.
        for (String profile : context.getEnvironment().getActiveProfiles()) {
            if (profile.startsWith("prod")) {
                return true;
            }
        }
        return false;
    }
}
