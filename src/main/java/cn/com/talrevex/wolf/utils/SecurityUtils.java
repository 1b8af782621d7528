/*
 * Wraps Base64 encoding and decoding, and MD5 hex digests of UTF-8 text.
 */
package cn.com.talrevex.wolf.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.util.DigestUtils;

/**
 * 编码与摘要工具类
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * base64编码
     */
    public static String encode2StringByBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * base64解码
     */
    public static byte[] decodeBase64(String str) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped input still decodes.
        return Base64.getMimeDecoder().decode(str);
    }

    /**
     * md5摘要，返回32位小写十六进制串
     */
    public static String encode2StringByMd5(String str) {
        // The string is hashed as UTF-8 bytes, and the 16 digest bytes give 32 hex characters.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }
}
