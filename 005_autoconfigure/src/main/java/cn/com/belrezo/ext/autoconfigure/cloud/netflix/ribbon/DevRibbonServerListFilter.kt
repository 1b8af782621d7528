/*
 * Narrows a Ribbon server list in dev mode, first to discovery instances on this machine's IP,
 * then to instances not marked runInSingleJarMode "false", and falls back to the full list when
 * neither yields any.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter
import cn.com.talrevex.boot.utils.NetUtils
import com.netflix.loadbalancer.Server
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order

/**
 * 根据环境依赖的不同，使用不同的负载均衡策略。
 */
@Order(Ordered.LOWEST_PRECEDENCE)
data class DevRibbonServerListFilter(var isRunInDevMode: Boolean) : RibbonServerListFilter {
    override fun filter(serverList: List<Server>, key: Any?): List<Server> {
        if (!isRunInDevMode) {
            return serverList
        }
        // A list containing even one server that is not discovery-backed is returned unfiltered.
        if (serverList.all { it is DiscoveryEnabledServer }) {
            val retList = serverList.filter {
                it is DiscoveryEnabledServer
            }.filter {
                val instanceInfo = (it as DiscoveryEnabledServer).instanceInfo
                // The local IP is looked up again for each server and compared with the instance's
                // registered address.
                instanceInfo.ipAddr == NetUtils.getLocalIp()
            }.toMutableList()

            if (retList.isEmpty()) {
                //如果采用集中部署模式，则将过滤掉非集中部署的实例
                serverList.filter {
                    it is DiscoveryEnabledServer
                }.filter {
                    val instanceInfo = (it as DiscoveryEnabledServer).instanceInfo
                    // A missing metadata entry reads as null, which differs from "false", so such
                    // instances are kept.
                    val singleModeStr = instanceInfo.metadata.get("runInSingleJarMode")
                    "false" != singleModeStr
                }.forEach {
                    retList.add(it)
                }
            }

            // The result is empty only when the input list is empty.
            return if (retList.isEmpty()) serverList else retList
        }
        return serverList
    }

}
