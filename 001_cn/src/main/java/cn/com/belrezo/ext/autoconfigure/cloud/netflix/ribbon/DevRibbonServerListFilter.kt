/*
 * Narrows a Ribbon server list during development. When dev mode is on and every server carries
 * discovery instance info, it keeps servers on the local IP, or failing that, those whose metadata
 * does not mark them as off single-jar mode. If the narrowed list is empty, the full list is
 * returned unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter
import cn.com.talrevex.boot.utils.NetUtils

import com.netflix.appinfo.InstanceInfo
import com.netflix.loadbalancer.Server
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer

data class DevRibbonServerListFilter(var isRunInDevMode: Boolean): RibbonServerListFilter {

    override fun filter(serverList: List<Server>): List<Server> {
        // A list mixing in any non-discovery server passes through untouched; an empty list
        // matches trivially and comes back empty at the final fallback.
        if (isRunInDevMode && serverList.stream().allMatch { it is DiscoveryEnabledServer }) {
            val retList = mutableListOf<Server>()
            // Prefer servers running on this machine
            serverList.forEach { server ->
                if (server is DiscoveryEnabledServer) {
                    val instanceInfo: InstanceInfo = server.instanceInfo
                    if (instanceInfo.ipAddr.equals(NetUtils.getLocalIp())) {
                        retList.add(server)
                    }
                }
            }
            // Otherwise skip servers that explicitly report not running in single-jar mode
            if (retList.isEmpty()) {
                serverList.forEach { server ->
                    if (server is DiscoveryEnabledServer) {
                        val instanceInfo: InstanceInfo = server.instanceInfo
                        // A missing metadata key yields null, which is not equal to "false", so
                        // such servers are kept.
                        if (!"false".equals(instanceInfo.metadata["runInSingleJarMode"])) {
                            retList.add(server)
                        }
                    }
                }
            }
            // Never returns an empty list for a non-empty input.
            return if (retList.isEmpty()) serverList else retList
        }
        return serverList
    }
}
