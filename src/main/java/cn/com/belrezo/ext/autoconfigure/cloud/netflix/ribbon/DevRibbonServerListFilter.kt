/*
 * Narrows a Ribbon server list in local development, keeping same-IP servers first, then servers
 * not marked single-jar, and otherwise returning the input unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter
import cn.com.talrevex.boot.utils.NetUtils
import com.netflix.appinfo.InstanceInfo
import com.netflix.loadbalancer.Server
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order

/**
 * 本地开发专用Ribbon列表过滤器
 * 当本地开发时，过滤规则：
 * 1.优先选择和当前调用者在同一个ip上的服务
 * 2.其次选择instanceInfo metadata中属性runInSingleJarMode不为false的服务
 * 都没有时返回原列表
 */
@Order(Ordered.LOWEST_PRECEDENCE)
data class DevRibbonServerListFilter(
        var isRunInDevMode: Boolean
) : RibbonServerListFilter {
    override fun filter(serverList: List<Server>, key: Any?): List<Server> {
        // Filtering runs only when every entry is a DiscoveryEnabledServer; an empty list passes
        // allMatch, and the method then returns that same empty list.
        if (isRunInDevMode && serverList.stream().allMatch { it is DiscoveryEnabledServer }) {
            val retList = ArrayList<Server>()
            // filter by local ip
            serverList.forEach { server ->
                if (server is DiscoveryEnabledServer) {
                    val instanceInfo: InstanceInfo = server.instanceInfo
                    // The local IP is fetched again for each server, inside the loop.
                    val localIp = NetUtils.getLocalIp()
                    if (instanceInfo.ipAddr == localIp) {
                        retList.add(server)
                    }
                }
            }

            // filter by metadata info
            if (retList.isEmpty()) {
                serverList.forEach { server ->
                    if (server is DiscoveryEnabledServer) {
                        val instanceInfo: InstanceInfo = server.instanceInfo
                        // A missing key yields null, which is not equal to "false", so such
                        // servers are kept; only the exact string "false" excludes one.
                        if ("false" != instanceInfo.metadata.get("runInSingleJarMode")) {
                            retList.add(server)
                        }
                    }
                }
            }

            // Falling back to serverList means the result is empty only when the input was empty.
            return if (retList.isEmpty()) serverList else retList
        }
        return serverList
    }

}
