/*
 * Reactive web filter that records a service group key on each exchange in a map held under the
 * _loadBalancerKeyAttr attribute. The key comes from the request; in the DEV environment a missing
 * key is derived from the client IP instead. A non-blank key is stored under
 * _talrevexServiceGroupKey, and the chain always continues whether or not a key was found.
 */
package cn.com.belrezo.ext.autoconfigure.grouping.filter;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.ReactiveHttpRequestUtils;
import cn.com.belrezo.ext.autoconfigure.grouping.ReactiveServiceGroupUtils;
import cn.com.belrezo.ext.autoconfigure.initserver.environment.DeployEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class ReactiveServiceGroupFilter implements WebFilter {

    private final static Logger log = LoggerFactory.getLogger(ReactiveServiceGroupFilter.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {

        String groupKey = ReactiveServiceGroupUtils.getTalrevexServiceGroupKey(exchange.getRequest());
        DeployEnvironment environment = DeployEnvironment.getCurrentEnvironment();
        // Only a null key triggers this fallback; a blank key skips it and is then not stored
        // below.
        if (groupKey == null && environment == DeployEnvironment.DEV) {
            // dev begin
            String ip = ReactiveHttpRequestUtils.getIpAddr(exchange.getRequest());
            if(ip.equals("127.0.0.1")){
                ip = NetUtils.getLocalIp();
            }
            groupKey = "dev_ip_" + ip;
            // dev end
        }

        if (StringUtils.isNotBlank(groupKey)) {

            Map<String, Object> loadBalancerInfo = (Map<String, Object>) exchange
                    .getAttribute("_loadBalancerKeyAttr");
            // An earlier filter may already have attached the map; it is created only when absent,
            // so existing entries are kept.
            if (loadBalancerInfo == null) {
                loadBalancerInfo = new HashMap<>();
                exchange.getAttributes()
                        .put("_loadBalancerKeyAttr", loadBalancerInfo);
            }
            loadBalancerInfo.put("_talrevexServiceGroupKey", groupKey);

        }

        return chain.filter(exchange);
    }
}
