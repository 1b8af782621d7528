/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.api;

import io.elasticjob.lite.executor.ShardingContexts;

import lombok.Getter;

@Getter
public class ShardingContext {

    private final String jobName;

    private final String taskId;

    private final int shardingTotalCount;

    private final String jobParameter;

    private final int shardingItem;

    private final String shardingParameter;

    public ShardingContext(ShardingContexts contexts, int shardingItem) {
        this.jobName = contexts.getJobName();
        this.taskId = contexts.getTaskId();
        this.shardingTotalCount = contexts.getShardingTotalCount();
        this.jobParameter = contexts.getJobParameter();
        this.shardingItem = shardingItem;
        this.shardingParameter = contexts.getShardingItemParameters().get(shardingItem);
    }
}
