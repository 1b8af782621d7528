/*
 * Periodically pushes job execution records from this instance to a remote collector over HTTP.
 * Once the main context has refreshed, a single-thread scheduler runs pushTrackEvents after one
 * minute and then every five minutes; each run consumes cached JobExecutionEvents, converts them
 * to JobExecutionTrackEvent with this app's name and the next cron time, and posts them as a JSON
 * array. On stop the scheduler is shut down first and one last push then runs on the calling
 * thread, so records cached since the previous run are still sent.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.talrevex.wolf.utils.BeanUtils;
import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import io.elasticjob.autoconfigure.eventbus.JobEventCacheStorage;
import io.elasticjob.lite.event.type.JobExecutionEvent;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public class ElasticjobRecordCompent extends EarlyClose {

    private static final Logger log = LoggerFactory.getLogger(ElasticjobRecordCompent.class);

    private final RestTemplate restTemplate;

    private final String currentAppName;

    private final ElasticjobMonitorManager monitorManager;

    private final HttpHeaders jsonHeader;

    private final String serverUrl;


    /**
     * One thread means pushes never overlap; the executor's shutdown state also tells startPush
     * whether stop has already run.
     */
    private final ScheduledExecutorService pushScheduled = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("talrevex-elasticjob-push", true));

    public ElasticjobRecordCompent(RestTemplate restTemplate, ElasticjobMonitorManager monitorManager, String currentAppName) {
        this.restTemplate = restTemplate;
        this.monitorManager = monitorManager;
        this.currentAppName = currentAppName;
        jsonHeader = new HttpHeaders();
        jsonHeader.setContentType(MediaType.APPLICATION_JSON);
        // The local IP is the last path segment, so each instance posts to its own URL.
        serverUrl = String.format("http://prism/prism/elasticjob/push/consume/%s", NetUtils.getLocalIp());
    }


    @EventListener(MainContextRefreshedEvent.class)
    public void startPush() {

        // If stop ran before the refresh event, scheduling on a shut-down executor would be
        // rejected with an exception, so nothing is scheduled.
        if (pushScheduled.isShutdown()) {
            return;
        }

        // An exception escaping a fixed-rate task cancels all later runs, so it is caught and
        // logged here to keep the schedule alive.
        pushScheduled.scheduleAtFixedRate(() -> {
            try {
                pushTrackEvents();
            } catch (Exception e) {
                log.info("推送elasticjob数据异常", e);
            }
        }, 1, 5, TimeUnit.MINUTES);

    }

    /**
     * Never throws: an empty batch sends nothing, a non-200 status or any exception is only
     * logged, and the consumed batch is not retried here.
     */
    public void pushTrackEvents() {
        try {
            List<JobExecutionTrackEvent> events = builTrackEvents();
            if (CollectionUtils.isEmpty(events)) {
                return;
            }
            HttpEntity<String> request = new HttpEntity<>(JSONObject.toJSONString(events), jsonHeader);
            ResponseEntity<String> resp = restTemplate.postForEntity(serverUrl, request, String.class);
            if (resp.getStatusCode() != HttpStatus.OK) {
                log.warn("推送elasticjob数据异常，返回错误码：{}", resp.getStatusCode().value());
            }
        } catch (Exception e) {
            log.warn("推送elasticjob数据异常", e);
        }
    }

    /**
     * Same conversion as the monitor endpoint plus the app name; events of jobs with no cron in
     * ElasticjobMonitorManager are dropped, and a cron that fails to parse keeps the event without
     * a next time.
     */
    private List<JobExecutionTrackEvent> builTrackEvents() {
        boolean isPresent = ClassUtils.isPresent("io.elasticjob.autoconfigure.eventbus.JobEventCacheStorage", null);
        if (!isPresent) {
            return Collections.emptyList();
        }
        List<JobExecutionEvent> events = JobEventCacheStorage.consumeEvent();
        List<JobExecutionTrackEvent> trackEvents = Lists.newArrayListWithCapacity(events.size());
        events.forEach(event -> {
            JobExecutionTrackEvent trackEvent = BeanUtils.copy(event, JobExecutionTrackEvent.class);
            // 单独设置一下 异常信息
            trackEvent.setFailureCause(event.getFailureCause());
            trackEvent.setAppName(currentAppName);
            String cron = monitorManager.getJobCron(event.getJobName());
            if (StringUtils.isBlank(cron)) {
                return;
            }
            try {
                CronExpression cronSequenceGenerator = new CronExpression(cron);
                Date nextTime = cronSequenceGenerator.getNextValidTimeAfter(trackEvent.getStartTime());
                trackEvent.setNextTime(nextTime);
            } catch (Exception e) {
                log.warn("解析任务的下次执行时间异常, jobName:{}", event.getJobName(), e);
            }
            trackEvents.add(trackEvent);
        });
        return trackEvents;
    }

    /**
     * Waits up to 5 seconds gracefully, then calls shutdownNow and waits up to 3 more; an
     * interrupt during the wait forces shutdown and restores the flag. The final push runs in
     * every case, after the scheduler has been told to stop.
     */
    private void shutdown() {
        log.info("begin to shutdown elasticjob push server...");
        pushScheduled.shutdown();
        try {
            if (!pushScheduled.awaitTermination(5, TimeUnit.SECONDS)) {
                log.info("等待超过5秒任务强制关闭");
                pushScheduled.shutdownNow();
                if (!pushScheduled.awaitTermination(3, TimeUnit.SECONDS)) {
                    log.info("当前任务无法强制关闭");
                }
            }
        } catch (InterruptedException ie) {
            pushScheduled.shutdownNow();
            Thread.currentThread().interrupt();
        }
        //推送剩余记录
        this.pushTrackEvents();
    }

    /**
     * Stops pushing and flushes the remaining records through shutdown.
     */
    @Override
    public void stop() {
        shutdown();
    }
}
