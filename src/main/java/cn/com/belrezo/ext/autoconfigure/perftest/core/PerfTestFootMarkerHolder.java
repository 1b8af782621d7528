/*
 * Static access point to the PerfTestFootMarker that its init sets. The volatile field makes that
 * instance visible across threads, and the getter returns null before then.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.core;

public final class PerfTestFootMarkerHolder {

    private PerfTestFootMarkerHolder() { }

    private static volatile PerfTestFootMarker perfTestFootMarker;

    public static PerfTestFootMarker getPerfTestFootMarker() {
        return perfTestFootMarker;
    }

    public static void _setPerfTestFootMarker(PerfTestFootMarker perfTestFootMarker) {
        PerfTestFootMarkerHolder.perfTestFootMarker = perfTestFootMarker;
    }
}
