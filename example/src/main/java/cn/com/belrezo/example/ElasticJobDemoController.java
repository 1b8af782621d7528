/*
 * Defines a registry-center bean and a scheduler bean that runs the ExampleJob component. The
 * scheduler takes the job's name and cron from the ElasticJob annotation on the class. It also
 * serves a POST endpoint that logs the job tracks pushed to it. The scheduler bean takes the
 * registry center and the job as parameters, so Spring creates them first. Its init method then
 * runs after construction.
 */
package cn.com.belrezo.example;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.JobScheduler;
import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.simple.SimpleJob;
import io.elasticjob.lite.config.JobCoreConfiguration;
import io.elasticjob.lite.config.LiteJobConfiguration;
import io.elasticjob.lite.reg.zookeeper.ZookeeperConfiguration;
import io.elasticjob.lite.reg.zookeeper.ZookeeperRegistryCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's elastic-job part (registry center and scheduler are stand-ins in stubs/): one job,
 * scheduled on its cron, and, since "prism" points at this application, the smallest push target
 * of the job monitor, which logs the job tracks it receives.
 */
@RestController
public class ElasticJobDemoController {

    private static final Logger log = LoggerFactory.getLogger(ElasticJobDemoController.class);

    @Bean
    public ZookeeperRegistryCenter exampleRegistryCenter() {
        // Fixed local ZooKeeper address and the namespace the job registers under.
        return new ZookeeperRegistryCenter(new ZookeeperConfiguration("127.0.0.1:2181", "belrezo-example-jobs"));
    }

    @Bean(initMethod = "init")
    public JobScheduler exampleJobScheduler(ZookeeperRegistryCenter registryCenter, ExampleJob job) {
        // Name and cron are read from the annotation on ExampleJob, so they are kept in one place.
        // Without the annotation, getAnnotation returns null and the configuration lambda fails
        // when it is first called.
        ElasticJob annotation = ExampleJob.class.getAnnotation(ElasticJob.class);
        return new JobScheduler(registryCenter,
                new LiteJobConfiguration(() -> new JobCoreConfiguration(annotation.name(), annotation.cron())), job);
    }

    /**
     * Takes the sender's ip from the path and the body as a raw string, logs both and answers with
     * an empty body.
     */
    @PostMapping("/prism/elasticjob/push/consume/{ip}")
    public void consume(@PathVariable String ip, @RequestBody String tracks) {
        log.info("job tracks pushed from {}: {}", ip, tracks);
    }

    /**
     * The Quartz-style cron "0/10 * * * * ?" fires at seconds 0, 10, 20 and so on, that is, every
     * ten seconds.
     */
    @Component
    @ElasticJob(name = "exampleJob", cron = "0/10 * * * * ?")
    public static class ExampleJob implements SimpleJob {
        @Override
        public void execute(ShardingContext shardingContext) {
            // Called once for each sharding item assigned to this instance. Each call logs the job
            // name and its item number.
            log.info("{} runs sharding item {}", shardingContext.getJobName(), shardingContext.getShardingItem());
        }
    }
}
