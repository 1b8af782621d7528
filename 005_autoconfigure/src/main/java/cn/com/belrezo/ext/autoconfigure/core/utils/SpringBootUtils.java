package cn.com.belrezo.ext.autoconfigure.core.utils;

/**
 * Facts about how the current process was started.
 */
public final class SpringBootUtils {

    private SpringBootUtils() {
    }

    /**
     * True when a unit test framework (JUnit 4/5 or TestNG) is on the class path, as it is only in
     * test runs.
     */
    public static boolean isUnitTestMode() {
        for (String className : new String[]{"org.junit.Test", "org.junit.jupiter.api.Test", "org.testng.annotations.Test"}) {
            try {
                Class.forName(className, false, SpringBootUtils.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException ignored) {
                // next
            }
        }
        return false;
    }
}
