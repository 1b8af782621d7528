/*
 * Unchecked exception that carries another throwable as its cause.
 */
package cn.com.talrevex.boot.exception;

public class BelreZoRuntimeException extends RuntimeException {

    public BelreZoRuntimeException(Throwable cause) {
        super(cause);
    }
}
