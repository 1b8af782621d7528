/*
 * Makes Hystrix run each wrapped task with the submitting thread's context. The task is first
 * decorated by TtlCallable, then wrapped so that the caller's RpcContext is copied in and restored
 * on the worker thread.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.ttl.TtlCallable;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import java.util.concurrent.Callable;

/**
 * 在原Hytrix策略上加入ttl callable装饰，保证ttl调用链的正常传递
 */
public class CustomHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        return new CallableWrapper(TtlCallable.get(callable));
    }

    private static class CallableWrapper implements Callable {

        private Callable callable;

        public CallableWrapper(Callable callable) {
            this.callable = callable;
        }

        /**
         * Initialized during construction, so the clone is taken on the thread that calls
         * wrapCallable, not on the thread that later runs call().
         */
        private RpcContext rpcContext = RpcContext.getContext().clone();

        @Override
        public Object call() throws Exception {
            RpcContext.setContext(rpcContext);
            try {
                return callable.call();
            } finally {
                RpcContext.removeContext();
            }
        }
    }
}
