/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.api.simple;

import io.elasticjob.lite.api.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;

public interface SimpleJob extends ElasticJob {

    void execute(ShardingContext shardingContext);
}
