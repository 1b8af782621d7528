package cn.com.belrezo.ext.autoconfigure.initserver.environment;

import cn.com.talrevex.boot.utils.MainApplicationContextHolder;

import org.springframework.context.ApplicationContext;

/**
 * 部署环境，由主容器激活的profile（dev、test、prepub、prod）决定，未激活其中任何一个时为PROD
 */
public enum DeployEnvironment {
    DEV, TEST, PREPUB, PROD;

    public static DeployEnvironment getCurrentEnvironment() {
        ApplicationContext context = MainApplicationContextHolder.getApplicationContext();
        if (context != null) {
            for (String profile : context.getEnvironment().getActiveProfiles()) {
                for (DeployEnvironment e : values()) {
                    if (e.name().equalsIgnoreCase(profile)) {
                        return e;
                    }
                }
            }
        }
        return PROD;
    }
}
