/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LiteJobConfiguration {

    private final JobTypeConfiguration typeConfig;

    public String getJobName() {
        return typeConfig.getCoreConfig().getJobName();
    }
}
