/*
 * Wraps each Callable that Hystrix passes to wrapCallable so the worker thread runs it with the
 * submitting thread's RpcContext and DBTimeProfile threshold. When Cat is enabled, the wrapped
 * task also runs inside Cat transactions linked to the submitter's message tree. The wrapper
 * captures that state when it is built, in the thread calling wrapCallable. Its call() then
 * installs the state on the worker, runs the task, and clears the state in finally so the pooled
 * thread does not keep it for its next task. Callables declared inside HystrixContextRunnable
 * count as timer work and, on the Cat path, run with no transactions, context or profiling.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.belrezo.ext.autoconfigure.cat.context.CatContext;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixContextRunnable;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义hystrix的并发策略，包装Callable，使其在hystrix线程中执行时带上提交线程的rpcContext
 *
 * @see RpcContext
 * @see Cat
 */
public class CustomHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {
    /** 日志 */
    private static final Logger logger = LoggerFactory.getLogger(CustomHystrixConcurrencyStrategy.class);

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        // The Cat check is made once per wrap, so a wrapped task keeps the wrapper type chosen at
        // submission even if Cat is toggled before it runs.
        if (CatUtils.isCatEnabled()) {
            boolean isTimer = isTimer(callable);
            return new CallableWrapperWithCat(callable, isTimer);
        } else {
            return new CallableWrapper(callable);
        }
    }

    private static class CallableWrapper implements Callable {
        private Callable callable;

        public CallableWrapper(Callable callable) {
            this.callable = callable;
        }

        /**
         * Field initializers run during construction, so this clone is taken on the submitting
         * thread, and the clone, not the live context, is what the worker installs.
         */
        private RpcContext rpcContext = RpcContext.getContext().clone();

        /**
         * Null means the submitter had no threshold set; call() then leaves the worker's threshold
         * untouched.
         */
        private Integer currentThreshold = DBTimeProfile.getCurrentThreshold();

        @Override
        public Object call() throws Exception {
            // This is set before the try, and removeContext in finally still clears it when the
            // task throws.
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


    private static class CallableWrapperWithCat implements Callable {
        private Callable callable;

        /**
         * Nano timestamp taken at construction, later handed to CatUtils.newCompletedTransaction
         * to record how long the task waited in the Hystrix queue.
         */
        private Long submitNanoTime;

        private boolean isTimer;

        /**
         * This is initialized before the constructor body runs, so logAsyncCall in the constructor
         * already sees this clone.
         */
        private RpcContext rpcContext = RpcContext.getContext().clone();

        private Integer currentThreshold = DBTimeProfile.getCurrentThreshold();

        public CallableWrapperWithCat(Callable callable, boolean isTimer) {
            this.callable = callable;
            this.submitNanoTime = System.nanoTime();
            // isTimer must be assigned before logAsyncCall, which returns early for timer tasks.
            this.isTimer = isTimer;
            logAsyncCall(rpcContext);
        }

        @Override
        public Object call() throws Exception {
            // hystrix timer 只负责queue的处理，不需要call cat的struct transaction
            if (isTimer) {
                return callable.call();
            }
            // The outer transaction spans the whole task, and the submitter's Cat ids stored by
            // logAsyncCall are logged as the remote parent so the worker's tree joins the
            // caller's.
            Transaction all = Cat.newTransaction("ThreadPool", "hystrix.callable");
            Cat.logRemoteCallServer(getCatContext(rpcContext));

            // Recorded as an already completed transaction because the waiting happened before
            // this method began.
            CatUtils.newCompletedTransaction("ThreadPool", "hystrix.queue.wait", submitNanoTime);
            Transaction call = Cat.newTransaction("ThreadPool", "hystrix.call");
            try {
                if (currentThreshold != null) {
                    DBTimeProfile.setCurrentThreshold(currentThreshold);
                }
                DBTimeProfile.start();
                // Only when a target service is set, a fresh client context is logged and its ids
                // overwrite the attachments. An outgoing RPC made from the task then carries ids
                // of this worker's tree rather than the submitter's.
                if (rpcContext.getTargetServiceId() != null) {
                    Cat.Context cat_ctx = new CatContext();
                    Cat.logRemoteCallClient(cat_ctx);
                    setCatContext(rpcContext, cat_ctx);
                }
                // The context is installed after the attachments are rewritten, so the task sees
                // the updated clone.
                RpcContext.setContext(rpcContext);
                T result = callable.call();
                call.setStatus(Transaction.SUCCESS);
                all.setStatus(Transaction.SUCCESS);
                return result;
            } catch (Throwable t) {
                call.setStatus(t);
                all.setStatus(t);
                throw t;
            } finally {
                // Both transactions carry the outcome of callable.call(); the exception still
                // propagates to hystrix. Inner call completes before outer all, matching the nesting order.
                call.complete();

                all.complete();
                RpcContext.removeContext();
                DBTimeProfile.end(Thread.currentThread().getName());
            }
        }

        private void logAsyncCall(RpcContext rpcContext) {
            try {
                if (!CatUtils.isCatEnabled() || isTimer) {
                    return;
                }
                // With no open transaction on the submitting thread there is nothing to link, so
                // the attachments stay as cloned.
                if(Cat.getManager().getPeekTransaction() == null){
                    return;
                }
                Cat.Context cat_ctx = new CatContext();
                CatUtils.logAsyncCall(cat_ctx);
                setCatContext(rpcContext, cat_ctx);
            } catch (Exception e) {
                logger.error("logAsyncCall", e);
            }
        }

        private Cat.Context getCatContext(RpcContext rpcContext) {
            try {
                // 获取rootMessageId
                Cat.Context ctx = new CatContext();
                ctx.addProperty("_catRootMessageId", rpcContext.getAttachment("_catRootMessageId"));
                ctx.addProperty("_catChildMessageId", rpcContext.getAttachment("_catChildMessageId"));
                ctx.addProperty("_catParentMessageId", rpcContext.getAttachment("_catParentMessageId"));
                return ctx;
            } catch (Exception e) {
                logger.error("get cat context", e);
            }
            // Null is reached only when building the context fails, and it is passed on to
            // logRemoteCallServer as is.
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
     * getEnclosingClass returns null for top-level classes, which compares unequal and yields
     * false; only a class declared directly inside HystrixContextRunnable matches.
     */
    private boolean isTimer(Callable callable) {
        try {
            Object clazz = callable.getClass().getEnclosingClass();
            if (clazz == HystrixContextRunnable.class) {
                return true;
            }
        } catch (Exception e) {
            /* ignore */
            return false;
        }
        return false;
    }
}
