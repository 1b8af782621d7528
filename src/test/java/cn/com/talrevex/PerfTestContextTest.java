/*
 * Checks that the perf-test mark set through InternalPerfTestContext travels with tasks into a
 * TTL-wrapped pool, and that BatchConsumeBlockingQueue keeps marked items out of its batches. The
 * mark is held per thread: clearing it in a pooled task leaves the test thread marked. reset
 * clears it after each test so that it cannot reach the next test.
 */
package cn.com.talrevex;

import cn.com.talrevex.boot.concurrent.BatchConsumeBlockingQueue;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import com.alibaba.ttl.threadpool.TtlExecutors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PerfTestContextTest {

    @AfterEach
    void reset() {
        InternalPerfTestContext.markAsNormal();
    }

    @Test
    void perfTestMarkFollowsTasksIntoPooledThreadsWithoutLeakingBack() throws Exception {
        ExecutorService pool = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor());
        try {
            // An empty task makes the pool create its one thread before anything is marked, so the
            // later tasks show the mark is captured at submit time, not inherited when the thread
            // is made.
            pool.submit(() -> { }).get();
            InternalPerfTestContext.markAsPerfTest("s1", true);
            AtomicReference<String> seen = new AtomicReference<>();
            pool.submit(() -> {
                seen.set(InternalPerfTestContext.getCurrentSceneId() + "/" + InternalPerfTestContext.isTestCluster());
                // Clearing the mark inside the task must not clear it on the submitting thread,
                // which the next assertions check.
                InternalPerfTestContext.markAsNormal();
            }).get();
            assertThat(seen).hasValue("s1/true");
            assertThat(InternalPerfTestContext.isCurrentInPerfTestMode()).isTrue();

            InternalPerfTestContext.markAsNormal();
            // Submitted after markAsNormal, so the same pooled thread must now see normal mode and
            // not a leftover mark.
            pool.submit(() -> seen.set(String.valueOf(InternalPerfTestContext.isCurrentInPerfTestMode()))).get();
            assertThat(seen).hasValue("false");
            assertThat(InternalPerfTestContext.getCurrentSceneId()).isNull();
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void batchQueueKeepsPerfTestItemsApartAndDrainsNormalItemsOnStop() {
        List<List<String>> batches = new CopyOnWriteArrayList<>();
        // The test shows full batches of two items going to batches::add.
        BatchConsumeBlockingQueue<String> queue = new BatchConsumeBlockingQueue<>(0, 2, 0, batches::add);
        // add before start is refused with IllegalStateException.
        assertThatThrownBy(() -> queue.add("x")).isInstanceOf(IllegalStateException.class);
        queue.start();
        queue.add("a");
        InternalPerfTestContext.markAsPerfTest("s1", false);
        queue.add("p");
        // p was added while marked, so only a is counted and p never shows up in any batch.
        assertThat(queue.size()).isEqualTo(1);
        InternalPerfTestContext.markAsNormal();
        queue.addAll(asList("b", "c"));
        // b completes the pair a, b, which is consumed at once, while c waits.
        assertThat(batches).containsExactly(asList("a", "b"));
        queue.stop();
        // stop drains the leftover c as a batch of one.
        assertThat(batches).containsExactly(asList("a", "b"), asList("c"));
    }
}
