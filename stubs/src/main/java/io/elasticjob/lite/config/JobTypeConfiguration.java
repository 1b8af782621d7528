/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.config;

public interface JobTypeConfiguration {

    JobCoreConfiguration getCoreConfig();
}
