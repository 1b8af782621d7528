/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.api.script;

import io.elasticjob.lite.api.ElasticJob;

public interface ScriptJob extends ElasticJob {
}
