package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestRejectProperties;
import cn.com.belrezo.ext.autoconfigure.web.container.EmbeddedServletContainerThreadPoolHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class PerfTestFilterTest {

    private final PerfTestFilter filter = new PerfTestFilter();
    private final PerfTestFootMarker marker = mock(PerfTestFootMarker.class);

    @BeforeEach
    void setUp() {
        ReflectionTestUtils.setField(filter, "perfTestRejectProperties", new PerfTestRejectProperties());
        ReflectionTestUtils.setField(filter, "perfTestFootMarker", marker);
    }

    @AfterEach
    void tearDown() {
        ReflectionTestUtils.setField(EmbeddedServletContainerThreadPoolHolder.class, "servletContainerThreadPool", null);
        InternalPerfTestContext.markAsNormal();
    }

    private static MockHttpServletRequest perfTestRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("isPerfTestMode", "true");
        request.addHeader("_talrevexPerfSceneId", "scene1");
        return request;
    }

    @Test
    void marksThePerfTestRequestOnlyWhileItRuns() throws Exception {
        String[] seen = new String[2];
        filter.doFilter(perfTestRequest(), new MockHttpServletResponse(), (req, resp) -> {
            seen[0] = String.valueOf(InternalPerfTestContext.isCurrentInPerfTestMode());
            seen[1] = InternalPerfTestContext.getCurrentSceneId();
        });
        assertThat(seen).containsExactly("true", "scene1");
        assertThat(InternalPerfTestContext.isCurrentInPerfTestMode()).isFalse();
        verify(marker).markApp();

        filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(),
                (req, resp) -> seen[0] = String.valueOf(InternalPerfTestContext.isCurrentInPerfTestMode()));
        assertThat(seen[0]).isEqualTo("false");
    }

    @Test
    void rejectsPerfTestRequestsWhileTheContainerPoolIsBusy() throws Exception {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        pool.execute(() -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        running.await();
        ReflectionTestUtils.setField(EmbeddedServletContainerThreadPoolHolder.class, "servletContainerThreadPool", pool);
        try {
            MockHttpServletResponse response = new MockHttpServletResponse();
            boolean[] passed = {false};
            filter.doFilter(perfTestRequest(), response, (req, resp) -> passed[0] = true);
            assertThat(response.getStatus()).isEqualTo(429);
            assertThat(passed[0]).isFalse();

            MockHttpServletResponse plain = new MockHttpServletResponse();
            filter.doFilter(new MockHttpServletRequest(), plain, (req, resp) -> passed[0] = true);
            assertThat(passed[0]).isTrue();
        } finally {
            release.countDown();
            pool.shutdown();
        }
    }
}
