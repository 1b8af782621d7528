/*
 * Holds one execution trace of a job shard. Lombok generates accessors, equals, hashCode and
 * toString over all ten fields.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import java.util.Date;

import lombok.Data;

/**
 * 一次作业分片执行的轨迹：执行事件的内容，加上应用名和按cron算出的下次执行时间
 */
@Data
public class JobExecutionTrackEvent {

    private String id;

    private String taskId;

    private String jobName;

    private int shardingItem;

    private Date startTime;

    private Date completeTime;

    private boolean success;

    private String failureCause;

    private String appName;

    private Date nextTime;
}
