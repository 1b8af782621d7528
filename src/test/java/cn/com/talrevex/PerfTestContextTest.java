package cn.com.talrevex;

import cn.com.talrevex.boot.concurrent.BatchConsumeBlockingQueue;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.perftest.ReactivePerfTestUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;

import com.alibaba.ttl.threadpool.TtlExecutors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;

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
            pool.submit(() -> { }).get();
            InternalPerfTestContext.markAsPerfTest("s1", true);
            AtomicReference<String> seen = new AtomicReference<>();
            pool.submit(() -> {
                seen.set(InternalPerfTestContext.getCurrentSceneId() + "/" + InternalPerfTestContext.isTestCluster());
                InternalPerfTestContext.markAsNormal();
            }).get();
            assertThat(seen).hasValue("s1/true");
            assertThat(InternalPerfTestContext.isCurrentInPerfTestMode()).isTrue();

            InternalPerfTestContext.markAsNormal();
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
        BatchConsumeBlockingQueue<String> queue = new BatchConsumeBlockingQueue<>(0, 2, 0, batches::add);
        assertThatThrownBy(() -> queue.add("x")).isInstanceOf(IllegalStateException.class);
        queue.start();
        queue.add("a");
        InternalPerfTestContext.markAsPerfTest("s1", false);
        queue.add("p");
        assertThat(queue.size()).isEqualTo(1);
        InternalPerfTestContext.markAsNormal();
        queue.addAll(asList("b", "c"));
        assertThat(batches).containsExactly(asList("a", "b"));
        queue.stop();
        assertThat(batches).containsExactly(asList("a", "b"), asList("c"));
    }

    @Test
    void perfTestRequestIsReadFromHeadersParametersAndCookies() {
        MockHttpServletRequest feign = new MockHttpServletRequest();
        feign.addHeader("isPerfTestMode", "true");
        feign.addHeader("_talrevexPerfSceneId", "s9");
        feign.addHeader("_talrevexPerfTestCluster", "true");
        assertThat(PerfTestUtils.isPerfTestRequest(feign)).isTrue();
        assertThat(PerfTestUtils.getPerfTestSceneId(feign)).isEqualTo("s9");
        assertThat(PerfTestUtils.isPerfTestCluster(feign)).isTrue();

        MockHttpServletRequest page = new MockHttpServletRequest();
        page.setCookies(new Cookie("_talrevexPerf", "1"));
        assertThat(PerfTestUtils.isPerfTestRequest(page)).isTrue();
        assertThat(PerfTestUtils.getPerfTestSceneId(page)).isNull();
        assertThat(PerfTestUtils.isPerfTestCluster(page)).isFalse();
        MockHttpServletRequest normal = new MockHttpServletRequest();
        normal.setParameter("_talrevexPerf", "0");
        assertThat(PerfTestUtils.isPerfTestRequest(normal)).isFalse();

        assertThat(ReactivePerfTestUtils.isPerfTestRequest(MockServerHttpRequest.get("/a?_talrevexPerf=true").build())).isTrue();
        assertThat(ReactivePerfTestUtils.isPerfTestRequest(MockServerHttpRequest.get("/a").build())).isFalse();
    }
}
