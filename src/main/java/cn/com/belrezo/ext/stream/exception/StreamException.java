/*
 * Unchecked exception that carries only a message, raised when send finds no usable topic.
 */
package cn.com.belrezo.ext.stream.exception;

public class StreamException extends RuntimeException {
    public StreamException(String message) {
        super(message);
    }
}
