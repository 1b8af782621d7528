package cn.com.belrezo.ext.autoconfigure.hazelcast;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;
import cn.com.talrevex.boot.utils.NetUtils;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class TalrevexHazelcastTest {

    private static InstanceInfo instance(String id, InstanceInfo.InstanceStatus status, Map<String, String> metadata) {
        return InstanceInfo.Builder.newBuilder().setAppName("HZ-TEST").setInstanceId(id).setIPAddr(NetUtils.getLocalIp())
                .setStatus(status).setMetadata(metadata).build();
    }

    @Test
    void membersAreFoundOnEurekaAndShownByTheEndpoint() {
        Map<String, String> port = Collections.singletonMap(TalrevexHazelcastPortConfiguration.HAZELCAST_PORT_METADATA_KEY, "5786");
        Application application = new Application("HZ-TEST");
        application.addInstance(instance("up", InstanceInfo.InstanceStatus.UP, port));
        application.addInstance(instance("down", InstanceInfo.InstanceStatus.DOWN, port));
        application.addInstance(instance("no-port", InstanceInfo.InstanceStatus.UP, Collections.emptyMap()));
        ApplicationInfoManager infoManager = mock(ApplicationInfoManager.class);
        when(infoManager.getInfo()).thenReturn(instance("self", InstanceInfo.InstanceStatus.UP, port));
        EurekaClient eurekaClient = mock(EurekaClient.class);
        when(eurekaClient.getApplicationInfoManager()).thenReturn(infoManager);
        when(eurekaClient.getApplication("HZ-TEST")).thenReturn(application);

        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(TalrevexHazelcastAutoConfiguration.class))
                .withPropertyValues("talrevex.hazelcast.port=5786", "talrevex.hazelcast.properties[hazelcast.wait.seconds.before.join]=0")
                .withBean(EurekaClient.class, () -> eurekaClient)
                .withBean(ApplicationInfoManager.class, () -> infoManager)
                .withBean(TalrevexEurekaAutoServiceRegistration.class, () -> mock(TalrevexEurekaAutoServiceRegistration.class))
                .run(context -> {
                    Map<String, Object> answer = context.getBean(HazelcastEndpoint.class).hazelcast();
                    assertThat(answer.get("clusterState")).isEqualTo("ACTIVE");
                    assertThat((List<String>) answer.get("members")).containsExactly("[" + NetUtils.getLocalIp() + "]:5786");
                    List<DiscoveryNode> nodes = (List<DiscoveryNode>) new EurekaOneDiscoveryStrategyFactory()
                            .newDiscoveryStrategy(null, com.hazelcast.logging.Logger.getLogger(getClass()), Collections.emptyMap()).discoverNodes();
                    assertThat(nodes).extracting(n -> n.getPrivateAddress().getPort()).containsExactly(5786);
                });
    }
}
