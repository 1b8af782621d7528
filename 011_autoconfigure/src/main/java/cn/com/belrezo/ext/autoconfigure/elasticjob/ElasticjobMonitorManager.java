/*
 * Keeps the state the monitor endpoint reads, namely the job namespace and a job-name-to-cron map
 * filled through package-private setters, and runs an annotated job by hand on chosen sharding
 * items. trigger loads the class, requires the autoconfigure ElasticJob annotation with a name,
 * takes the first Spring bean of that type, turns away script jobs and jobs this class is already
 * triggering, then calls simpleProcess or dataProcess. Both submit one task per sharding item to a
 * shared pool, wait for all of them, record a success or failure event per item in
 * JobEventCacheStorage and rethrow the first failure. trigger turns the outcome into the message
 * string it returns.
 */
package cn.com.belrezo.ext.autoconfigure.elasticjob;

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
 * 触发elasticjob管理
 */
public class ElasticjobMonitorManager {
    private static final Logger log = LoggerFactory.getLogger(ElasticjobMonitorManager.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Keyed by the annotation's job name; the endpoint reads it to work out an event's next fire
     * time.
     */
    private Map<String, String> jobCronMap = Maps.newConcurrentMap();

    /**
     * 任务在进行中阻止触发
     */
    private final Set<ElasticJob> runingJob = Sets.newConcurrentHashSet();

    /**
     * Volatile because the setter and the request threads that read it may run on different
     * threads.
     */
    private volatile String jobNamespace;

    /**
     * A single pool shared by every trigger, sized at twice the processor count, so the items of
     * concurrent triggers compete for the same threads.
     */
    private final ExecutorService executorService = new ExecutorServiceObject("monitor-job-trigger",
            Runtime.getRuntime().availableProcessors()*2).createExecutorService();

    void setJobNamespace(String namespace){
        this.jobNamespace = namespace;
    }

    String getJobNamespace(){
        return this.jobNamespace;
    }

    void putJobCronMap(String jobName,String cron){
        jobCronMap.put(jobName,cron);
    }

    String getJobCron(String jobName){
        return jobCronMap.get(jobName);
    }

    /**
     * 触发job
     */
    String trigger(String jobClassName, List<Integer> shardingItems) {
        // A null or empty list returns at once, before any class or bean lookup.
        if(CollectionUtils.isEmpty(shardingItems)){
            return "没有分片信息";
        }
        ElasticJob elasticJob = null;
        boolean added = false;

        String message = "触发作业异常";
        try {
            // An unknown class name throws ClassNotFoundException, which the catch below turns
            // into the generic error message.
            Class<?> jobClass = Class.forName(jobClassName);
            io.elasticjob.autoconfigure.annotation.ElasticJob an = AnnotationUtils.findAnnotation(jobClass,
                    io.elasticjob.autoconfigure.annotation.ElasticJob.class);
            // The annotation's name, not the Spring bean name, becomes the job name in the task id
            // and in every recorded event.
            if(an == null || StringUtils.isEmpty(an.name())){
                return "目前只支持有job注解的触发";
            }
            //取第一个匹配的bean
            Map<String,?> beanMap = applicationContext.getBeansOfType(jobClass);
            if(beanMap == null || beanMap.size() == 0){
                return "没有找到可以触发的job示例";
            }
            // "First" means first in the order the returned map iterates, so with several beans of
            // the type the one chosen depends on that order.
            Map.Entry<String,?> entry = beanMap.entrySet().iterator().next();
            if(!(entry.getValue() instanceof ElasticJob)){
                return "没有找到可以触发的job示例";
            }
            elasticJob = (ElasticJob)entry.getValue();

            if(runingJob.contains(elasticJob)){
                return "当前job正在运行，请稍后再试";
            }
            if( elasticJob instanceof ScriptJob){
                return "暂时不支持手动调度ScriptJob";
            }
            added = runingJob.add(elasticJob);

            // Any other ElasticJob subtype falls through both branches, runs nothing and still
            // gets the success message.
            if( elasticJob instanceof SimpleJob){
                simpleProcess(elasticJob,shardingItems,an.name());
            }else if( elasticJob instanceof DataflowJob){
                dataProcess(elasticJob,shardingItems,an.name());
            }
            // Reached only if the process method returned; a failed item makes it throw, so the
            // message stays at its error default.
            message = "触发作业成功";
        }catch (Exception e){
            log.error("触发作业异常",e);
        }finally {
            //只移除本次调用加入的job，避免影响正在运行的触发
            if(added){
                runingJob.remove(elasticJob);
            }
        }

        return message;
    }

    /**
     * Runs execute once for each element of shardingItems, so a duplicate such as [1, 1] runs item
     * 1 twice, and blocks until every item has finished.
     */
    private void simpleProcess(ElasticJob elasticJob,List<Integer> shardingItems,String jobName) {
        //任务id
        final String taskId = buildTaskId(jobName,shardingItems);
        // Shared base context with a total sharding count of 0, a null job parameter and an empty
        // item-parameter map; each task builds its own ShardingContext from it for its item.
        final ShardingContexts empty = new ShardingContexts(taskId,jobName,0,null, Maps.newHashMap());
        // One count per submitted item; countDown sits in finally so the wait ends even when an
        // item throws.
        final CountDownLatch latch = new CountDownLatch(shardingItems.size());
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        shardingItems.forEach(shardingItem-> executorService.submit(()-> {
            JobExecutionEvent jobExecutionEvent = new JobExecutionEvent(taskId, jobName,null,shardingItem);
            try {
                ((SimpleJob)elasticJob).execute(new ShardingContext(empty,shardingItem));
                jobExecutionEvent = jobExecutionEvent.executionSuccess();
                // A success event is recorded only when execute returns; a thrown item records
                // a failure event and its exception is reported to the caller.
                JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent);
            }catch (Throwable t) {
                // Keeps only the first failure. If items 1 and 2 both throw, whichever fails first
                // is rethrown and the other only shows up as a failure event.
                failure.compareAndSet(null, t);
                JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent.executionFailure(t));
            }finally {
                latch.countDown();
            }
        }));
        try {
            // No timeout. If interrupted, the flag is restored and the method goes on to the
            // failure check while items may still be running.
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new RuntimeException("作业分片执行异常", failure.get());
        }
    }

    private String buildTaskId(String jobName,List<Integer> shardingItems){
        String instanceId = String.format("%s@-@1", NetUtils.getLocalIp());
        return Joiner.on("@-@").join(jobName, Joiner.on(",").join(shardingItems), "READY", instanceId);
    }

    /**
     * Follows the same submit, wait and rethrow pattern as simpleProcess, but each item calls
     * fetchData once and passes the result to processData once, whatever the fetched data holds.
     */
    private void dataProcess(ElasticJob elasticJob,List<Integer> shardingItems,String jobName) {
        //任务id
        final String taskId = buildTaskId(jobName,shardingItems);
        final CountDownLatch latch = new CountDownLatch(shardingItems.size());
        // Unlike simpleProcess, this base context has a null task id and a null job name, so the
        // contexts the job receives carry neither.
        final ShardingContexts empty = new ShardingContexts(null,null,0,null,Maps.newHashMap());
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        shardingItems.forEach(shardingItem-> executorService.submit(()-> {
            JobExecutionEvent jobExecutionEvent = new JobExecutionEvent(taskId, jobName,null,shardingItem);
            try {
                DataflowJob job = (DataflowJob) elasticJob;
                ShardingContext context = new ShardingContext(empty,shardingItem);
                List<?> data = job.fetchData(context);
                job.processData(context, data);
                jobExecutionEvent = jobExecutionEvent.executionSuccess();
                JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent);
            }catch (Throwable t) {
                failure.compareAndSet(null, t);
                JobEventCacheStorage.addJobExecutionEvent(jobExecutionEvent.executionFailure(t));
            }finally {
                latch.countDown();
            }
        }));
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new RuntimeException("作业分片执行异常", failure.get());
        }
    }


}
