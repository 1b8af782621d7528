/*
 * Exposes an actuator controller endpoint whose single GET handler picks an action by path
 * segment: namespace returns the stored job namespace, trigger hands a job class name and sharding
 * items to ElasticjobMonitorManager.trigger, and consumeEvent turns events consumed from
 * JobEventCacheStorage into JobExecutionTrackEvent objects with a next cron run time. Any other
 * path returns an empty string.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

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
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerEndpoint(id = "monitor-elasticjob")
public class ElasticjobMonitorMvcEndpoint {

    private static final Logger log = LoggerFactory.getLogger(ElasticjobMonitorMvcEndpoint.class);

    @Autowired
    private ElasticjobMonitorManager elasticjobMonitorManager;

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE}, value = {"/{path}"})
    public Object invoke(@PathVariable String path, HttpServletRequest request) {
        if (path.equals("namespace")) {
            return this.elasticjobMonitorManager.getJobNamespace();
        } else if (path.equals("trigger")) {
            // key carries the fully qualified job class name; a blank key or item list answers
            // false instead of a message string.
            String jobClassName = request.getParameter("key");
            String shardingItems = request.getParameter("shardingItems");
            if (StringUtils.isBlank(jobClassName) || StringUtils.isBlank(shardingItems)){
                return Boolean.FALSE;
            }

            // Items are split on commas without trimming and parsed as ints, e.g. 0,2 becomes [0,
            // 2]; a value such as 0, 2 or a non-number throws NumberFormatException out of this
            // handler.
            return elasticjobMonitorManager.trigger(jobClassName, Splitter.on(",").splitToList(shardingItems).stream().map(Integer::parseInt).collect(Collectors.toList()));
        }else if (path.equals("consumeEvent")){
            return buildTrackEvent();
        }
        return "";
    }

    private List<JobExecutionTrackEvent> buildTrackEvent() {
        // A null class loader means the default loader; when the cache class is absent an empty
        // list is returned.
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
            String cron = this.elasticjobMonitorManager.getJobCron(event.getJobName());
            if (StringUtils.isBlank(cron)) {
                // Returning inside forEach skips only this event, so jobs with no recorded cron
                // are left out of the response.
                return;
            }
            try {
                CronExpression cronSequenceGenerator = new CronExpression(cron);
                // The next run is the first cron time after the event's start time; if parsing
                // fails the event is still returned, just without a next time.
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
