/*
 * Runs each consumer-side Dubbo call inside a Hystrix command, except calls to MetadataService,
 * which go straight through. Commands are grouped by the remote application name and keyed by a
 * signature string built from the interface and method. The command carries the caller's
 * RpcContext service context over to the thread that runs it and copies it back afterwards.
 * RpcExceptions are wrapped in HystrixBadRequestException inside the command, which Hystrix
 * neither counts as a failure nor sends to fallback, and invoke unwraps them back into
 * RpcException.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.hystrix;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.metadata.MetadataService;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.springframework.beans.BeanUtils;

@Activate(group = "consumer", order = -10002)
public class DubboHystrixFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (invoker.getInterface().equals(MetadataService.class)) {
            // 对于dubbo metadata服务, 不加入熔断
            return invoker.invoke(invocation);
        }
        // remoteApplicationName为GroupKey
        String remoteApplicationName = invoker.getUrl().getRemoteApplication();
        String methodSignature = configKey(invoker.getInterface(), invocation.getMethodName(), invocation.getParameterTypes());
        DubboHystrixCommand dubboHystrixCommand = new DubboHystrixCommand(invoker, invocation, remoteApplicationName, methodSignature);
        try {
            // execute blocks until the result is ready; Hystrix exceptions other than
            // HystrixBadRequestException, such as timeouts or an open circuit, are not caught
            // here.
            return dubboHystrixCommand.execute();
        } catch (HystrixBadRequestException e) {
            if (e.getCause() != null && e.getCause() instanceof RpcException) {
                throw (RpcException) e.getCause();
            } else {
                // Bad-request exceptions that do not wrap an RpcException are rethrown unchanged.
                throw e;
            }
        }
    }

    /**
     * Example: UserService with find(Long, String) gives "UserService#find(Long,String)", and a
     * method with no parameters gives "UserService#find()"; because simple names are used,
     * same-named types from different packages share a key.
     */
    private static String configKey(Class targetType, String methodName, Class<?>[] parameterTypes) {
        StringBuilder builder = new StringBuilder();
        builder.append(targetType.getSimpleName());

        builder.append('#').append(methodName).append('(');
        for (Class param : parameterTypes) {
            builder.append(param.getSimpleName()).append(',');
        }
        // Removes the trailing comma, but only when at least one parameter was appended, so "()"
        // stays intact.
        if (parameterTypes.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.append(')').toString();
    }

    private static class DubboHystrixCommand extends HystrixCommand<Result> {

        private RpcContext rpcContext;
        private Invoker<?> invoker;
        private Invocation invocation;

        protected DubboHystrixCommand(Invoker<?> invoker, Invocation invocation, String group, String command) {
            super(Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(group))
                    .andCommandKey(HystrixCommandKey.Factory.asKey(command)));
            this.invoker = invoker;
            this.invocation = invocation;
            // Captured on the calling thread at construction, because run() may execute on a
            // Hystrix pool thread that has its own, different context.
            this.rpcContext = RpcContext.getServiceContext();
        }

        @Override
        protected Result run() throws Exception {
            try {
                // Copies the captured bean properties onto the executing thread's context so that
                // the invocation sees the caller's context values.
                BeanUtils.copyProperties(rpcContext, RpcContext.getServiceContext());
                return invoker.invoke(invocation);
            } catch (RpcException e) {
                // Wrapping the RpcException keeps provider-side and business errors from opening
                // the circuit; invoke unwraps it again.
                throw new HystrixBadRequestException(e.getMessage(), e);
            } finally {
                // Copies the context back into the captured object so that changes made during the
                // call reach the caller, then clears this thread's context so a pooled thread does
                // not carry it into the next command.
                BeanUtils.copyProperties(RpcContext.getServiceContext(), rpcContext);
                RpcContext.removeContext();
            }
        }
    }
}
