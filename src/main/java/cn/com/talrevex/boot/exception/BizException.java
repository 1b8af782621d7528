package cn.com.talrevex.boot.exception;

import cn.com.talrevex.boot.netflix.feign.hystrix.HystrixDisabled;

/**
 * Hystrix中为内部异常，设置不会触发降级
 * 可以使用 {@link #getOrPropagate} 提取
 *
 */
@HystrixDisabled
public class BizException extends Exception {
    /**
     * This caps how far down the cause chain getFinalCause walks. It also guards against cyclic
     * cause chains, which would otherwise loop forever.
     */
    private static final int MAX_DEPTH = 25;

    private String code;

    public BizException(String message) {
        super(message);
    }

    /**
     * 异常信息的code，主要用于监控异常
     *
     * @param code code
     * @return 返回异常本身做链式调用
     */
    public BizException withCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return code;
    }

    /**
     * 获取 原因异常，若非异常本身，则向上层抛出
     * Extracts a {@link BizException} from the final cause of an arbitrary throwable.
     * If the final cause is a {@link BizException}, it is returned.
     * Otherwise the given throwable is rethrown as a {@link RuntimeException} or {@link Error}.
     *
     */
    public static BizException getOrPropagate(Throwable e) {
        // Only the deepest cause is tested. A BizException that sits in the middle of the chain is
        // not found, and the original throwable is propagated instead.
        Throwable finalE = getFinalCause(e);
        if (finalE instanceof BizException) {
            return (BizException) finalE;
        } else {
            throw propagate(e);
        }
    }

    /**
     * 获得 具体的异常
     *
     */
    private static Throwable getFinalCause(Throwable e) {
        {
            int depth = 0;
            while (e.getCause() != null) {
                e = e.getCause();
                // Past the cap, a new RuntimeException is returned instead of a cause. It is not a
                // BizException, so getOrPropagate then propagates the original.
                if (depth++ >= MAX_DEPTH) {
                    return new RuntimeException("Stack too deep to get final cause");
                }
            }
            return e;
        }
    }

    /**
     * 向外抛出
     *
     * @param t 异常
     */
    private static RuntimeException propagate(Throwable t) {
        // This always throws. The RuntimeException return type only lets callers write "throw
        // propagate(e)" so the compiler sees the branch end.
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // A checked exception is wrapped so it can escape without a throws clause.
        throw new RuntimeException(t);
    }

}
