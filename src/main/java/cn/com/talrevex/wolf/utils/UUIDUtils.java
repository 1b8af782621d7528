/*
 * Generates 32-character hex ids by removing the four dashes from a 36-character UUID string.
 */
package cn.com.talrevex.wolf.utils;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * UUID工具类，生成不带横线的32位十六进制串
 */
public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * 普通的随机id（非加密强度），用于traceId、spanId等
     */
    public static String createUUID() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Two random longs fill the UUID directly, so its version and variant bits are not set.
        return new UUID(r.nextLong(), r.nextLong()).toString().replace("-", "");
    }

    /**
     * 加密强度的随机id（SecureRandom），用于csrf token等
     */
    public static String createSecureUUID() {
        // randomUUID draws from SecureRandom and produces a version 4 UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
