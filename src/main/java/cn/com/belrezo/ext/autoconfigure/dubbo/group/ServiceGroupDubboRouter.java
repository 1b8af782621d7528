/*
 * Narrows the consumer's invoker list by service group on every call. It reads the caller's group
 * key from ServiceGroupContext and compares it with each provider's "serviceGroupKey" URL
 * parameter. Providers in the same group win; otherwise providers without a group are used;
 * otherwise the list is returned unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.group;

import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

/**
 * Dubbo Internal Router
 * 优先级为同组优先
 */
public class ServiceGroupDubboRouter extends AbstractRouter {

    public ServiceGroupDubboRouter(URL url) {
        setUrl(url);
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        // Null or empty lists are returned as they are, with no group lookup.
        if (CollectionUtils.isEmpty(invokers)) {
            return invokers;
        }
        String currentServiceGroupKey = ServiceGroupContext.getCurrentGroupKey();
        List<Invoker<T>> havePriorityList = new ArrayList<>(invokers.size());
        List<Invoker<T>> noGroupKeyInvokerList = new ArrayList<>(invokers.size());

        for (Invoker<T> invoker : invokers) {
            String invokerGroupKey = invoker.getUrl().getParameter("serviceGroupKey");
            // No invoker can land in both lists: a match needs a non-blank key, while the no-group
            // list takes only blank keys.
            if (isPriorityGroup(currentServiceGroupKey, invokerGroupKey)) {
                havePriorityList.add(invoker);
            }
            if (isNoGroup(invokerGroupKey)) {
                noGroupKeyInvokerList.add(invoker);
            }
        }

        // 有group的优先
        if (!havePriorityList.isEmpty()) {
            // Example: with request key "a" and providers keyed "a", "b" and blank, only the "a"
            // provider is returned; with a blank request key, only the blank-keyed provider is
            // returned; with request "a" and providers "b" and "c", all invokers are returned.
            return havePriorityList;
        }
        // 没有group在返回没有group的
        if (!noGroupKeyInvokerList.isEmpty()) {
            return noGroupKeyInvokerList;
        }
        // 没有其他，全部返回
        return invokers;
    }

    private boolean isPriorityGroup(String requestGroupKey, String serverGroupKey) {
        if (StringUtils.isBlank(requestGroupKey) || StringUtils.isBlank(serverGroupKey)) {
            return false;
        }
        return StringUtils.equals(requestGroupKey, serverGroupKey);
    }

    private boolean isNoGroup(String serverGroupKey) {
        return StringUtils.isBlank(serverGroupKey);
    }
}
