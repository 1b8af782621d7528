/*
 * Serves a read-only actuator operation that reports the local Hazelcast instance's name, cluster
 * state, cluster version and member addresses as one map. If no instance bean exists, it returns
 * an empty map.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * /actuator/hazelcast：本实例 hazelcast 集群的名字、状态、版本和成员
 */
@Endpoint(id = "hazelcast")
public class HazelcastEndpoint {

    /**
     * An ObjectProvider instead of a direct reference lets this endpoint be created even when no
     * HazelcastInstance bean is defined.
     */
    @Autowired
    private ObjectProvider<HazelcastInstance> hazelcastInstance;

    @ReadOperation
    public Map<String, Object> hazelcast() {
        // LinkedHashMap keeps insertion order, so the response always lists name, clusterState,
        // clusterVersion and members in that order.
        Map<String, Object> result = new LinkedHashMap<>();
        HazelcastInstance instance = hazelcastInstance.getIfAvailable();
        if (instance == null) {
            return result;
        }
        result.put("name", instance.getName());
        result.put("clusterState", String.valueOf(instance.getCluster().getClusterState()));
        result.put("clusterVersion", String.valueOf(instance.getCluster().getClusterVersion()));
        List<String> members = instance.getCluster().getMembers().stream()
                .map(Member::getAddress).map(String::valueOf).collect(Collectors.toList());
        result.put("members", members);
        return result;
    }
}
