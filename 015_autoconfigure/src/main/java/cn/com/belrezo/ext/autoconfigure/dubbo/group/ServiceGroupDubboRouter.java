/*
 * Narrows the Dubbo provider list for each call using a group key. Providers whose serviceGroupKey
 * URL parameter equals the calling thread's key from ServiceGroupUtils come first. Providers with
 * no group key come next. If neither set has members, the full list passes through unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.group;

import cn.com.talrevex.boot.grouping.ServiceGroupUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

public class ServiceGroupDubboRouter extends AbstractRouter {

  public ServiceGroupDubboRouter(URL url) {
    this.setUrl(url);
  }

  @Override
  public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
    // A null or empty list is returned as is, since there is nothing to filter.
    if (CollectionUtils.isEmpty(invokers)) {
      return invokers;
    }

    //当前线程的GroupKey
    final String currentServiceGroupKey = ServiceGroupUtils.getCurrentGroupKey();

    List<Invoker<T>> havePriorityList = new ArrayList<>(invokers.size());      //有接入新分组的列表
    List<Invoker<T>> noGroupKeyInvokerList = new ArrayList<>(invokers.size()); //老server，没有Group的列表

    for (Invoker<T> invoker : invokers) {
      //服务提供端，server的GroupKey
      String invokerGroupKey = invoker.getUrl().getParameter("serviceGroupKey");

      // An invoker can never land in both lists: a blank server key fails isPriorityGroup but
      // passes isNoGroup.
      if (isPriorityGroup(currentServiceGroupKey, invokerGroupKey)) {
        havePriorityList.add(invoker);
      }
      if (this.isNoGroup(invokerGroupKey)) {
        noGroupKeyInvokerList.add(invoker);
      }
    }

    // Example with current key "a": invokers keyed a, blank and b give [a]. Invokers keyed blank
    // and b give [blank]. Only b gives the original list.
    if (!havePriorityList.isEmpty()) {
      return havePriorityList;
    }

    if (!noGroupKeyInvokerList.isEmpty()) {
      return noGroupKeyInvokerList;
    }

    return invokers;
  }

  private boolean isPriorityGroup(String requestGroupKey, String serverGroupKey) {
    // A blank request key never matches, so a thread without a group falls through to the
    // ungrouped providers.
    if (StringUtils.isBlank(requestGroupKey) || StringUtils.isBlank(serverGroupKey)) {
      return false;
    }
    return StringUtils.equals(requestGroupKey, serverGroupKey);
  }

  private boolean isNoGroup(String serverGroupKey) {
    if (StringUtils.isBlank(serverGroupKey)) {
      return true;
    }
    return false;
  }

}
