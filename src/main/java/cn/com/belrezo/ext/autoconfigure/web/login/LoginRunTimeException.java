/*
 * Unchecked exception the login interceptor uses to rethrow write, redirect and URL-encoding
 * failures.
 */
package cn.com.belrezo.ext.autoconfigure.web.login;

public class LoginRunTimeException extends RuntimeException {
    public LoginRunTimeException(String message) {
        super(message);
    }

    public LoginRunTimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginRunTimeException(Throwable cause) {
        super(cause);
    }
}
