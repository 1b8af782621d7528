/*
 * Carries a performance-test marker across Dubbo calls by way of RpcContext attachments. On the
 * consumer side, when the current thread is in performance-test mode, the filter rejects services
 * whose URL does not declare support; otherwise it attaches the mode flag, the scene id and the
 * test-cluster flag. On any other side it reads those attachments and marks the thread's
 * InternalPerfTestContext. On the provider side it clears that mark once the invocation returns or
 * throws.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;

@Activate(group = { org.apache.dubbo.common.constants.CommonConstants.CONSUMER, org.apache.dubbo.common.constants.CommonConstants.PROVIDER },order = 0)
public class DubboPerfTestFilter implements Filter {


    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        URL url = invoker.getUrl();
        String sideKey = url.getParameter("side");
        //获取side区分consumer和provider逻辑
        boolean isConsumerSide = org.apache.dubbo.common.constants.CommonConstants.CONSUMER.equals(sideKey);
        boolean isProviderSide = org.apache.dubbo.common.constants.CommonConstants.PROVIDER.equals(sideKey);

        RpcContext context = RpcContext.getContext();

        if (isConsumerSide) {
            if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
                // A missing parameter defaults to false, so any service whose URL does not set it
                // is treated as unsupported.
                boolean isPerfTestSupportted = invoker.getUrl().getParameter("isPerfTestSupportted", false);
                if (isPerfTestSupportted == false) {
                    // This is thrown before invoker.invoke, so the test request is never sent.
                    throw new RpcException("dubbo invoker:"+invoker.getUrl().toServiceString()+"，识别到当前请求是压测流量，但是对应的服务不支持性能压测，放弃本次请求，请通知该服务负责人加入spring-boot-starter-perftest依赖");
                }
                context.setAttachment("isPerfTestMode", "true");
                context.setAttachment("_talrevexPerfSceneId", InternalPerfTestContext.getCurrentSceneId());
                // The boolean travels as the text "true" or "false" and is parsed back on the
                // receiving side.
                context.setAttachment("_talrevexPerfTestCluster", String.valueOf(InternalPerfTestContext.isTestCluster()));
            }
        } else {
            String val = context.getAttachment("isPerfTestMode");
            // Only the exact value "true" marks the thread; a missing or different value leaves
            // the context as it is.
            if ("true".equals(val)) {
                String perfTestSceneId = context.getAttachment("_talrevexPerfSceneId");
                // Boolean.valueOf returns false for null, so a missing cluster attachment means
                // the call is not a test-cluster call.
                boolean isTestCluster = Boolean.valueOf(context.getAttachment("_talrevexPerfTestCluster"));
                InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
            }
        }
        //执行后续方法
        try {
            // The consumer thread is not cleared here, because its mode belongs to the caller's
            // own request.
            return invoker.invoke(invocation);
        } finally {
            //InternalPerfTestContext是线程变量，一次请求处理完毕，清理测试标示
            if (isProviderSide) {
                //清理ThreadLocal测试标示
                InternalPerfTestContext.markAsNormal();
            }
        }
    }


}
