/*
 * Lets operators run a Spring-managed elastic-job bean by hand for chosen sharding items, and
 * keeps the job namespace and per-job cron strings in static state that the monitor endpoint and
 * push component read. trigger loads the job class by name, requires the framework's ElasticJob
 * annotation with a name, picks a bean of that class, and hands it to simpleProcess or
 * dataProcess. Those methods run one task per sharding item on a shared pool, block until every
 * task ends, and add a success or failure JobExecutionEvent per item to JobEventCacheStorage. A
 * concurrent set marks beans being triggered so a second manual trigger of the same bean is
 * refused while the first runs.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import cn.com.talrevex.boot.utils.NetUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.elasticjob.autoconfigure.eventbus.JobEventCacheStorage;
import io.elasticjob.lite.api.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.dataflow.DataflowJob;
import io.elasticjob.lite.api.script.ScriptJob;
import io.elasticjob.lite.api.simple.SimpleJob;
import io.elasticjob.lite.event.type.JobExecutionEvent;
import io.elasticjob.lite.executor.ShardingContexts;
import io.elasticjob.lite.util.concurrent.ExecutorServiceObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Elasticjob 监控调度相关方法
 *
 */
public class ElasticjobMonitorManager {

    private static final Logger log = LoggerFactory.getLogger(ElasticjobMonitorManager.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Static, so every instance shares one map from job name to cron string; a job with no entry
     * is dropped by the track-event builders in the endpoint and push component.
     */
    private static Map<String, String> jobCronMap = Maps.newConcurrentMap();

    /**
     * Holds the job beans currently being run through trigger; membership goes by the bean's
     * equals/hashCode, so two triggers of the same bean collide while different beans can run side
     * by side.
     */
    private final Set<ElasticJob> runingJob = Sets.newConcurrentHashSet();

    /**
     * volatile so a namespace set on one thread is seen by request threads reading it through
     * getJobNamespace.
     */
    private static volatile String jobNamespace;

    /**
     * 触发执行线程池，默认不超过当前机器的 核数 * 2
     */
    private final ExecutorService executorService;

    public ElasticjobMonitorManager() {
        // Two threads per available processor, e.g. 4 processors give 8 threads, shared by every
        // sharding-item task of every manual trigger.
        int size = Runtime.getRuntime().availableProcessors() * 2;
        ExecutorServiceObject executorServiceObject = new ExecutorServiceObject("monitor-job-trigger", size);
        this.executorService = executorServiceObject.createExecutorService();
    }

    static void setJobNamespace(String namespace) {
        jobNamespace = namespace;
    }

    static String getJobNamespace() {
        return jobNamespace;
    }

    static void putJobCronMap(String jobName, String cron) {
        jobCronMap.put(jobName, cron);
    }

    static String getJobCron(String jobName) {
        return jobCronMap.get(jobName);
    }


    /**
     * Returns a readable result message instead of throwing: any exception from loading, lookup or
     * execution is logged and leaves the default error message. The call blocks until all sharding
     * items of the job have finished.
     */
    String trigger(String jobClassName, List<Integer> shardingItems) {


        // With no items the latch would start at zero, nothing would run and success would be
        // reported, so null or empty lists are rejected up front.
        if (CollectionUtils.isEmpty(shardingItems)) {
            return "没有分片信息";
        }

        ElasticJob elasticJob = null;
        String message = "触发作业异常";
        try {
            // Resolves the name with the application context's class loader and initializes the
            // class; an unknown name throws ClassNotFoundException, caught below.
            Class<?> jobClass = Class.forName(jobClassName, true, applicationContext.getClassLoader());
            io.elasticjob.autoconfigure.annotation.ElasticJob an = (io.elasticjob.autoconfigure.annotation.ElasticJob) AnnotationUtils.findAnnotation(jobClass, io.elasticjob.autoconfigure.annotation.ElasticJob.class);
            // The annotation's name becomes the job name in the task id and in every recorded
            // event, so a job without it cannot be triggered.
            if (an == null || StringUtils.isEmpty(an.name())) {
                return "目前只支持有job注解的触发";
            }


            Map<String, ?> beanMap = applicationContext.getBeansOfType(jobClass);
            if (beanMap == null || beanMap.size() == 0) {
                return "没有找到可以触发的job示例";
            }

            // If several beans match the class, only the first map entry is used.
            Map.Entry<String, ?> entry = beanMap.entrySet().iterator().next();

            if (!(entry.getValue() instanceof ElasticJob)) {
                return "没有找到可以触发的job示例";
            }

            elasticJob = (ElasticJob) entry.getValue();

            if (runingJob.contains(elasticJob)) {
                // 运行标记属于正在执行的调用，这里不能移除
                elasticJob = null;
                return "当前job正在运行，请稍后再试";
            }

            if (elasticJob instanceof ScriptJob) {
                return "暂时不支持手动调度ScriptJob";
            }
            // Marked only after every rejection check; the finally block clears the mark after
            // success or failure so the bean can be triggered again.
            runingJob.add(elasticJob);

            if (elasticJob instanceof SimpleJob) {
                simpleProcess(elasticJob, shardingItems, an.name());
            } else if (elasticJob instanceof DataflowJob) {
                dataProcess(elasticJob, shardingItems, an.name());
            }
            // Reached only when the process method returned; an item failure arrives as an
            // IllegalStateException and leaves the error message in place.
            message = "触发作业成功";

        } catch (Exception e) {
            log.error("触发作业异常", e);
        } finally {
            if (elasticJob != null) {
                runingJob.remove(elasticJob);
            }
        }
        return message;
    }


    /**
     * Runs one task per sharding item on the shared pool and waits for all of them. A success
     * event is recorded only when execute returns normally. If execute throws, no event is
     * recorded for that item, and the first such failure is rethrown to trigger after the
     * wait.
     */
    private void simpleProcess(ElasticJob elasticJob, List<Integer> shardingItems, String jobName) {
        String taskId = buildTaskId(jobName, shardingItems);
        // Total sharding count 0, null parameter and an empty item-parameter map, so each
        // ShardingContext built from it carries only the task id, job name and its own item.
        ShardingContexts empty = new ShardingContexts(taskId, jobName, 0, null, Maps.newHashMap());

        // One count per item; countDown sits in finally so the await below ends even when items
        // throw.
        CountDownLatch latch = new CountDownLatch(shardingItems.size());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        shardingItems.forEach(shardingItem -> {
            executorService.submit(() -> {
                JobExecutionEvent jobExecutionEvent = new JobExecutionEvent(taskId, jobName, null, shardingItem);
                try {
                    ((SimpleJob) elasticJob).execute(new ShardingContext(empty, shardingItem));
                    jobExecutionEvent = jobExecutionEvent.executionSuccess();
                    JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent);
                } catch (Throwable t) {
                    // Keeps only the first failure for rethrow; every failing item still records
                    // its own failure event.
                    failure.compareAndSet(null, t);
                    JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent.executionFailure(t));
                } finally {
                    latch.countDown();
                }
            });
        });
        try {
            // On interrupt the flag is restored and the method goes on to the failure check
            // without waiting for the remaining tasks.
            latch.await();
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new IllegalStateException("触发作业异常", failure.get());
        }
    }

    private String buildTaskId(String jobName, List<Integer> shardingItems) {
        String instanceId = String.format("%s@-@1", NetUtils.getLocalIp());
        return Joiner.on("@-@").join(jobName, Joiner.on(",").join(shardingItems), "READY", instanceId);
    }

    private void dataProcess(ElasticJob elasticJob, List<Integer> shardingItems, String jobName) {
        String taskId = buildTaskId(jobName, shardingItems);
        CountDownLatch latch = new CountDownLatch(shardingItems.size());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Unlike simpleProcess, task id and job name are null here, so the ShardingContext passed
        // to fetchData and processData carries neither; events still get them from taskId and
        // jobName.
        ShardingContexts empty = new ShardingContexts(null, null, 0, null, Maps.newHashMap());
        shardingItems.forEach(shardingItem -> {
            executorService.submit(() -> {
                JobExecutionEvent jobExecutionEvent = new JobExecutionEvent(taskId, jobName, null, shardingItem);
                try {
                    DataflowJob job = (DataflowJob) elasticJob;
                    ShardingContext context = new ShardingContext(empty, shardingItem);
                    // Each item fetches once and passes that result, as returned, straight to
                    // processData.
                    List<?> data = job.fetchData(context);
                    job.processData(context, data);
                    jobExecutionEvent = jobExecutionEvent.executionSuccess();
                    JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent);
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                    JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent.executionFailure(t));
                } finally {
                    latch.countDown();
                }
            });
        });
        try {
            latch.await();
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new IllegalStateException("触发作业异常", failure.get());
        }
    }
}
