/*
 * Lists hazelcast members by asking eureka for this application's instances and keeping those that
 * pass the filter below. Each kept instance becomes an address built from its IP and its
 * registered port. Nothing is cached, so every call queries the eureka client again.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import com.hazelcast.logging.ILogger;
import com.hazelcast.nio.Address;
import com.hazelcast.spi.discovery.AbstractDiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.SimpleDiscoveryNode;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * hazelcast 集群成员发现：本应用在 eureka 上状态为 UP、在 metadata 中登记了 hazelcast 端口、且分组key与本实例相同的实例
 */
public class EurekaOneDiscoveryStrategy extends AbstractDiscoveryStrategy {

    private final EurekaClient eurekaClient;

    public EurekaOneDiscoveryStrategy(EurekaClient eurekaClient, ILogger logger, Map<String, Comparable> properties) {
        super(logger, properties);
        this.eurekaClient = eurekaClient;
    }

    @Override
    public Iterable<DiscoveryNode> discoverNodes() {
        // Without a client, as when the factory's static client was never set, discovery finds no
        // members instead of failing.
        if (eurekaClient == null) {
            return Collections.emptyList();
        }
        InstanceInfo self = eurekaClient.getApplicationInfoManager().getInfo();
        // When neither this instance nor another has a group entry, Objects.equals treats both
        // nulls as equal, so ungrouped instances find each other.
        String group = self.getMetadata().get(TalrevexHazelcastPortConfiguration.HAZELCAST_GROUP_METADATA_KEY);
        Application application = eurekaClient.getApplication(self.getAppName());
        List<DiscoveryNode> nodes = new ArrayList<>();
        // An application that eureka does not list yet gives an empty member list.
        if (application == null) {
            return nodes;
        }
        for (InstanceInfo instance : application.getInstances()) {
            String port = instance.getMetadata().get(TalrevexHazelcastPortConfiguration.HAZELCAST_PORT_METADATA_KEY);
            // isNumeric rejects null and empty strings, so instances with no registered port are
            // skipped along with non-UP ones.
            if (instance.getStatus() != InstanceInfo.InstanceStatus.UP || !StringUtils.isNumeric(port)
                    || !Objects.equals(group, instance.getMetadata().get(TalrevexHazelcastPortConfiguration.HAZELCAST_GROUP_METADATA_KEY))) {
                continue;
            }
            try {
                nodes.add(new SimpleDiscoveryNode(new Address(instance.getIPAddr(), Integer.parseInt(port))));
            } catch (Exception e) {
                getLogger().warning("skip eureka instance " + instance.getId() + ": " + e.getMessage());
            }
        }
        getLogger().fine("hazelcast members found on eureka: " + nodes.size());
        return nodes;
    }
}
