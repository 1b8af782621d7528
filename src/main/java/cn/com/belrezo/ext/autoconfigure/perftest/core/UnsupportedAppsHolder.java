package cn.com.belrezo.ext.autoconfigure.perftest.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the applications that have no perf-test support. Perf-test calls to such an
 * application may fall back to its production instances; calls to any other application fail
 * fast when no perf-test instance of it is found.
 */
public final class UnsupportedAppsHolder {

    /**
     * Volatile and replaced as a whole, so readers see either the old set or the new one, never a
     * partly filled set.
     */
    private static volatile Set<String> unsupportedApps = Collections.emptySet();

    private UnsupportedAppsHolder() {
    }

    public static boolean isUnsupportedApp(String appName) {
        // A null name is never treated as unsupported.
        return appName != null && unsupportedApps.contains(appName);
    }

    static void setUnsupportedApps(Set<String> apps) {
        unsupportedApps = apps == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<>(apps));
    }
}
