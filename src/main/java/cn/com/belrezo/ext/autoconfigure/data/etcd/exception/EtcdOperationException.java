package cn.com.belrezo.ext.autoconfigure.data.etcd.exception;

/**
 * etcd操作失败时抛出的异常
 */
public class EtcdOperationException extends RuntimeException {

    public EtcdOperationException(String message) {
        super(message);
    }

    /**
     * Without a message of its own, the exception's message becomes the cause's toString, or null
     * when the cause is null.
     */
    public EtcdOperationException(Throwable cause) {
        super(cause);
    }

    public EtcdOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
