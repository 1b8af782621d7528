/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.executor;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ShardingContexts {

    private final String taskId;

    private final String jobName;

    private final int shardingTotalCount;

    private final String jobParameter;

    private final Map<Integer, String> shardingItemParameters;
}
