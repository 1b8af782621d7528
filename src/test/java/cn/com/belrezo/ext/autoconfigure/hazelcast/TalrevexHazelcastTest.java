package cn.com.belrezo.ext.autoconfigure.hazelcast;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;
import cn.com.talrevex.boot.hazelcast.EurekaHazelcastGroupKey;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class TalrevexHazelcastTest {

    /**
     * Shared by every member built in one test, so each later member sees all earlier
     * registrations.
     */
    private final Application application = new Application("HZ-TEST");

    /** a member registered on Eureka at 127.0.0.1, which is not the machine's own address */
    private ApplicationContextRunner member(int port) {
        // The instance id comes from the port, and the app name matches the one the mocked client
        // is asked for.
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName("HZ-TEST").setInstanceId("hz" + port).setIPAddr("127.0.0.1")
                .setStatus(InstanceInfo.InstanceStatus.UP).build();
        application.addInstance(info);
        ApplicationInfoManager infoManager = new ApplicationInfoManager(null, info);
        EurekaClient eurekaClient = mock(EurekaClient.class);
        when(eurekaClient.getApplicationInfoManager()).thenReturn(infoManager);
        when(eurekaClient.getApplication("HZ-TEST")).thenReturn(application);
        // The join wait is cut to 1 second to keep startup short. The registration bean is a mock,
        // so nothing registers with a Eureka server.
        return new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(TalrevexHazelcastAutoConfiguration.class))
                .withPropertyValues("talrevex.hazelcast.port=" + port, "talrevex.hazelcast.properties[hazelcast.wait.seconds.before.join]=1")
                .withBean(EurekaClient.class, () -> eurekaClient)
                .withBean(ApplicationInfoManager.class, () -> infoManager)
                .withBean(TalrevexEurekaAutoServiceRegistration.class, () -> mock(TalrevexEurekaAutoServiceRegistration.class));
    }

    private static List<String> members(ApplicationContext context) {
        return (List<String>) context.getBean(HazelcastEndpoint.class).hazelcast().get("members");
    }

    @Test
    void membersOfOneGroupFindEachOtherAtTheirRegisteredAddress() {
        // The runs are nested so the first member stays up while the second and third start.
        member(36701).run(first -> {
            assertThat(members(first)).containsExactly("[127.0.0.1]:36701");
            member(36702).run(second -> assertThat(members(second)).containsExactlyInAnyOrder("[127.0.0.1]:36701", "[127.0.0.1]:36702"));
            // a member of another group stays apart
            member(36703).withBean(EurekaHazelcastGroupKey.class, () -> new EurekaHazelcastGroupKey("scene1") {
                @Override
                public String prefix() {
                    return "Perf";
                }
            }).run(other -> assertThat(members(other)).containsExactly("[127.0.0.1]:36703"));
        });
    }
}
