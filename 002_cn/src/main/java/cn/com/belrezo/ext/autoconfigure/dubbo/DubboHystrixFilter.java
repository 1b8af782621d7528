/*
 * Runs each consumer-side Dubbo call as a Hystrix command keyed by remote application and method,
 * inside a callback handed to CatUtils.executeInCatTransaction with type "Dubbo" and name
 * "dubbo.hystrix". invoke delegates to invoke0, which builds the keys and executes the command,
 * whose run calls the real invoker. An RpcException crosses Hystrix wrapped in
 * HystrixBadRequestException and is unwrapped in invoke0. Dubbo errors therefore reach callers
 * with their own type without counting toward the circuit breaker.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.google.common.base.Throwables;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * Hystrix过滤器
 */
@Activate(
        group = {"consumer"},
        order = -10002
)
public class DubboHystrixFilter implements Filter {

    @Override
    public Result invoke(final Invoker<?> invoker, final Invocation invocation) throws RpcException {
        try {
            return CatUtils.executeInCatTransaction(() -> invoke0(invoker, invocation), "Dubbo", "dubbo.hystrix");
        } catch (Throwable e) {
            // Guava's propagate rethrows unchecked throwables as they are and wraps checked ones
            // in a RuntimeException, so an RpcException from invoke0 passes through unchanged.
            throw Throwables.propagate(e);
        }
    }

    public Result invoke0(final Invoker<?> invoker, final Invocation invocation) throws RpcException {
        // Becomes the Hystrix group key, which Hystrix also uses by default to choose the thread
        // pool.
        String remoteApplicationName = invoker.getUrl().getParameter("remote.application");
        String methodSignature = configKey(invoker.getInterface(), invocation.getMethodName(), invocation.getParameterTypes());
        DubboHystrixCommand dubboHystrixCommand = new DubboHystrixCommand(invoker, invocation, remoteApplicationName, methodSignature);
        try {
            // Timeouts, rejections and an open circuit leave execute as HystrixRuntimeException,
            // which this catch does not handle, since the command defines no fallback.
            return dubboHystrixCommand.execute();
        } catch (HystrixBadRequestException e) {
            if (e.getCause() != null &&
                    e.getCause() instanceof RpcException) {
                throw (RpcException) e.getCause();
            }
            throw e;
        }
    }

    // Builds the command key from simple names: DemoService, sayHello and {String, int} give
    // "DemoService#sayHello(String,int)". With no parameters the trailing-comma deletion is
    // skipped, giving "DemoService#sayHello()".
    private static String configKey(Class target, String method, Class<?>[] parameterTypes) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getSimpleName());
        builder.append('#').append(method).append('(');
        for (Class param : parameterTypes) {
            builder.append(param.getSimpleName()).append(',');
        }
        if (parameterTypes.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.append(')').toString();
    }

    private static class DubboHystrixCommand extends HystrixCommand<Result> {

        private Invoker<?> invoker;
        private Invocation invocation;

        protected DubboHystrixCommand(Invoker<?> invoker, Invocation invocation, String group, String command) {
            super(Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(group))
                    .andCommandKey(HystrixCommandKey.Factory.asKey(command))
                    // 关闭百分位统计，减少系统开销。
                    .andCommandPropertiesDefaults(HystrixCommandProperties.Setter()
                            .withMetricsRollingPercentileEnabled(false)
                    ));
            this.invoker = invoker;
            this.invocation = invocation;
        }

        @Override
        protected Result run() throws Exception {
            try {
                return invoker.invoke(invocation);
            } catch (RpcException e) {
                // HystrixBadRequestException 不会触发熔断或降级
                throw new HystrixBadRequestException(e.getMessage(), e);
            }
        }
    }

}
