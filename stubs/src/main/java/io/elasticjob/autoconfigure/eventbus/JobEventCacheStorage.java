/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.autoconfigure.eventbus;

import io.elasticjob.lite.event.type.JobExecutionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps job execution events until a reader drains them.
 */
public final class JobEventCacheStorage {

    private static final ConcurrentLinkedQueue<JobExecutionEvent> EVENTS = new ConcurrentLinkedQueue<>();

    private JobEventCacheStorage() {
    }

    public static void addJobExecutionEvent(JobExecutionEvent event) {
        EVENTS.offer(event);
    }

    public static List<JobExecutionEvent> consumeEvent() {
        List<JobExecutionEvent> events = new ArrayList<>();
        for (JobExecutionEvent event = EVENTS.poll(); event != null; event = EVENTS.poll()) {
            events.add(event);
        }
        return events;
    }
}
