/*
 * A logback logging system whose reset, initialize and clean-up steps run only while a shared
 * static flag is true. Once the flag is false, all three overridden lifecycle calls return without
 * touching logback, so the current configuration and its appenders stay in place.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import org.springframework.boot.logging.LogFile;
import org.springframework.boot.logging.LoggingInitializationContext;
import org.springframework.boot.logging.logback.LogbackLoggingSystem;

/**
 * 主容器运行期间(canCleanUp=false)不再重新初始化、也不清理logback，使运行时加上的appender
 * (异步、kafka等)不会被其他容器(如配置刷新时临时创建的容器)的启动与关闭清掉。
 * 通过系统属性 org.springframework.boot.logging.LoggingSystem 选用。
 */
public class NonRefreshLogbackLoggingSystem extends LogbackLoggingSystem {

    /**
     * Static and volatile, so one write from any thread is seen by every instance of this class,
     * including instances that Spring Boot builds for other contexts.
     */
    private static volatile boolean canCleanUp = true;

    public NonRefreshLogbackLoggingSystem(ClassLoader classLoader) {
        super(classLoader);
    }

    /**
     * False turns beforeInitialize, initialize and cleanUp into no-ops, and true restores the
     * parent behavior. The change takes effect on the next lifecycle call; nothing is re-run.
     */
    public static void setCanCleanUp(boolean canCleanUp) {
        NonRefreshLogbackLoggingSystem.canCleanUp = canCleanUp;
    }

    @Override
    public void beforeInitialize() {
        if (canCleanUp) {
            super.beforeInitialize();
        }
    }

    @Override
    public void initialize(LoggingInitializationContext initializationContext, String configLocation, LogFile logFile) {
        if (canCleanUp) {
            super.initialize(initializationContext, configLocation, logFile);
        }
    }

    @Override
    public void cleanUp() {
        if (canCleanUp) {
            super.cleanUp();
        }
    }
}
