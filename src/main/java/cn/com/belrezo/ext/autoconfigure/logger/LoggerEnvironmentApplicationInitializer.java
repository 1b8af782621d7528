/*
 * Spring Boot environment post-processor that, in Docker (RUN_IN_DOCKER is "true") with an active
 * profile starting with "prod", appends an underscore and the current millisecond timestamp to the
 * configured log directory, so each start writes to a new directory. The new value is added as a
 * highest-priority property source rather than changing the existing one.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

/**
 * 日志输出文件夹初始化
 * <p>
 * 在docker中运行的生产环境下，将日志输出目录修改为独立的目录，如`logging.path=xxxx_123456`
 *
 */
public class LoggerEnvironmentApplicationInitializer implements EnvironmentPostProcessor {
    /**
     * Boolean.valueOf is true only for "true", case ignored; an unset variable gives false. Read
     * once when the class loads.
     */
    private static final Boolean IS_DORKER_ENV = Boolean.valueOf(System.getenv("RUN_IN_DOCKER"));
    private static final String LOGGER_PATH_KEY = "logging.path";

    public static boolean isProdEnv(ConfigurableEnvironment environment) {
        String[] activeProfiles = environment.getActiveProfiles();
        for (String p : activeProfiles) {
            // Prefix match, so "prod", "prod-eu" and "production" all count.
            if (p != null && p.startsWith("prod")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if (!IS_DORKER_ENV) {
            return;
        }

        if (!isProdEnv(environment)) {
            return;
        }

        // Boot 2.3 reads `logging.file.path` first, `logging.path` only without it
        String key = environment.containsProperty("logging.file.path") ? "logging.file.path" : LOGGER_PATH_KEY;
        // 应用没有设置日志目录
        if (!environment.containsProperty(key)) {
            return;
        }

        String loggerPath = environment.getProperty(key);

        // One trailing slash is removed so the suffix attaches to the directory name: "/logs/app/"
        // becomes "/logs/app_" followed by the millisecond timestamp.
        if (StringUtils.endsWithIgnoreCase(loggerPath, "/")) {
            loggerPath = loggerPath.substring(0, loggerPath.length() - 1);
        }

        Map<String, Object> map = new HashMap<>();
        // Written under the same key that was read, so the override targets the property Boot
        // actually uses.
        map.put(key, loggerPath + "_" + System.currentTimeMillis());
        PropertySource<?> propertySource = new MapPropertySource("loggingConfig", map);
        MutablePropertySources mutablePropertySources = environment.getPropertySources();
        // Put first so this value outranks every other source of the key, including
        // command-line arguments.
        mutablePropertySources.addFirst(propertySource);

    }
}
