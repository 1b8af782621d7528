/*
 * Unchecked exception whose message always starts with a fixed security-rule prefix.
 */
package cn.com.belrezo.ext.autoconfigure.security.exception;

public class TalrevexSecurityException extends RuntimeException {

    public TalrevexSecurityException(String message) {
        super("安全规则:" + message);
    }

}
