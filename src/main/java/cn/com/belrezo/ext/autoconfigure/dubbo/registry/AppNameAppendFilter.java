/*
 * Before each consumer call passes on unchanged, stores the calling application's name, taken from
 * the invocation's module model, as the "application" attachment in RpcContext.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.registry;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;

/***
 * 将调用方的应用名放入attachment中
 */
@Activate(group = {"consumer"})
public class AppNameAppendFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext.getContext().setAttachment("application", invocation.getModuleModel().getApplicationModel().getApplicationName());
        return invoker.invoke(invocation);
    }
}
