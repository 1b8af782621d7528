/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.api.dataflow;

import io.elasticjob.lite.api.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;

import java.util.List;

public interface DataflowJob<T> extends ElasticJob {

    List<T> fetchData(ShardingContext shardingContext);

    void processData(ShardingContext shardingContext, List<T> data);
}
