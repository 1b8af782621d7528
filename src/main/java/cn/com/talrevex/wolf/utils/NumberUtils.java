/*
 * Parses int and long values, returning a fallback instead of throwing an exception.
 */
package cn.com.talrevex.wolf.utils;

/**
 * 数字工具类
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 解析int，为空或格式不对时返回默认值
     */
    public static int parseInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            // Trimming lets " 42 " parse as 42. An empty string or an overflowing value such as
            // "2147483648" returns the default.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 解析long，为空或格式不对时返回默认值
     */
    public static long parseLong(String str, long defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            // Same rules as parseInt, over the long range.
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
