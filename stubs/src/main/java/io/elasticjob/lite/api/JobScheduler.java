/*
 * Stand-in for elastic-job's job scheduler (io.elasticjob packages, served by no artifact): from
 * init() on it runs its job in this JVM on the job's cron, sharding item 0, and records each run
 * as a JobExecutionEvent in JobEventCacheStorage. There is no ZooKeeper coordination and the
 * listeners are not called.
 */
package io.elasticjob.lite.api;

import io.elasticjob.autoconfigure.eventbus.JobEventCacheStorage;
import io.elasticjob.lite.api.simple.SimpleJob;
import io.elasticjob.lite.config.LiteJobConfiguration;
import io.elasticjob.lite.event.type.JobExecutionEvent;
import io.elasticjob.lite.executor.ShardingContexts;
import io.elasticjob.lite.reg.zookeeper.ZookeeperRegistryCenter;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;

public class JobScheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final LiteJobConfiguration liteJobConfig;

    private final SimpleJob job;

    public JobScheduler(ZookeeperRegistryCenter regCenter, LiteJobConfiguration liteJobConfig, SimpleJob job,
                        Object... elasticJobListeners) {
        this.liteJobConfig = liteJobConfig;
        this.job = job;
    }

    public void init() throws ParseException {
        schedule(new CronExpression(liteJobConfig.getTypeConfig().getCoreConfig().getCron()));
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private void schedule(CronExpression cron) {
        long delay = cron.getNextValidTimeAfter(new Date()).getTime() - System.currentTimeMillis();
        executor.schedule(() -> {
            String taskId = UUID.randomUUID().toString();
            JobExecutionEvent event = new JobExecutionEvent(taskId, liteJobConfig.getJobName(),
                    JobExecutionEvent.ExecutionSource.NORMAL_TRIGGER, 0);
            try {
                job.execute(new ShardingContext(new ShardingContexts(taskId, liteJobConfig.getJobName(), 1, null,
                        Collections.emptyMap()), 0));
                event.executionSuccess();
            } catch (RuntimeException e) {
                event.executionFailure(e);
            }
            JobEventCacheStorage.addJobExecutionEvent(event);
            schedule(cron);
        }, delay, TimeUnit.MILLISECONDS);
    }
}
