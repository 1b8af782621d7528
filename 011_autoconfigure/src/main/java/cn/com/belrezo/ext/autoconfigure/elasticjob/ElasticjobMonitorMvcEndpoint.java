/*
 * Monitor-facing actuator endpoint that dispatches on a single path segment. "namespace" returns
 * the manager's job namespace. "trigger" parses the key and comma-separated shardingItems request
 * parameters and passes them to the manager's trigger. "consumeEvent" turns cached job execution
 * events into track events with a computed next fire time. Any other path returns an empty string.
 */
package cn.com.belrezo.ext.autoconfigure.elasticjob;

import cn.com.talrevex.wolf.utils.BeanUtils;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import io.elasticjob.autoconfigure.eventbus.JobEventCacheStorage;
import io.elasticjob.lite.event.type.JobExecutionEvent;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.web.annotation.ControllerEndpoint;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 提供端点给monitor使用
 */
@ControllerEndpoint(id = "monitor-elasticjob")
public class ElasticjobMonitorMvcEndpoint {
    private static final Logger log = LoggerFactory.getLogger(ElasticjobMonitorMvcEndpoint.class);

    @Autowired
    private ElasticjobMonitorManager elasticjobMonitorManager;

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/{path}")
    public Object invoke(@PathVariable String path, HttpServletRequest request) {
        if(path.equals("namespace")){
            return elasticjobMonitorManager.getJobNamespace();
        }else if(path.equals("trigger")){
            String jobClassName = request.getParameter("key");
            String shardingItems = request.getParameter("shardingItems");
            if(StringUtils.isBlank(jobClassName) || StringUtils.isBlank(shardingItems)){
                // When either parameter is blank the response is the boolean false, not a message
                // string.
                return false;
            }else {
                // Splitter does not trim, so "0,1,2" becomes [0, 1, 2], but "0, 1" fails in
                // parseInt on " 1"; that NumberFormatException is thrown here, outside the
                // manager's catch, and leaves the endpoint.
                return elasticjobMonitorManager.trigger(jobClassName,Splitter.on(",").
                        splitToList(shardingItems).stream().map(Integer::parseInt).collect(Collectors.toList()));
            }
        }else if(path.equals("consumeEvent")){
            return buildTrackEvent();
        }
        return "";
    }

    private List<JobExecutionTrackEvent> buildTrackEvent(){
        //talrevex-elasticjob 不存在的时候。看不到 JobEventCacheStorage
        boolean isPresent = ClassUtils.isPresent("io.elasticjob.autoconfigure.eventbus.JobEventCacheStorage", null);
        if(!isPresent){
            return Collections.emptyList();
        }

        // The capacity below is sized from this list; each event is then copied into a track
        // event.
        List<JobExecutionEvent> events = JobEventCacheStorage.consumeEvent();
        List<JobExecutionTrackEvent> trackEvents = Lists.newArrayListWithCapacity(events.size());
        events.forEach(event->{
            JobExecutionTrackEvent trackEvent = BeanUtils.copy(event,JobExecutionTrackEvent.class);
            trackEvent.setFailureCause(event.getFailureCause());
            String cron = elasticjobMonitorManager.getJobCron(event.getJobName());
            // The return only leaves the lambda for this event, so an event whose job has no cron
            // registered in the manager is dropped from the result.
            if(StringUtils.isBlank(cron)){
                return;
            }
            try {
                // Parsed with Quartz cron syntax, which includes a seconds field. A parse failure
                // is only logged, and the event is still added without a next time.
                CronExpression cronSequenceGenerator = new CronExpression(cron);
                // The next fire time is computed from the event's start time, not from the current
                // time.
                Date nextTime = cronSequenceGenerator.getNextValidTimeAfter(trackEvent.getStartTime());
                trackEvent.setNextTime(nextTime);
            } catch (Exception e) {
                log.warn("解析任务的下次执行时间异常, jobName:{}", event.getJobName(), e);
            }
            trackEvents.add(trackEvent);
        });

        return trackEvents;
    }
}
