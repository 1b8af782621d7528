package cn.com.talrevex.boot.netflix.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.List;

/**
 *
 * ServerListFilter filter 中间件，
 * 对于传入的server List进行过滤，返回过滤后的server List
 *
 */
public interface RibbonServerListFilter {
    /**
     * gateway中负载均衡对应的key的Attr属性名
     *
     */
    String GATEWAY_LOAD_BALANCER_KEY_ATTR = "_loadBalancerKeyAttr";

    /**
     * 获取实例信息
     *
     * @param servers every {@link com.netflix.loadbalancer.ServerListFilter} will be provided with
     * 		   the complete list of candidate servers initially. The output of one
     * 		   filter will become the input of next.
     * @return the filtered list of Servers
     */
    List<Server> filter(List<Server> servers, Object loadBalancerKey);

}
