/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.event.type;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;

@Getter
public class JobExecutionEvent {

    private final String id = UUID.randomUUID().toString();

    private final String taskId;

    private final String jobName;

    private final ExecutionSource source;

    private final int shardingItem;

    private final Date startTime = new Date();

    private Date completeTime;

    private boolean success;

    private String failureCause;

    public JobExecutionEvent(String taskId, String jobName, ExecutionSource source, int shardingItem) {
        this.taskId = taskId;
        this.jobName = jobName;
        this.source = source;
        this.shardingItem = shardingItem;
    }

    public JobExecutionEvent executionSuccess() {
        completeTime = new Date();
        success = true;
        return this;
    }

    public JobExecutionEvent executionFailure(Throwable cause) {
        completeTime = new Date();
        success = false;
        failureCause = String.valueOf(cause);
        return this;
    }

    public enum ExecutionSource {
        NORMAL_TRIGGER, MISFIRE, FAILOVER
    }
}
