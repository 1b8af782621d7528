package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter
import com.netflix.loadbalancer.Server
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer

/**
 * Prefers servers that run in the same kind of environment (docker or vm) as the current instance.
 */
data class DockerOrVmRibbonServerFilter(
    var isCurrentRunInDocker: Boolean
) : RibbonServerListFilter {

    override fun filter(serverList: List<Server>, loadBalancerKey: Any?): List<Server> {
        // If any server lacks discovery metadata the list is returned unchanged, so mixed lists
        // are never partially filtered.
        val allMatch = serverList.all { it is DiscoveryEnabledServer }
        if (!allMatch) {
            return serverList
        }
        val filteredList:MutableList<Server> = mutableListOf()
        serverList.forEach {
            if (it is DiscoveryEnabledServer && test(it)) {
                filteredList.add(it)
            }
        }
        // fall back to the full list when no server matches
        return if (filteredList.isEmpty()) {
            serverList
        } else filteredList
    }

    /**
     * A null server matches only when the current instance is not in docker.
     */
    fun test(t: DiscoveryEnabledServer?): Boolean {
        // A server with no "run.in.docker" entry, or any value other than exactly "true", counts
        // as a vm server.
        val runInDocker = t?.instanceInfo?.metadata?.get("run.in.docker") as String?
        val runInDockerBol = "true" == runInDocker
        return isCurrentRunInDocker == runInDockerBol
    }
}
