/*
 * Maps the main application context's active profiles to a deploy stage, so callers can tell dev,
 * test and prod apart.
 */
package cn.com.belrezo.ext.autoconfigure.initserver.environment;

import cn.com.talrevex.boot.utils.MainApplicationContextHolder;

import org.springframework.context.ApplicationContext;

/**
 * 部署环境，取自主容器的active profiles：dev、test，以prod开头的为prod。
 */
public enum DeployEnvironment {

    DEV, TEST, PROD;

    /**
     * 主容器尚未就绪或没有对应的profile时返回null。
     */
    public static DeployEnvironment getCurrentEnvironment() {
        ApplicationContext context = MainApplicationContextHolder.getApplicationContext();
        if (context == null) {
            return null;
        }
        // Profiles are checked in order and the first match wins. With active profiles
        // ["prod-east", "dev"] the result is PROD. "production" also gives PROD, while
        // "development" matches nothing.
        for (String profile : context.getEnvironment().getActiveProfiles()) {
            if ("dev".equals(profile)) {
                return DEV;
            }
            if ("test".equals(profile)) {
                return TEST;
            }
            if (profile != null && profile.startsWith("prod")) {
                return PROD;
            }
        }
        return null;
    }
}
