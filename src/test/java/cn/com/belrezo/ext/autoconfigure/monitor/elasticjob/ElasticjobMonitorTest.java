package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.simple.SimpleJob;
import io.elasticjob.lite.config.JobCoreConfiguration;
import io.elasticjob.lite.config.LiteJobConfiguration;
import io.elasticjob.lite.reg.zookeeper.ZookeeperConfiguration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;

class ElasticjobMonitorTest {

    @ElasticJob(name = "demoJob")
    static class DemoJob implements SimpleJob {
        final Set<Integer> items = ConcurrentHashMap.newKeySet();

        @Override
        public void execute(ShardingContext shardingContext) {
            items.add(shardingContext.getShardingItem());
        }
    }

    @Test
    void jobsAreTriggeredAndTheirTrackServed() {
        new JobSchedulerInterceptor().onConstruct(null, new Object[]{null,
                new LiteJobConfiguration(() -> new JobCoreConfiguration("demoJob", "0 0/5 * * * ?")), null, null});
        new ElasticjobRegistryInterceptor().onConstruct(null, new Object[]{new ZookeeperConfiguration("127.0.0.1:2181", "demo-ns")});
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(ElasticjobMonitorAutoConfiguration.class))
                .withPropertyValues("management.endpoints.web.exposure.include=*")
                .withBean(DemoJob.class)
                .run(context -> {
                    ElasticjobMonitorMvcEndpoint endpoint = context.getBean(ElasticjobMonitorMvcEndpoint.class);
                    MockHttpServletRequest request = new MockHttpServletRequest();
                    assertThat(endpoint.invoke("trigger", request)).isEqualTo(false);
                    request.setParameter("key", DemoJob.class.getName());
                    request.setParameter("shardingItems", "0,2");
                    assertThat(endpoint.invoke("trigger", request)).isEqualTo("触发作业成功");
                    assertThat(context.getBean(DemoJob.class).items).containsExactlyInAnyOrder(0, 2);
                    request.setParameter("key", String.class.getName());
                    assertThat(endpoint.invoke("trigger", request)).isEqualTo("目前只支持有job注解的触发");

                    assertThat(endpoint.invoke("namespace", request)).isEqualTo("demo-ns");
                    List<JobExecutionTrackEvent> track = (List<JobExecutionTrackEvent>) endpoint.invoke("consumeEvent", request);
                    assertThat(track).extracting(JobExecutionTrackEvent::getShardingItem).containsExactlyInAnyOrder(0, 2);
                    assertThat(track).allSatisfy(e -> {
                        assertThat(e.isSuccess()).isTrue();
                        assertThat(e.getNextTime()).isAfter(e.getStartTime());
                    });
                    assertThat((List<?>) endpoint.invoke("consumeEvent", request)).isEmpty();
                });
    }
}
