/*
 * Hooks into Hystrix fallback handling. It logs, at warn level, the group, key and stack trace of
 * a command whose run failed and whose fallback then succeeded; fallback errors pass through
 * unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixInvokable;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hystrix执行钩子，在局部降级时打印相关的信息到日志中。
 */
public class TalrevexHystrixCommandExecutionHook extends HystrixCommandExecutionHook {

    private final static Logger logger = LoggerFactory.getLogger(TalrevexHystrixCommandExecutionHook.class);

    @Override
    public <T> Exception onFallbackError(HystrixInvokable<T> commandInstance, Exception e) {
        return super.onFallbackError(commandInstance, e);
    }

    /**
     * 当进入fallback时打印相关的信息，会打印group和key。
     *
     * @param commandInstance command
     * @param <T>             info
     */
    @Override
    public <T> void onFallbackSuccess(HystrixInvokable<T> commandInstance) {
        if (commandInstance instanceof HystrixCommand) {
            HystrixCommand c = (HystrixCommand) commandInstance;
            Throwable e = c.getExecutionException();
            // Nothing is logged when the command is not a HystrixCommand or has no recorded
            // execution exception. The throwable, passed after the two placeholder values, makes
            // SLF4J print its stack trace.
            if (e != null) {
                logger.warn("hystrix group:{}, key:{} execute failed and entered fallback",
                        c.getCommandGroup().name(), c.getCommandKey().name(), e);
            }
        }
    }
}
