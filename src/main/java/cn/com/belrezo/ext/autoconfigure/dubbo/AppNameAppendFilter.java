/*
 * Before passing each consumer-side call down the filter chain, puts the calling application's
 * name into the RpcContext attachment "application".
 */
package cn.com.belrezo.ext.autoconfigure.dubbo;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;

/**
 * 追加调用方应用名
 *
 */

@Activate(group = {"consumer"})
public class AppNameAppendFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // 将调用方应用名放入附件
        RpcContext.getContext().setAttachment("application", invocation.getModuleModel().getApplicationModel().getApplicationName());
        // The attachment is set before delegating, so it is in place when the rest of the chain
        // runs.
        return invoker.invoke(invocation);
    }
}
