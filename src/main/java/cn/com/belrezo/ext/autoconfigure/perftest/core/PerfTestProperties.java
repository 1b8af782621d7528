package cn.com.belrezo.ext.autoconfigure.perftest.core;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Perf-test settings. The applications listed in unsupportedApps are handed to
 * {@link UnsupportedAppsHolder}, which the Dubbo router and the Ribbon filter read.
 */
@ConfigurationProperties(prefix = "talrevex.perftest")
public class PerfTestProperties {

    private Set<String> unsupportedApps = new HashSet<>();

    public Set<String> getUnsupportedApps() {
        return unsupportedApps;
    }

    public void setUnsupportedApps(Set<String> unsupportedApps) {
        this.unsupportedApps = unsupportedApps;
        // The holder copies the set, so later changes to the set returned by the getter do not
        // reach it.
        UnsupportedAppsHolder.setUnsupportedApps(unsupportedApps);
    }
}
