/*
 * Formats timestamps as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone.
 */
package cn.com.talrevex.wolf.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期工具类
 */
public final class DateUtils {

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all threads.
     */
    private static final DateTimeFormatter SECOND_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateUtils() {
    }

    /**
     * 格式化到秒：yyyy-MM-dd HH:mm:ss
     */
    public static String getSecondStr(Date date) {
        return date == null ? null : getSecondStr(date.getTime());
    }

    /**
     * 格式化到秒：yyyy-MM-dd HH:mm:ss
     */
    public static String getSecondStr(long timeMillis) {
        // Example: 0 ms in a UTC zone gives "1970-01-01 00:00:00". The default zone is read again
        // on each call.
        return SECOND_FORMATTER.format(Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()));
    }
}
