/*
 * Runs the JVM monitor auto-configuration with one full-GC rule, under key 2 with value 2, and
 * with thread dumps enabled. Captured console output is used to check what the alerter and the
 * thread-pool listener print. One test feeds the FGC alerter a growing list of jstat points. The
 * other publishes pool-exhausted events to check that repeats are suppressed.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.alert.FGCAlerter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class JvmMonitorTest {

    /**
     * fgc-rule.[2]=2 is a map entry. The alert text below shows it read as "over the last 2
     * minutes, threshold 2 times".
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JvmMonitorAutoConfiguration.class))
            .withPropertyValues("talrevex.monitor.jvm.fgc-rule.[2]=2", "talrevex.monitor.jvm.enable-thread-dump=true");

    @Test
    void fgcAlerterComparesTheWindowWithTheRule(CapturedOutput output) {
        runner.run(context -> {
            FGCAlerter alerter = context.getBean(FGCAlerter.class);
            LinkedList<JstatPoint> points = new LinkedList<>();
            // The first values of the points run 10, 11, 12, and later 15.
            points.add(new JstatPoint("10", "1.5", "100", "3.0"));
            points.add(new JstatPoint("11", "1.6", "110", "3.1"));
            points.add(new JstatPoint("12", "1.7", "120", "3.2"));
            // With three points, the first value rises from 10 to 12, a count of 2. That does not
            // exceed the threshold of 2, so nothing is printed.
            alerter.run(points);
            assertThat(output).doesNotContain("FGC过于频繁");
            points.add(new JstatPoint("15", "2.0", "130", "3.3"));
            // Once the fourth point is added, the reported current count of 4 matches 15 minus 11,
            // the first value two points back.
            alerter.run(points);
            assertThat(output).contains("FGC过于频繁").contains("最近2分钟: 阈值=2次, 当前=4次");
        });
    }

    @Test
    void exhaustedThreadPoolIsReportedOnceIn20Seconds(CapturedOutput output) {
        runner.run(context -> {
            // One thread with a SynchronousQueue is the smallest pool that can be exhausted. It is
            // only passed as the event source here and is shut down at the end.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue<>());
            context.publishEvent(new TalrevexThreadpoolExhaustedEvent(pool, "orderPool"));
            context.publishEvent(new TalrevexThreadpoolExhaustedEvent(pool, "orderPool"));
            // Splitting with limit -1 yields exactly 2 parts only if "threadPool=orderPool" occurs
            // once. That proves the second event, published within the same 20 seconds, was not
            // reported again.
            assertThat(output.toString().split("threadPool=orderPool", -1)).hasSize(2);
            pool.shutdown();
        });
    }
}
