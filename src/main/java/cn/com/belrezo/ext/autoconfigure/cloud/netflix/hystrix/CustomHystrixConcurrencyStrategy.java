/*
 * Carries per-request state from the thread that submits a Hystrix command to the pool thread that
 * runs it: the RpcContext, the DB time-profile threshold and, when CAT is enabled, CAT message
 * ids. wrapCallable wraps each callable in TtlCallable and then in one of two wrappers, which
 * capture RpcContext and the threshold at construction on the submitting thread. Their call()
 * installs that state on the worker, starts DB time profiling and runs the task, then removes the
 * context and ends profiling in finally. The CAT wrapper also links the async call at submission
 * and wraps execution in nested transactions, skipping all of this for callables judged to be
 * timer tasks.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.belrezo.ext.autoconfigure.cat.context.CatContext;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.alibaba.ttl.TtlCallable;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixContextRunnable;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义HystrixConcurrencyStrategy，用于处理线程切换时，对上下文(RpcContext、DB耗时统计、CAT)的传递
 *
 */
public class CustomHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {
    private static final Logger logger = LoggerFactory.getLogger(CustomHystrixConcurrencyStrategy.class);

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        if (CatUtils.isCatEnabled()) {
            // The timer check runs on the raw callable, before TtlCallable wraps it, because the
            // wrapper's own class is not nested in HystrixContextRunnable.
            boolean isTimer = isTimer(callable);
            return new CallableWrapperWithCat<>(TtlCallable.get(callable), isTimer);
        }
        return new CallableWrapper<>(TtlCallable.get(callable));
    }

    /**
     * 用于封装Cat
     *
     * @param <T>
     */
    private static class CallableWrapperWithCat<T> implements Callable<T> {
        private Callable<T> callable;

        /**
         * Set at construction on the submitting thread, so call() can record how long the task
         * waited in the pool queue.
         */
        private Long submitNanoTime;

        private boolean isTimer;


        public CallableWrapperWithCat(Callable<T> callable, boolean isTimer) {
            this.callable = callable;
            submitNanoTime = System.nanoTime();
            this.isTimer = isTimer;
            // isTimer is assigned first because logAsyncCall reads it. rpcContext and
            // currentThreshold are already set at this point, because field initializers run
            // before the constructor body even though they are declared below.
            logAsyncCall(rpcContext);
        }

        /**
         * Captured on the submitting thread when the wrapper is built; call() installs it on the
         * worker thread.
         */
        private RpcContext rpcContext = RpcContext.getContext().clone();
        /**
         * May be null, in which case the worker thread's own threshold is left in place.
         */
        private Integer currentThreshold = DBTimeProfile.getCurrentThreshold();

        @Override
        public T call() throws Exception {
            // Timer tasks run with no CAT transactions and no RpcContext or time-profile setup.
            if (isTimer) {
                return callable.call();
            }
            // The outer transaction spans the whole task. The queue-wait transaction and the inner
            // call transaction are logged under it, and the server side of the remote call is
            // linked through ids read from rpcContext.
            Transaction all = Cat.newTransaction("ThreadPool", "hystrix.callable");
            Cat.logRemoteCallServer(getCatContext(rpcContext));
            CatUtils.newCompletedTransaction("ThreadPool", "hystrix.queue.wait", submitNanoTime);
            Transaction call = Cat.newTransaction("ThreadPool", "hystrix.call");
            try {
                if (currentThreshold != null) {
                    DBTimeProfile.setCurrentThreshold(currentThreshold);
                }
                DBTimeProfile.start();
                // 记录client端调用记录
                if (rpcContext.getTargetServiceId() != null) {
                    Cat.Context cat_ctx = new CatContext();
                    Cat.logRemoteCallClient(cat_ctx);
                    setCatContext(rpcContext, cat_ctx);
                }

                RpcContext.setContext(rpcContext);
                T result = callable.call();
                call.setStatus("0");
                all.setStatus("0");
                return result;
            } catch (Throwable t) {
                call.setStatus(t);
                all.setStatus(t);
                // Both transactions get the failure, which is then rethrown unchanged.
                throw t;
            } finally {
                // Both transactions carry the outcome of callable.call(). They complete inner
                // first, in reverse of creation order.
                call.complete();
                all.complete();

                // Clearing per-task state keeps the pooled thread from carrying this task's
                // context into the next task.
                RpcContext.removeContext();
                DBTimeProfile.end(Thread.currentThread().getName());
            }
        }

        /**
         * Runs on the submitting thread. Async-call ids are created and written into the captured
         * rpcContext only when a CAT transaction is open there, and getCatContext later reads them
         * on the worker. Failures are logged so that submission still goes ahead.
         */
        private void logAsyncCall(RpcContext rpcContext) {
            try {
                if (CatUtils.isCatEnabled() && !isTimer) {
                    if (Cat.getManager().getPeekTransaction() != null) {
                        Cat.Context cat_ctx = new CatContext();
                        CatUtils.logAsyncCall(cat_ctx);
                        setCatContext(rpcContext, cat_ctx);
                    }
                }
            } catch (Exception e) {
                logger.error("logAsyncCall", e);
            }
        }


        /**
         * 传递cat的上下文
         */
        private Cat.Context getCatContext(RpcContext rpcContext) {
            try {
                Cat.Context ctx = new CatContext();
                ctx.addProperty("_catRootMessageId", rpcContext.getAttachment("_catRootMessageId"));
                ctx.addProperty("_catChildMessageId", rpcContext.getAttachment("_catChildMessageId"));
                ctx.addProperty("_catParentMessageId", rpcContext.getAttachment("_catParentMessageId"));
                return ctx;
            } catch (Exception e) {
                logger.error("get cat context", e);
            }
            return null;
        }

        private void setCatContext(RpcContext rpcContext, Cat.Context ctx) {
            try {
                rpcContext.setAttachment("_catRootMessageId", ctx.getProperty("_catRootMessageId"));
                rpcContext.setAttachment("_catChildMessageId", ctx.getProperty("_catChildMessageId"));
                rpcContext.setAttachment("_catParentMessageId", ctx.getProperty("_catParentMessageId"));
            } catch (Exception e) {
                logger.error("set cat Context", e);
            }
        }
    }

    /**
     * 用于封装上下文
     *
     * @param <T>
     */
    private static class CallableWrapper<T> implements Callable<T> {
        private Callable<T> callable;

        public CallableWrapper(Callable<T> callable) {
            this.callable = callable;
        }

        private RpcContext rpcContext = RpcContext.getContext().clone();
        private Integer currentThreshold = DBTimeProfile.getCurrentThreshold();

        @Override
        public T call() throws Exception {
            // Installed before the try; the finally clears it and ends profiling whether or not
            // the task throws.
            RpcContext.setContext(rpcContext);
            try {
                if (currentThreshold != null) {
                    DBTimeProfile.setCurrentThreshold(currentThreshold);
                }
                DBTimeProfile.start();
                return callable.call();
            } finally {
                RpcContext.removeContext();
                DBTimeProfile.end(Thread.currentThread().getName());
            }
        }
    }

    /**
     * 是否是定时器
     */
    private boolean isTimer(Callable callable) {
        try {
            Class clazz = callable.getClass().getEnclosingClass();
            return clazz == HystrixContextRunnable.class;
        } catch (Exception e) {
            return false;
        }
    }

}
