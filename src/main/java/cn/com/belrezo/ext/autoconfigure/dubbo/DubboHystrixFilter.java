/*
 * Consumer-side Dubbo filter that runs each remote call inside its own Hystrix command. The
 * command's group key is the remote.application URL parameter, and its command key is a
 * Type#method(Args) signature. An RpcException thrown by the invoker is wrapped in
 * HystrixBadRequestException, which Hystrix neither counts as a failure nor sends to a fallback.
 * invoke then unwraps it and rethrows the original RpcException.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * 使用{@link HystrixCommand}包装dubbo消费端调用的过滤器
 */
@Activate(
        group = "consumer",
        order = -10002

)
public class DubboHystrixFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        String remoteApplicationName = invoker.getUrl().getParameter("remote.application");

        // For example, a call to sayHello(String) on DemoService gives
        // DemoService#sayHello(String).
        String methodSignature = configKey(invoker.getInterface(), invocation.getMethodName(), invocation
                .getParameterTypes());

        // A new command is built for each call because a HystrixCommand instance can be executed
        // only once.
        DubboHystrixCommand dubboHystrixCommand = new DubboHystrixCommand(invoker, invocation, remoteApplicationName,
                methodSignature);

        try {
            // Timeouts, rejections and an open circuit raise HystrixRuntimeException, which is not
            // caught here and reaches the caller.
            return dubboHystrixCommand.execute();

        } catch (HystrixBadRequestException e) {
            //取出原始的RpcException直接抛出
            if (e.getCause() != null && e.getCause() instanceof RpcException) {
                throw (RpcException) e.getCause();
            }

            // Bad-request exceptions without an RpcException cause are rethrown unchanged.
            throw e;
        }
    }

    private static class DubboHystrixCommand extends HystrixCommand<Result> {

        private Invoker<?> invoker;

        private Invocation invocation;

        protected DubboHystrixCommand(Invoker<?> invoker, Invocation invocation,
                                      final String group, final String command) {
            super(Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(group))
                    .andCommandKey(HystrixCommandKey.Factory.asKey(command)));

            this.invoker = invoker;
            this.invocation = invocation;
        }

        @Override
        protected Result run() throws Exception {
            try {
                return invoker.invoke(invocation);
            } catch (RpcException e) {
                // Wrapping keeps business-level RPC errors out of circuit-breaker statistics.
                throw new HystrixBadRequestException(e.getMessage(), e);
            }
        }
    }

    /**
     * 生成形如 Type#method(Arg1,Arg2) 的方法签名
     */
    private static String configKey(Class targetType, String methodName, Class<?>[] argTypes) {
        StringBuilder builder = new StringBuilder();
        builder.append(targetType.getSimpleName());
        builder.append('#').append(methodName).append('(');
        for (Class param : argTypes) {
            builder.append(param.getSimpleName()).append(',');
        }
        // Drops the trailing comma left by the loop; with no arguments nothing is removed, giving
        // Type#method().
        if (argTypes.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.append(')').toString();
    }
}
