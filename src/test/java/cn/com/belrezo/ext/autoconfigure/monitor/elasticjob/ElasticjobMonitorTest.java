package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.JobScheduler;
import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.simple.SimpleJob;
import io.elasticjob.lite.config.JobCoreConfiguration;
import io.elasticjob.lite.config.LiteJobConfiguration;
import io.elasticjob.lite.reg.zookeeper.ZookeeperConfiguration;
import io.elasticjob.lite.reg.zookeeper.ZookeeperRegistryCenter;
import java.net.URL;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.devtools.restart.classloader.RestartClassLoader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;

class ElasticjobMonitorTest {

    /**
     * Does nothing when run, so each run only leaves track events for the monitor to report.
     */
    @ElasticJob(name = "demoJob")
    static class DemoJob implements SimpleJob {
        @Override
        public void execute(ShardingContext shardingContext) {
        }
    }

    /**
     * Throws on every run, which lets the test see the endpoint's answer when a triggered job
     * fails.
     */
    @ElasticJob(name = "failingJob")
    static class FailingJob implements SimpleJob {
        @Override
        public void execute(ShardingContext shardingContext) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Registers both jobs as beans but a scheduler for demoJob only, so FailingJob is reachable
     * only through the monitor's trigger action.
     */
    @Configuration
    @ImportAutoConfiguration(ElasticjobMonitorAutoConfiguration.class)
    static class Host {
        @Bean
        DemoJob demoJob() {
            return new DemoJob();
        }

        @Bean
        FailingJob failingJob() {
            return new FailingJob();
        }

        /**
         * initMethod "init" starts the scheduler as soon as the bean is created, so cron runs
         * begin before the test calls the endpoint.
         */
        @Bean(initMethod = "init")
        JobScheduler demoJobScheduler(DemoJob job) {
            // The cron expression "* * * * * ?" fires every second, so the 2-second sleep below
            // leaves room for scheduled runs. The registry namespace "demo-ns" is what the
            // "namespace" action must report.
            return new JobScheduler(new ZookeeperRegistryCenter(new ZookeeperConfiguration("127.0.0.1:2181", "demo-ns")),
                    new LiteJobConfiguration(() -> new JobCoreConfiguration("demoJob", "* * * * * ?")), job);
        }
    }

    @Test
    void theAgentHandsTheRegistryAndSchedulerOfAHostToTheMonitor() throws Exception {
        // the host's classes come from a hot-restart class loader, the library's from the one above it
        ClassLoader restartLoader = new RestartClassLoader(getClass().getClassLoader(),
                new URL[]{Host.class.getProtectionDomain().getCodeSource().getLocation()});
        // The Host class is loaded by name through restartLoader, whose URL is Host's own
        // code-source location. The context therefore sees a Host class from the restart loader,
        // not the test's copy. Passing the same loader to the resource loader makes resource and
        // auto-configuration lookups go through it too.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(restartLoader.loadClass(Host.class.getName()))
                .resourceLoader(new DefaultResourceLoader(restartLoader)).web(WebApplicationType.NONE)
                .run("--spring.main.banner-mode=off", "--management.endpoints.web.exposure.include=*")) {
            ElasticjobMonitorMvcEndpoint endpoint = context.getBean(ElasticjobMonitorMvcEndpoint.class);
            MockHttpServletRequest request = new MockHttpServletRequest();
            // Without any parameters, the "namespace" action reads the namespace from the host's
            // ZooKeeper registry configuration.
            assertThat(endpoint.invoke("namespace", request)).isEqualTo("demo-ns");
            // shardingItems=1 stays set for every later trigger, so each triggered run handles
            // item 1.
            request.setParameter("shardingItems", "1");
            // String carries no @ElasticJob annotation, so the trigger is refused with the message
            // for unannotated classes.
            request.setParameter("key", String.class.getName());
            assertThat(endpoint.invoke("trigger", request)).isEqualTo("目前只支持有job注解的触发");
            request.setParameter("key", DemoJob.class.getName());
            assertThat(endpoint.invoke("trigger", request)).isEqualTo("触发作业成功");
            // Gives the triggered run and at least one cron run time to finish before their events
            // are drained.
            Thread.sleep(2000);
            // item 1 triggered, item 0 run by the scheduler; the next time comes from the cron the agent passed on
            List<JobExecutionTrackEvent> track = (List<JobExecutionTrackEvent>) endpoint.invoke("consumeEvent", request);
            // Item 1 comes from the manual trigger and item 0 from the scheduler, so both must
            // appear in the drained events.
            assertThat(track).extracting(JobExecutionTrackEvent::getShardingItem).contains(0, 1);
            assertThat(track).allSatisfy(e -> assertThat(e.getNextTime()).isAfter(e.getStartTime()));
            // The key switches to the failing job while shardingItems=1 is still set, so the
            // exception thrown in execute reaches the endpoint's answer.
            request.setParameter("key", FailingJob.class.getName());
            assertThat(endpoint.invoke("trigger", request)).isEqualTo("触发作业异常");
        }
    }
}
