package cn.com.belrezo.ext.autoconfigure.core.utils;

import java.net.URL;
import java.security.CodeSource;

/**
 * 判断应用的运行方式。
 */
public final class SpringBootUtils {

    private SpringBootUtils() {
    }

    /**
     * 是否以 java -jar 方式从打好的 spring boot jar 中运行(类来自jar中的jar)。
     */
    public static boolean isJarInJarMode() {
        CodeSource codeSource = SpringBootUtils.class.getProtectionDomain().getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        return location != null && location.toString().contains("!/");
    }

    /**
     * 当前线程是否运行在单元测试(JUnit)中。
     */
    public static boolean isUnitTestMode() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }
}
